/*
 * Logs the device in with a Volley HEAD request, sending credentials as request headers and
 * reading the session from response headers. The constructor reads the login URL and fixes
 * userName and password. setFacebookData or setGoogleData may then add a social token, and request
 * sends it all while a progress dialog is shown. A 200 reply with X-KEY stores the key and marks
 * the user logged in; only if X-ME is also present is the id stored and onDataObtained called.
 * Every other outcome shows a toast and calls onErrorObtained.
 */
package com.melrelia.android.apis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.NetworkResponseRequest;
import com.melrelia.android.utils.UiUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class LoginApi implements ApiInterface{
    Map<String, String> params;

    Activity activity;
    String password, userName, token;
    /**
     * 0 until a setter runs; 1 sends token as X-AT, 2 sends it as X-GT, and any other value sends
     * no token header.
     */
    int type;
    String url;

    String TAG = "TAG";

    Dialog dialog;

    JSONObject json;

    UserData userData;

    String tag_json_obj = "registration_request";

    public LoginApi(Activity activity){
        this.activity = activity;
        userData = new UserData(activity);
        url = activity.getResources().getString(R.string.url_login);
        setUpUserName();
    }

    /**
     * The device id from the phone service becomes the login name when there is one; only the
     * fallback UUID is written to preferences.
     */
    private void setUpUserName() {
        TelephonyManager tManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The id made for a device without one and the password are random, made once per install
        // and kept, so every login reaches the same account.
        SharedPreferences userPrefs = activity.getSharedPreferences("userdata", Context.MODE_PRIVATE);
        if (tManager.getDeviceId() == null) {
            userName = userPrefs.getString("USER_LOGIN_ID", UUID.randomUUID().toString());
            userPrefs.edit().putString("USER_LOGIN_ID", userName).commit();
        } else {
            userName = tManager.getDeviceId();
        }
        // Committed on every construction, though after the first run it writes back the same
        // value it just read.
        password = userPrefs.getString("USER_LOGIN_PASSWORD", UUID.randomUUID().toString());
        userPrefs.edit().putString("USER_LOGIN_PASSWORD", password).commit();
    }

    /**
     * Call before request, because the token is only read when getHeaders builds the map; a later
     * setGoogleData replaces both type and token.
     */
    public void setFacebookData(String token){
        type = 1;
        this.token = token;
    }

    public void setGoogleData(String token){
        type = 2;
        this.token = token;
    }

    public void request() {
        // Each listener path dismisses this first, so the dialog stays up until Volley answers or
        // fails.
        dialog = UiUtils.showDialog(activity);

        // HEAD carries no body, so credentials travel only in headers and the outcome comes back
        // only as status and response headers.
        final NetworkResponseRequest req = new NetworkResponseRequest(Request.Method.HEAD,
                url, new Response.Listener<NetworkResponse>() {

            @Override
            public void onResponse(NetworkResponse response) {
                dialog.dismiss();
                Log.i(TAG, "headers " + response.statusCode);

                // 200 status code means success, otherwise supposing else as error
                if (response.statusCode == 200) {
                    // get the headers

                    Log.i(TAG, "keys " + response.headers.keySet());
                    // The key alone marks the user logged in and is stored; if X-ME is then
                    // missing, error code 100 is reported while the stored key remains.
                    if (response.headers.containsKey("X-KEY")) {
                        userData.setUserIsLoggedIn();
                        userData.setUserKey(response.headers.get("X-KEY"));

                        if (response.headers.containsKey("X-ME")){
                            userData.setUserId(response.headers.get("X-ME"));
                            onDataObtained("");
                        }else {
                            // if login id is not obtained
                            Toast.makeText(activity, "Could not login! retry after some time"
                                    , Toast.LENGTH_LONG).show();
                            // 100 is not an HTTP status; it marks a 200 reply that lacked a
                            // session header.
                            onErrorObtained(100, "");
                        }
                    }else {
                        // if key is not obtained
                        Toast.makeText(activity, "Could not login! retry after some time"
                                , Toast.LENGTH_LONG).show();
                        onErrorObtained(100, "");
                    }
                }else if (response.statusCode == 401){
                    // user not authorized successfully
                    Toast.makeText(activity, "Do check your credentials", Toast.LENGTH_LONG).show();
                    onErrorObtained(401, "");
                }else {
                    // failed to log in
                    Toast.makeText(activity, "Could not login! retry after some time"
                            , Toast.LENGTH_LONG).show();
                    onErrorObtained(response.statusCode, "");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                Log.i(TAG, "Error: " + error.getMessage());
                // Volley hands a non-2xx reply, such as a 401, to this listener
                Toast.makeText(activity, error.networkResponse != null && error.networkResponse.statusCode == 401
                        ? "Do check your credentials" : "Error occured", Toast.LENGTH_LONG)
                        .show();
                // no network response when the connection itself failed
                onErrorObtained(error.networkResponse != null ? error.networkResponse.statusCode : 0, null);
            }
        }) {
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(
                    NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }

            // Sends the login name as X-EI and the password as X-PW, plus the social token chosen
            // by type.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> hash = new HashMap<String, String>();
                hash.put("Content-Type", "application/json");
                hash.put("Accept", "application/json");
                hash.put("X-EI", userName);
                hash.put("X-PW", password);

                // For example, after setGoogleData(t) type is 2 and the map gains X-GT = t; with
                // no setter called, neither token header is added.
                if (type == 1){
                    hash.put("X-AT", token);
                }else if (type == 2){
                    hash.put("X-GT", token);
                }

                return hash;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, tag_json_obj);
    }

    @Override
    public void onDataObtained(String headerValue) {

    }

    @Override
    public void onErrorObtained(int headervalue, String msg) {

    }
}
