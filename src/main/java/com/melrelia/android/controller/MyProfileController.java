/*
 * Shows and edits the user's profile: name, email, organisation, up to two phone numbers with a
 * verified mark, and a picture. In onCreate a cached JSON copy from ShoutSettings is shown right
 * away, and, when online, a server copy then replaces it in dataPayload and is drawn again. The
 * screen opens in view-only or editable mode according to AppController.editProfileMode, and the
 * action bar item switches between the modes. Picture picking goes through GetMeAnImage, whose
 * camera, crop and file results come back via onActivityResult, and its callbacks set the
 * imageReplaced and imageRemoved flags. On update, pushData sends the edited dataPayload and on
 * success chains to pushProfilePic or removePic according to those flags. When offline, it stores
 * everything in ShoutSettings instead.
 */
package com.melrelia.android.controller;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.apis.FetchUserData;
import com.melrelia.android.apis.PushProfilePic;
import com.melrelia.android.apis.RemovePicApi;
import com.melrelia.android.apis.UpdateUserData;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.AndroidUtils;
import com.melrelia.android.utils.GetMeAnImage;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.ProfilePicUtils;
import com.melrelia.android.utils.RoundedTransformation;
import com.melrelia.android.utils.ShoutSettings;
import com.melrelia.android.utils.UiUtils;
import com.melrelia.android.wrapper.DataHolder;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONObject;

public class MyProfileController extends SherlockActivity {


    // VIEWS AND UI
    ImageView profileImage, profileImageOffline, verifiedNumberTwo, verifiedNumberOne;
    EditText nameView, emailView, orgView;
    TextView numberOneView, numberTwoView, numberLabel;
    Button updateButton;
    MenuItem acceptButton;
    /**
     * Set by editableMode or viewOnlyMode at the end of onCreate, before any click or menu tap can
     * read it.
     */
    Boolean viewOnlyMode;

    // DATA
    Boolean imageReplaced, imageRemoved;
    /**
     * Holds the whole profile JSON, not only the edited fields. createJSON writes edits into it,
     * so every other field it holds is sent back with the update as well.
     */
    JSONObject dataPayload;
    /**
     * DataHolder is a shared singleton, so the name and picture path written here stay visible to
     * other screens after this one closes.
     */
    DataHolder dataHolder;
    String fileNameValue, filePathValue;

    // OTHERS
    UserData userData;
    GetMeAnImage getMeAnImage;
    ShoutSettings shoutSettings;
    private String TAG = "TAG";
    /**
     * onActivityResult compares incoming request codes against these three values.
     */
    static final int REQUEST_TAKE_PHOTO = 2;
    static final int REQUEST_CROP_PHOTO = 4;
    static final int REQUEST_FILE = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        UiUtils.actionBarColor(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Profile");
        setContentView(R.layout.controller_my_profile);

        Log.d(TAG, "loading the profile");

        // initialization must run first because fetchData, connectNumbers and the image callbacks
        // all use the fields it sets. connectNumbers runs here too, so the numbers appear even
        // when there is no cached profile to render.
        initialization();
        fetchData();
        connectNumbers();
        setUpImageFunctionality();

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In view-only mode a tap opens PreviewActivity instead of starting the picture
                // picker.
                if (!viewOnlyMode)
                    changeProfileImage();
                else startActivity(new Intent(MyProfileController.this, PreviewActivity.class));
            }
        });

        // The mode comes from the app-wide flag, and both mode methods write it back, so the
        // screen reopens in the last mode used.
        if (AppController.getInstance().editProfileMode)
            editableMode();
        else
            viewOnlyMode();
    }

    private void connectNumbers() {
        Log.d(TAG, "primary number " + userData.getPrimaryNumber());

        // The primary slot treats "NIL" as empty and the secondary slot treats "NA" as empty. A
        // stored value such as 12345 is shown as "+12345".
        if (!userData.getPrimaryNumber().equals("NIL")) {
            numberOneView.setText("+" + userData.getPrimaryNumber());
            Log.d(TAG, "is primary number active " + userData.isPrimaryNumberActive());
            if (!userData.isPrimaryNumberActive()) {
                // The icon reflects verification: canceled when the number is not active, tick
                // when it is.
                verifiedNumberOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_canceled));
            } else
                verifiedNumberOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_tick));
        } else {
            verifiedNumberOne.setVisibility(View.GONE);
            numberOneView.setVisibility(View.GONE);
            // This label changes whenever the primary number is missing, even if a secondary
            // number exists.
            numberLabel.setText("No numbers connected");
        }

        Log.d(TAG, "secondary number " + userData.getSecondaryNumber());

        if (!userData.getSecondaryNumber().equals("NA")) {
            numberTwoView.setText("+" + userData.getSecondaryNumber());
            Log.d(TAG, "is secondary number active " + userData.isSecondaryNumberActive());
            if (!userData.isSecondaryNumberActive())
                verifiedNumberTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_canceled));
            else
                verifiedNumberTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_tick));
        } else {
            verifiedNumberTwo.setVisibility(View.GONE);
            numberTwoView.setVisibility(View.GONE);
        }
    }

    private void setUpImageFunctionality() {
        // Both callbacks only change local state, the shown image and DataHolder. Nothing is sent
        // to the server until the user confirms an update through the menu.
        getMeAnImage = new GetMeAnImage(this, getApplicationContext(), null) {
            @Override
            public void onDataObtained(String filePath) {
                Log.d(TAG, "file path after image " + filePath);
                filePathValue = filePath;
                // The file name is the last path segment, e.g. "/storage/pics/img_1.jpg" splits on
                // "/" into parts ending in "img_1.jpg".
                String[] points = filePath.split("/");
                fileNameValue = points[points.length - 1];
                imageReplaced = true;
                // setting the image
                Picasso.with(getApplicationContext())
                        .load(new File(filePathValue))
                        .placeholder(R.drawable.profile_pic)
                        .resize(400, 400).centerCrop()
                        .transform(new RoundedTransformation(400, 0)).into(profileImage);
                // making temporary changes
                dataHolder.setPicPath(filePathValue);
                shoutSettings.profilePicFlagRest();
                Toast.makeText(getApplicationContext(), "Profile photo changed", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRemovePic() {
                Log.d(TAG, "image replaced ");
                // Clearing imageReplaced makes pushData take the removePic branch. The empty path
                // values mark that no local image is pending.
                imageReplaced = false;
                imageRemoved = true;
                fileNameValue = "";
                filePathValue = "";
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic));
                profileImageOffline.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic));
                dataHolder.setPicPath("");
            }
        };
    }


    private void changeProfileImage() {
        try {
            // The target file is created before the picker is launched. If either step throws, the
            // exception is only printed and nothing visible happens.
            getMeAnImage.createNewImageFile();
            getMeAnImage.firePicSelection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removePic() {
        // On success the locally stored picture path is cleared and the screen closes. On error a
        // toast appears and the screen stays open, although the profile fields were already sent
        // by pushData.
        RemovePicApi removePicApi = new RemovePicApi(this, getApplicationContext()) {
            @Override
            public void onDataObtained(String data) {
                new ProfilePicUtils(MyProfileController.this, getApplicationContext()).setUserProfileData("");
                Log.w(TAG, "exiting editing profile on removing pic");
                finish();
            }

            @Override
            public void onErrorObtained(int statusCode, String data) {
                Toast.makeText(getApplicationContext(), "Failed to remove profile picture", Toast.LENGTH_LONG).show();
            }
        };
        // The URL must be set before execute. When offline, only a toast appears and the removal
        // is not stored for later.
        removePicApi.setSearchUrl();
        if (NetworkUtils.isNetworkAvailable(this))
            removePicApi.execute();
        else Toast.makeText(getApplicationContext(), "No network connection available", Toast.LENGTH_SHORT).show();
    }

    private void viewOnlyMode() {
        AppController.getInstance().editProfileMode = false;
        viewOnlyMode = true;
        // TYPE_NULL stops the keyboard from editing the field, and the white background hides the
        // edit-box styling.
        nameView.setInputType(InputType.TYPE_NULL);
        nameView.setBackgroundColor(Color.WHITE);
        orgView.setInputType(InputType.TYPE_NULL);
        orgView.setBackgroundColor(Color.WHITE);
        emailView.setInputType(InputType.TYPE_NULL);
        emailView.setBackgroundColor(Color.WHITE);
    }

    private void editableMode() {
        AppController.getInstance().editProfileMode = true;
        viewOnlyMode = false;
        // Name capitalises each word and email uses the web-email input type. These settings
        // restore typing that viewOnlyMode disabled.
        nameView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameView.setBackgroundResource(R.drawable.edittext_custom);
        orgView.setInputType(InputType.TYPE_CLASS_TEXT);
        orgView.setBackgroundResource(R.drawable.edittext_custom);
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        emailView.setBackgroundResource(R.drawable.edittext_custom);
    }

    private void initialization() {
        shoutSettings = new ShoutSettings(this);
        // Both picture flags start false, so an update without any picture change simply finishes
        // after the data push.
        imageReplaced = false;
        imageRemoved = false;
        dataHolder = DataHolder.getInstance();
        userData = new UserData(this);
        updateButton = (Button) findViewById(R.id.updateButton);
        // The update button is hidden because saving goes through the action bar item instead.
        updateButton.setVisibility(View.GONE);
        profileImageOffline = (ImageView) findViewById(R.id.profileImageOffline);
        profileImage = (ImageView) findViewById(R.id.profileImage);
        nameView = (EditText) findViewById(R.id.nameView);
        orgView = (EditText) findViewById(R.id.orgView);
        emailView = (EditText) findViewById(R.id.emailView);
        nameView = (EditText) findViewById(R.id.nameView);
        numberOneView = (TextView) findViewById(R.id.numberOneView);
        numberTwoView = (TextView) findViewById(R.id.numberTwoView);
        numberLabel = (TextView) findViewById(R.id.numberLabel);
        verifiedNumberTwo = (ImageView) findViewById(R.id.verifiedNumberTwo);
        verifiedNumberOne = (ImageView) findViewById(R.id.verifiedNumberOne);
    }


    private void pushData() {

        // The success handler runs the second step of the update chain. It caches the sent
        // payload, then either uploads a replaced picture, removes one, or closes the screen.
        UpdateUserData updateUserData = new UpdateUserData(this, getApplicationContext()) {
            @Override
            public void onDataObtained(String data) {
                super.onDataObtained(data);
                // Caching the sent payload as temporary profile data lets showOfflineData display
                // the edits next time, even before a new fetch.
                shoutSettings.setUserTempProfileData(dataPayload.toString());
                // A replaced picture is checked first, so it wins if both flags are true.
                if (imageReplaced) {
                    shoutSettings.profilePicFlagRest();
                    pushProfilePic();
                } else if (imageRemoved) {
                    removePic();
                } else {
                    Log.w(TAG, "exiting editing profile after pushing data");
                    finish();
                }

            }
        };

        try {
            // createJSON must fill dataPayload before it is handed to the request. If dataPayload
            // was never loaded, the put fails and the catch below shows the error toast.
            createJSON();
            updateUserData.setJsonData(dataPayload);
            // The ":userid" placeholder in the resource string is replaced, e.g. "/users/:userid"
            // with id 42 becomes "/users/42".
            updateUserData.setSearchUrl(getResources().getString(R.string.url_update_user_data).replace(":userid", userData
                    .getUserId()));
            if (NetworkUtils.isNetworkAvailable(this))
                updateUserData.execute();
            else {
                // Offline, the payload is written to both the temporary and the main profile data,
                // and a replaced picture's path to both picture entries. A removal is recorded
                // with profilePicRemoved. This screen does not send any of it later.
                shoutSettings.setUserTempProfileData(dataPayload.toString());
                if (imageReplaced) shoutSettings.setTempProfilePicUrl(filePathValue);
                shoutSettings.setUserProfileData(dataPayload.toString());
                if (imageReplaced) shoutSettings.setProfilePicUrl(filePathValue);
                else if (imageRemoved) {
                    shoutSettings.profilePicRemoved();
                }
                Toast.makeText(getApplicationContext(), "Profile will be updated once network is found", Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception e) {
            // Covers JSON failures and a missing dataPayload. The exception text is shown to the
            // user and the screen stays open.
            Toast.makeText(getApplicationContext(), "Unable to update data\n" + e.toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private void pushProfilePic() {
        // Upload success is judged by the response JSON: a null "profilepic" means the upload
        // failed and the screen stays open. Otherwise the local file path, not a server URL, is
        // stored as the picture, and the screen closes.
        PushProfilePic profilePic = new PushProfilePic(this, getApplicationContext()) {
            @Override
            public void onDataObtained(String data) {
                super.onDataObtained(data);
                Log.d(TAG, "data after profile updation " + data);
                try {
                    // A response that is not valid JSON is only printed, leaving the screen open
                    // with no message.
                    JSONObject jsonObject = new JSONObject(data);
                    if (jsonObject.isNull("profilepic"))
                        Toast.makeText(getApplicationContext(), "Could not upload profile picture! try again", Toast.LENGTH_LONG).show();
                    else {
                        shoutSettings.setTempProfilePicUrl(filePathValue);
                        new ProfilePicUtils(MyProfileController.this, getApplicationContext()).setUserProfileData(filePathValue);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorObtained(int statusCode, String data) {
                super.onErrorObtained(statusCode, data);
                Toast.makeText(getApplicationContext(), "Unknown issue in updation", Toast.LENGTH_LONG).show();
            }
        };
        // filePathValue comes from the GetMeAnImage callback, so this is only reached with
        // imageReplaced true, after a picture was picked.
        profilePic.setFilePath(filePathValue);
        profilePic.setUrl(getResources().getString(R.string.url_update_profile_pic).replace(":userid", userData.getUserId()));
        if (NetworkUtils.isNetworkAvailable(this))
            profilePic.execute();
        else
            Toast.makeText(getApplicationContext(), "Network connection required", Toast.LENGTH_LONG).show();

    }

    /**
     * Only non-empty trimmed values are written, e.g. "  Ann " becomes "Ann". A field the user
     * cleared keeps its earlier value in dataPayload, so that value is sent unchanged.
     */
    private void createJSON() throws Exception {

        if (!emailView.getText().toString().trim().equals(""))
            dataPayload.put("email", emailView.getText().toString().trim());
        if (!nameView.getText().toString().trim().equals(""))
            dataPayload.put("name", nameView.getText().toString().trim());
        if (!orgView.getText().toString().trim().equals(""))
            dataPayload.put("organisation", orgView.getText().toString().trim());
    }

    private void fetchData() {
        FetchUserData fetchUserData = new FetchUserData(this, getApplicationContext()) {
            @Override
            public void onDataObtained(String data) {
                super.onDataObtained(data);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // The server response replaces dataPayload completely and is cached as
                    // temporary profile data for later offline display.
                    dataPayload = jsonObject;
                    new ShoutSettings(MyProfileController.this).setUserTempProfileData(jsonObject.toString());
                    AndroidUtils.processUserNumbers(jsonObject, MyProfileController.this, getApplicationContext());
                    // Passing false selects the online picture source in connectUserData.
                    connectUserData(false);          // whether loading offline data or not
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorObtained(int statusCode, String data) {
                super.onErrorObtained(statusCode, data);
                Toast.makeText(getApplicationContext(), "Error in fetching profile", Toast.LENGTH_LONG).show();
            }
        };
        fetchUserData.setSearchUrl(getResources().getString(R.string.url_user_data).replace(":userid", userData.getUserId()));
        // Cached data is shown in both branches, so the screen fills at once. When online, the
        // fetch then redraws it with the server copy.
        if (NetworkUtils.isNetworkAvailable(this)) {
            showOfflineData();
            fetchUserData.execute();
        } else {
            showOfflineData();
        }

    }

    private void showOfflineData() {
        try {
            // An empty cached string means no profile was ever stored. Malformed cached JSON is
            // only printed.
            if (!shoutSettings.getUserTempProfileData().equals("")) {
                dataPayload = new JSONObject(shoutSettings.getUserTempProfileData());
                connectUserData(true);
            } else
                Toast.makeText(getApplicationContext(), "Network connection required to view profile", Toast.LENGTH_LONG)
                        .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the fields and title from dataPayload and updates DataHolder. offlineData picks the
     * picture source: online uses the server URL in profileImage, offline uses the locally stored
     * file in the separate profileImageOffline view. A getString failure throws to the caller,
     * skipping the fields that follow it.
     */
    private void connectUserData(Boolean offlineData) throws Exception {

        if (!dataPayload.isNull("name")) {
            dataHolder.setName(dataPayload.getString("name"));
            nameView.setText(dataPayload.getString("name"));
            getSupportActionBar().setTitle(dataPayload.getString("name"));
        }


        if (!offlineData) {
            // if not loading data from offline data
            if (!dataPayload.isNull("profilepic")) {
                // A removal recorded in ShoutSettings takes precedence over the server's picture
                // URL, so the default image is shown instead.
                if (shoutSettings.isProfilePicRemoved()) {
                    Picasso.with(getApplicationContext())
                            .load(R.drawable.profile_pic)
                            .resize(400, 400)
                            .placeholder(R.drawable.transparent_circle).centerCrop()
                            .transform(new RoundedTransformation(400, 0))
                            .into(profileImage);
                    dataHolder.setPicPath("");
                } else {
                    Log.d(TAG, "profile pic getting loaded from web");
                    Picasso.with(getApplicationContext())
                            .load(dataPayload.getString("profilepic")).resize(400, 400)
                            .centerCrop().transform(new RoundedTransformation(400, 0))
                            .into(profileImage);
                    // The view shows "profilepic" while DataHolder gets "bigimage". If "bigimage"
                    // is absent, getString throws and email, organisation and numbers are not
                    // filled.
                    dataHolder.setPicPath(dataPayload.getString("bigimage"));
                }
            } else {
                Picasso.with(getApplicationContext())
                        .load(R.drawable.profile_pic)
                        .resize(400, 400)
                        .centerCrop().transform(new RoundedTransformation(400, 0))
                        .into(profileImage);
                dataHolder.setPicPath("");
            }
        } else {
            // loading data from offline storage
            if (!new ProfilePicUtils(this, getApplicationContext()).getUserProfileData().equals("")) {
                Picasso.with(getApplicationContext())
                        .load(new File(new ProfilePicUtils(this, getApplicationContext()).getUserProfileData()))
                        .placeholder(R.drawable.profile_pic).resize(400, 400)
                        .centerCrop().transform(new RoundedTransformation(400, 0))
                        .into(profileImageOffline);
                dataHolder.setPicPath(new ProfilePicUtils(this, getApplicationContext()).getUserProfileData());
            }

        }

        if (!dataPayload.isNull("email"))
            emailView.setText(dataPayload.getString("email"));

        if (!dataPayload.isNull("organisation"))
            orgView.setText(dataPayload.getString("organisation"));

        // The numbers are read again from userData, so any change stored before this call is
        // shown.
        connectNumbers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "result for activity");

        // A successful capture goes on to cropping, and a successful crop goes on to rotation
        // correction. A cancelled capture is ignored silently. A picked file is verified. Every
        // other result, including a cancelled crop or file pick, shows "No file to attach".
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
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
            Toast.makeText(getApplicationContext(), "No file to attach", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        getSupportMenuInflater().inflate(R.menu.profile, menu);
        // The first menu item is the edit/update action, and its icon shows edit or accept
        // according to the current mode.
        acceptButton = menu.getItem(0);
        if (AppController.getInstance().editProfileMode)
            try {
                acceptButton.setIcon(getResources().getDrawable(R.drawable.ic_action_accept));
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            try {
                acceptButton.setIcon(getResources().getDrawable(R.drawable.ic_action_edit));
            } catch (Exception e) {
                e.printStackTrace();
            }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        if (item.getItemId() == R.id.action_edit_update) {
            // The first tap only switches to editable mode. The next tap validates the fields:
            // name is required, and email is optional but must match the pattern when given. Only
            // then is pushData called.
            if (viewOnlyMode) {
                editableMode();
                item.setTitle("Update");
                item.setIcon(getResources().getDrawable(R.drawable.ic_action_accept));
            } else {
                if (nameView.getText().toString().trim().equals("")) {
                    Toast.makeText(getApplicationContext(), "Name can't be left empty", Toast.LENGTH_LONG).show();
                } else if (!emailView.getText().toString().trim().equals("")) {
                    if (validateEmail()) {
                        pushData();
                    } else
                        Toast.makeText(getApplicationContext(), "Not a valid email id", Toast.LENGTH_LONG).show();
                } else
                    pushData();
            }

        } else if (item.getItemId() == android.R.id.home) {

            // Home closes the screen without saving the edits.
            Log.w(TAG, "exiting editing profile from home button press");
            finish();
        }
        // The superclass result is returned for both handled and unhandled items.
        return super.onOptionsItemSelected(item);
    }

    private Boolean validateEmail() {
        Boolean valid = Patterns.EMAIL_ADDRESS.matcher(emailView.getText()).matches();
        return valid;
    }


}
