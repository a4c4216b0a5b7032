/*
 * Collects the new user's name and optional picture and sends them in order: first the name
 * update, then the picture upload once the name is accepted. userDataFilled ends every completed
 * path, so the home screen opens only after the name is sent and the picture uploaded, or after
 * everything is stored for a later offline send. GetMeAnImage handles choosing the picture. Its
 * onActivityResult steps lead to onDataObtained, which keeps filePathValue and the shown picture
 * in step. A failed upload leaves the screen open for another try.
 */
package com.melrelia.android.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.melrelia.android.R;
import com.melrelia.android.apis.PushProfilePic;
import com.melrelia.android.apis.UpdateUserData;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.GetMeAnImage;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.ProfilePicUtils;
import com.melrelia.android.utils.RoundedTransformation;
import com.melrelia.android.utils.ShoutSettings;
import com.melrelia.android.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONObject;

/**
 * First-time profile entry after the primary number is verified: a required name and an optional
 * picture. Saving marks the user data as filled and opens the home screen. Offline, the data is
 * stored for HandleMultiplePackets to send later.
 */
public class UserNamePicController extends SherlockActivity {

	ImageView profileImage;
	EditText nameView;
	Button updateButton;

	/**
	 * Path of the chosen picture, "" when there is none.
	 */
	String filePathValue = "";
	UserData userData;
	ShoutSettings shoutSettings;
	GetMeAnImage getMeAnImage;
	private String TAG = "TAG";
	/**
	 * onActivityResult tells the camera, crop and file-picker results apart by these codes, so
	 * they must equal the codes used to start those activities.
	 */
	static final int REQUEST_TAKE_PHOTO = 2;
	static final int REQUEST_CROP_PHOTO = 4;
	static final int REQUEST_FILE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.actionBarColor(this);
		getSupportActionBar().setTitle("Your profile");
		setContentView(R.layout.controller_user_name_pic);

		// The listeners and the image callbacks below use the views and settings objects set up
		// here, so this call comes first.
		initialization();
		setUpImageFunctionality();

		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure while preparing the file or starting the selection is only logged,
				// and the current picture stays as it is.
				try {
					getMeAnImage.createNewImageFile();
					getMeAnImage.firePicSelection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed first, so a name of only spaces counts as empty; pushData
				// sends the same trimmed text.
				if (nameView.getText().toString().trim().equals(""))
					Toast.makeText(getApplicationContext(), "Name can't be left empty", Toast.LENGTH_LONG).show();
				else
					pushData();
			}
		});
	}

	private void initialization() {
		userData = new UserData(this);
		shoutSettings = new ShoutSettings(this);
		profileImage = (ImageView) findViewById(R.id.profileImage);
		nameView = (EditText) findViewById(R.id.nameView);
		updateButton = (Button) findViewById(R.id.updateButton);
	}

	private void setUpImageFunctionality() {
		// Both callbacks update filePathValue and the shown picture together, so the picture on
		// screen is the one that gets uploaded.
		getMeAnImage = new GetMeAnImage(this, getApplicationContext(), null) {
			@Override
			public void onDataObtained(String filePath) {
				Log.d(TAG, "file path after image " + filePath);
				filePathValue = filePath;
				Picasso.with(getApplicationContext())
						.load(new File(filePathValue))
						.placeholder(R.drawable.profile_pic)
						.resize(400, 400).centerCrop()
						.transform(new RoundedTransformation(400, 0)).into(profileImage);
			}

			@Override
			public void onRemovePic() {
				// Clearing the path means pushData skips the upload and finishes after the name
				// alone.
				filePathValue = "";
				profileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic));
			}
		};
	}

	private void pushData() {
		// Holds only the trimmed name; the picture is sent separately by pushProfilePic, using
		// filePathValue.
		final JSONObject dataPayload = new JSONObject();
		try {
			dataPayload.put("name", nameView.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Runs only after the server accepts the name. It then uploads the chosen picture, or
		// finishes setup at once when there is none.
		UpdateUserData updateUserData = new UpdateUserData(this, getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				super.onDataObtained(data);
				shoutSettings.setUserTempProfileData(dataPayload.toString());
				if (!filePathValue.equals(""))
					pushProfilePic();
				else
					userDataFilled();
			}
		};
		updateUserData.setJsonData(dataPayload);
		// The stored user id fills the :userid placeholder in the configured URL.
		updateUserData.setSearchUrl(getResources().getString(R.string.url_update_user_data).replace(":userid", userData
				.getUserId()));
		if (NetworkUtils.isNetworkAvailable(this))
			updateUserData.execute();
		else {
			// Kept as MyProfileController keeps an offline save; HandleMultiplePackets sends the
			// data and then the picture once a network is found.
			shoutSettings.setUserTempProfileData(dataPayload.toString());
			shoutSettings.setUserProfileData(dataPayload.toString());
			if (!filePathValue.equals("")) {
				shoutSettings.setTempProfilePicUrl(filePathValue);
				shoutSettings.setProfilePicUrl(filePathValue);
			}
			Toast.makeText(getApplicationContext(), "Profile will be updated once network is found", Toast.LENGTH_LONG).show();
			// Offline, setup completes at once even though nothing has reached the server yet.
			userDataFilled();
		}
	}

	private void pushProfilePic() {
		PushProfilePic profilePic = new PushProfilePic(this, getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				super.onDataObtained(data);
				Log.d(TAG, "data after profile updation " + data);
				try {
					JSONObject jsonObject = new JSONObject(data);
					// A null "profilepic" means the upload failed; the screen stays open for a retry.
					if (jsonObject.isNull("profilepic"))
						Toast.makeText(getApplicationContext(), "Could not upload profile picture! try again", Toast.LENGTH_LONG).show();
					else {
						// The local path is recorded as the picture only after a successful
						// upload, and only then is setup completed.
						shoutSettings.setTempProfilePicUrl(filePathValue);
						new ProfilePicUtils(UserNamePicController.this, getApplicationContext()).setUserProfileData(filePathValue);
						userDataFilled();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorObtained(int statusCode, String data) {
				super.onErrorObtained(statusCode, data);
				// An upload error keeps the screen open; pressing the button again resends the
				// name before the picture.
				Toast.makeText(getApplicationContext(), "Unknown issue in updation", Toast.LENGTH_LONG).show();
			}
		};
		profilePic.setFilePath(filePathValue);
		profilePic.setUrl(getResources().getString(R.string.url_update_profile_pic).replace(":userid", userData.getUserId()));
		// If the network is gone after the name was sent, only a toast is shown and nothing is
		// stored for later.
		if (NetworkUtils.isNetworkAvailable(this))
			profilePic.execute();
		else
			Toast.makeText(getApplicationContext(), "Network connection required", Toast.LENGTH_LONG).show();
	}

	/**
	 * The only place that sets USER_DATA_FILLED; MainActivity and the background services wait
	 * for it.
	 */
	private void userDataFilled() {
		// Set before the home screen starts; finish then removes this screen, so Back from the
		// home screen does not return to it.
		userData.setUserDataFilled();
		startActivity(new Intent(this, HomeScreenController.class));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Same dispatch as MyProfileController: capture, then crop, then rotation correction; a
		// picked file is verified instead.
		if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
			// A photo was taken, so it goes on to cropping, and a successful crop comes back below
			// for rotation correction.
			getMeAnImage.cropImageWithLibrary();
		} else if (requestCode == REQUEST_CROP_PHOTO && resultCode == RESULT_OK) {
			getMeAnImage.correctImageRotation();
		} else if (requestCode == REQUEST_TAKE_PHOTO) {
			// photo capture cancelled: nothing to do
		} else if (requestCode == REQUEST_FILE && resultCode == RESULT_OK) {
			try {
				getMeAnImage.verifyImageFromExternalMedia(data);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Could not verify the file type selected", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else {
			// Also reached by a cancelled crop or file pick, because only a cancelled capture has
			// its own empty branch.
			Toast.makeText(getApplicationContext(), "No file to attach", Toast.LENGTH_LONG).show();
		}
	}
}
