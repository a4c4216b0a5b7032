/*
 * Registers an email and password with the server through a Volley HEAD request and stores any
 * session headers the reply carries. setData must run before request, since it sets the
 * credentials and the url. parseNetworkResponse copies X-Key into UserData, marking the user
 * logged in, and stores X-Me as the user id before the reply reaches the listeners. A 200 status
 * then calls onDataObtained, and a failed request shows a toast and calls onErrorObtained.
 */
package com.melrelia.android.apis;

import android.app.Activity;
import android.app.Dialog;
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

import org.json.JSONObject;

public class RegistrationApi implements ApiInterface{
    Map<String, String> params;

    Activity activity;
    String password, email;
    String url;

    String TAG = "TAG";

    Dialog dialog;

    JSONObject json;

    UserData userData;

    String tag_json_obj = "registration_request";

    public RegistrationApi(Activity activity){
        this.activity = activity;
        userData = new UserData(activity);
    }

    /**
     * The URL comes from the url_registration string resource, so a request sent without this call
     * has a null url.
     */
    public void setData(String email, String password){
        this.email = email;
        this.password = password;
        url = activity.getResources().getString(R.string.url_registration);
    }

    public void request() {
        dialog = UiUtils.showDialog(activity);

        final NetworkResponseRequest req = new NetworkResponseRequest(Request.Method.HEAD,
                url, new Response.Listener<NetworkResponse>() {

            @Override
            public void onResponse(NetworkResponse response) {
                dialog.dismiss();
                Log.i(TAG, "headers " + response.statusCode);

                // 200 status code means success, otherwise supposing else as error
                if (response.statusCode == 200) {
                    onDataObtained("");
                }else {
                    // A success status other than 200 only shows a toast; no hook is called for
                    // it.
                    Toast.makeText(activity, "Error occured"
                            , Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Dismissed before anything else so the dialog closes even when no response came
                // back.
                dialog.dismiss();
                Log.i(TAG, "Error: " + error.getMessage());
                Toast.makeText(activity, "Error occured", Toast.LENGTH_LONG)
                        .show();
                // no network response when the connection itself failed
                onErrorObtained(error.networkResponse != null ? error.networkResponse.statusCode : 0, null);
            }
        }) {
            // Volley runs this on its worker thread before delivering to onResponse, so the stored
            // key and id are in place when onDataObtained runs. Each header is checked on its own,
            // so a reply with X-Key but no X-Me stores the key and leaves the previous user id.
            @Override
            protected Response<NetworkResponse> parseNetworkResponse(
                    NetworkResponse response) {

                if (response.headers.containsKey("X-Key")){
                    userData.setUserIsLoggedIn();
                    userData.setUserKey(response.headers.get("X-Key"));
                }

                if (response.headers.containsKey("X-Me")){
                    userData.setUserId(response.headers.get("X-Me"));
                }

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Email goes in X-EI and password in X-PW; unlike the login request, no token
                // header is sent.
                HashMap<String, String> hash = new HashMap<String, String>();
                hash.put("Content-Type", "application/json");
                hash.put("Accept", "application/json");
                hash.put("X-EI", email);
                hash.put("X-PW", password);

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
