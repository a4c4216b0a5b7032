/*
 * Runs the login screen, where either a plain login button or a Facebook button leads to one
 * shared LoginApi request. The Facebook path opens a Facebook session, and the session's status
 * callback hands each state change to an FbLoginMethod. When that method reports data, the
 * Facebook token goes into the same LoginApi and the request is sent. A successful LoginApi
 * response marks the user as logged in and replaces this screen with VerifyController, as long as
 * the network is still available.
 */
package com.melrelia.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melrelia.android.R;
import com.melrelia.android.apis.LoginApi;
import com.melrelia.android.user.FbLoginData;
import com.melrelia.android.user.FbLoginMethod;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.NetworkUtils;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;

public class LoginController extends Activity {

    // VIEWS AND UI
    Button login, fbButton;

    // API
    LoginApi loginApi;
    FbLoginMethod fbLoginMethod;

    // OTHERS
    private static final int RC_SIGN_IN = 0;
    private String TAG = "TAG";
    String scope = "oauth2:profile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.controller_login);
        initialization();

        login.setOnClickListener(loginClick);
        fbButton.setOnClickListener(fbClick);

        try {
            createPrivateFolder();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listeners are attached before this assignment, but clicks are only delivered after
        // onCreate returns, so both listeners find loginApi already set.
        loginApi = new LoginApi(this) {
            @Override
            public void onDataObtained(String data) {
                super.onDataObtained(data);
                try {
                    // Network availability is checked again after the response arrives. Without a
                    // connection the user stays here and sees a toast instead of moving on.
                    if (NetworkUtils.isNetworkAvailable(LoginController.this)) {
                        UserData userData = new UserData(LoginController.this);
                        userData.setUserIsLoggedIn();
                        Log.d(TAG, "user id " + userData.getUserId());
                        Log.d(TAG, "login success");
                        // finish current activity and move
                        startActivity(new Intent(LoginController.this, VerifyController.class));
                        // Finishing removes the login screen from the back stack, so pressing back
                        // from VerifyController does not return here.
                        finish();
                    } else
                        Toast.makeText(getApplicationContext(), "Network connection required ", Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    // Any exception while marking the user as logged in or starting the next
                    // screen is reported with this toast, and the user stays on the login screen.
                    Toast.makeText(getApplicationContext(), "Switch to a steady internet connection", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The folder is the external storage root plus "/." plus the app name, so the folder name
     * starts with a dot; mkdirs also creates any missing parents, and the caller only prints any
     * exception.
     */
    private void createPrivateFolder() throws Exception {
        File storagePath = new File(Environment.getExternalStorageDirectory() + "/." + getResources()
                .getString(R.string.app_name));
        storagePath.mkdirs();
    }

    View.OnClickListener fbClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (NetworkUtils.isNetworkAvailable(LoginController.this)) {
                // Each tap builds a new FbLoginMethod into the field, and the status callback
                // reads the field, so session changes always go to the latest instance.
                fbLoginMethod = new FbLoginMethod(LoginController.this) {
                    @Override
                    public void onDataObtained(String data) {
                        // The token is read from FbLoginData, not from the data argument. It is
                        // then sent through the same loginApi, so success follows the same path as
                        // the plain login.
                        loginApi.setFacebookData(new FbLoginData(LoginController.this).getFacebookToken());
                        loginApi.request();
                    }

                    @Override
                    public void onErrorObtained(int statusCode, String data) {
                        Log.d(TAG, "login issue");
                    }
                };

                final Session.StatusCallback statusCallback = new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        fbLoginMethod.startLogin(session, state, exception);
                    }
                };

                // Passing true lets the Facebook SDK show its login UI when no session is open.
                // The callback may run several times as the session state changes.
                Session.openActiveSession(LoginController.this, true, statusCallback);

            } else
                Toast.makeText(getApplicationContext(), "Network connection required ", Toast.LENGTH_LONG).show();
        }
    };

    private Boolean isLoginDataValid() {
        Boolean valid = true;

        return valid;
    }

    private void initialization() {
        login = (Button) findViewById(R.id.login);
        fbButton = (Button) findViewById(R.id.fbButton);
    }

    View.OnClickListener loginClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isLoginDataValid()) {
                loginApi.request();
            } else
                Toast.makeText(getApplicationContext(), "Recheck the information provided", Toast.LENGTH_LONG).show();

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Only request codes other than RC_SIGN_IN (0) are passed to the active Facebook session,
        // which is how the login started on the Facebook button completes.
        if (requestCode != RC_SIGN_IN) {
            Session.getActiveSession().onActivityResult(this, requestCode, responseCode, intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }
}
