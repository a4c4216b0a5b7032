package com.melrelia.android.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.R;
import com.melrelia.android.apis.BlockUser;
import com.melrelia.android.apis.FetchUserData;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.RoundedTransformation;
import com.melrelia.android.utils.ShoutTimeUtils;
import com.melrelia.android.utils.UiUtils;
import com.melrelia.android.wrapper.DataHolder;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONObject;

/**
 * The profile of the contact opened from CallLogController's header. DataHolder holds that
 * user's web id (userId) and local id (userLocalId). Cached data is shown first, then refreshed
 * from the server. Offers call, block/unblock and mute/unmute.
 */
public class UserProfileViewController extends SherlockActivity {

	private String TAG = "TAG";
	ImageView profileImage;
	TextView nameView, numberOneView, statusView, lastSeenView;
	Button callButton, blockButton, muteButton;
	DataHolder dataHolder;
	DbAdapter dbAdapter;
	String webId, localId;
	/**
	 * The number to dial, "+"-prefixed, or "".
	 */
	String number = "";
	/**
	 * What the picture tap previews: "" = none, leading "/" = file, otherwise a URL.
	 */
	String picPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.actionBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Profile");
		setContentView(R.layout.controller_user_profile);

		dataHolder = DataHolder.getInstance();
		webId = dataHolder.getUserId();
		localId = dataHolder.getUserLocalId();
		dbAdapter = new DbAdapter(getApplicationContext(), this);

		profileImage = (ImageView) findViewById(R.id.profileImage);
		nameView = (TextView) findViewById(R.id.nameView);
		numberOneView = (TextView) findViewById(R.id.numberOneView);
		statusView = (TextView) findViewById(R.id.statusView);
		lastSeenView = (TextView) findViewById(R.id.lastSeenView);
		callButton = (Button) findViewById(R.id.call);
		blockButton = (Button) findViewById(R.id.block);
		muteButton = (Button) findViewById(R.id.mute);

		showUserData();
		showBlockAndMuteState();
		fetchData();

		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataHolder.setPicPath(picPath);
				startActivity(new Intent(UserProfileViewController.this, PreviewActivity.class));
			}
		});

		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!number.equals("")) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + number));
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), "User has no contact number", Toast.LENGTH_LONG).show();
				}
			}
		});

		blockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				blockOrUnblock();
			}
		});

		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dbAdapter.open();
				if (dbAdapter.isUserMutedWithWebId(webId)) {
					dbAdapter.unMuteUserWithUserId(webId);
					Toast.makeText(getApplicationContext(), "User unmuted", Toast.LENGTH_LONG).show();
				} else {
					dbAdapter.muteWithUserWebId(webId);
					Toast.makeText(getApplicationContext(), "User muted", Toast.LENGTH_LONG).show();
				}
				dbAdapter.close();
				showBlockAndMuteState();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// CallLogController reads DataHolder's userId as a local id, so the local id goes back
		// before it can be re-created. A rotation keeps the web id.
		if (isFinishing()) {
			dataHolder.setUserId(localId);
		}
	}

	/**
	 * Fills the screen from the stored user row.
	 */
	private void showUserData() {
		JSONObject user;
		dbAdapter.open();
		try {
			user = dbAdapter.getUserWithWebId(webId);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			dbAdapter.close();
		}

		number = user.optString("sourcenumber");
		numberOneView.setText(number);

		// Name order as in CallLogController's header: local name, then web name, then number.
		if (!user.optString("localname").equals("")) {
			nameView.setText(user.optString("localname"));
		} else if (!user.optString("name").equals("")) {
			nameView.setText(user.optString("name"));
		} else {
			nameView.setText(number);
		}

		if (!user.optString("status").equals("")) {
			statusView.setText(user.optString("status"));
		} else {
			statusView.setText("-");
		}

		// Last seen is shown as in CallLogController's header.
		try {
			if (!user.optString("lastseen").equals("")) {
				lastSeenView.setText(ShoutTimeUtils.getTimeSinceFrom(ShoutTimeUtils.fromUtcToLocalTweleveHourToDb(user.optString("lastseen"))));
			} else {
				lastSeenView.setText("-");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// As in DbAdapter.fetchUsers: the web picture online; offline a saved local file wins.
		String webPic = user.optString("profilepic");
		String localPic = user.optString("localprofilepic");
		if (webPic.equals("null"))
			webPic = "";
		if (!NetworkUtils.isNetworkAvailable(this) && !localPic.equals("") && !localPic.equals("null"))
			picPath = localPic;
		else
			picPath = webPic;

		if (picPath.equals("")) {
			profileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic));
		} else if (picPath.startsWith("/")) {
			Picasso.with(getApplicationContext()).load(new File(picPath))
					.placeholder(R.drawable.profile_pic).resize(400, 400)
					.centerCrop().transform(new RoundedTransformation(400, 0))
					.into(profileImage);
		} else {
			Picasso.with(getApplicationContext()).load(picPath)
					.placeholder(R.drawable.profile_pic).resize(400, 400)
					.centerCrop().transform(new RoundedTransformation(400, 0))
					.into(profileImage);
		}
	}

	/**
	 * Button labels from the stored block and mute state.
	 */
	private void showBlockAndMuteState() {
		dbAdapter.open();
		if (dbAdapter.isUserBlocked(webId))
			blockButton.setText("Unblock");
		else
			blockButton.setText("Block");
		if (dbAdapter.isUserMutedWithWebId(webId))
			muteButton.setText("Unmute");
		else
			muteButton.setText("Mute");
		dbAdapter.close();
	}

	/**
	 * Refreshes the stored user from the server, then the screen.
	 */
	private void fetchData() {
		FetchUserData fetchUserData = new FetchUserData(this, getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				super.onDataObtained(data);
				try {
					JSONObject jsonObject = new JSONObject(data);
					dbAdapter.open();
					try {
						dbAdapter.updateUserWithWebId(jsonObject);
					} finally {
						dbAdapter.close();
					}
					showUserData();
					// The preview gets the larger image, as in MyProfileController.
					if (!jsonObject.isNull("profilepic") && !jsonObject.isNull("bigimage"))
						picPath = jsonObject.getString("bigimage");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		fetchUserData.setSearchUrl(getResources().getString(R.string.url_user_data).replace(":userid", webId));
		if (NetworkUtils.isNetworkAvailable(this))
			fetchUserData.execute();
	}

	/**
	 * Block or unblock on the server, then locally, as UnBlockedDialog does.
	 */
	private void blockOrUnblock() {
		BlockUser blockUser = new BlockUser(this, getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				super.onDataObtained(data);
				dbAdapter.open();
				// A blocked user means the unblock URL was sent.
				if (dbAdapter.isUserBlocked(webId)) {
					Toast.makeText(getApplicationContext(), "User " + "unblocked", Toast.LENGTH_LONG).show();
					dbAdapter.unBlockUserWithUserId(webId);
				} else {
					Toast.makeText(getApplicationContext(), "User " + "blocked", Toast.LENGTH_LONG).show();
					dbAdapter.blockUserIdOnline(webId);
				}
				dbAdapter.close();
				showBlockAndMuteState();
			}
		};
		dbAdapter.open();
		if (dbAdapter.isUserBlocked(webId)) {
			blockUser.setSearchUrl(getResources().getString(R.string.url_unblock_user).replace(":userid", webId));
		} else {
			blockUser.setSearchUrl(getResources().getString(R.string.url_block_user).replace(":userid", webId));
		}
		dbAdapter.close();
		if (NetworkUtils.isNetworkAvailable(this))
			blockUser.execute();
		else
			Toast.makeText(getApplicationContext(), "Network connection required for this operation", Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
