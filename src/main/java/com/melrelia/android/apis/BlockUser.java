package com.melrelia.android.apis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.UiUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * @description THIS IS AN ASYNC TASK THAT WILL BE USED TO BLOCK A USER
 */
public class BlockUser extends AsyncTask<Void, Void, Integer> implements ApiInterface {
    /**
     * POSTs a block request for the stored user. The URL and key come from UserData.
     */
    private String TAG = "TAG";
    JSONObject jsonObject;
    /**
     * OUR CONTEXT OBJECT
     */
    Context context;
    /**
     * OUR ACTIVITY OBJECT
     */
    Activity activity;
    /**
     * THE DIALOG THAT IS TO BE SHOWN TO THE USER
     */
    Dialog dialog;
    /**
     * THE URL REQUEST
     */
    String url;
    /**
     * THE STRING WHERE WE WILL STORE OUR RESPONSE
     */
    private String result;
    /**
     * THE USER DATA OBJECT THAT WILL HOLD ALL THE USER INFORMATION
     */
    UserData userData;
    private String myId = "";

    /**
     * UserData is built from the activity. A non-null activity also makes the task show a progress
     * dialog.
     */
    public BlockUser(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        userData = new UserData(activity);
    }

    /**
     * THIS METHOD SETS THE URL TO THE ASYNC TASK CLASS
     */
    public void setSearchUrl(String url) {
        this.url = url;
        Log.i(TAG, "url " + url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown only when an activity was given.
        if (activity != null) {
            dialog = UiUtils.showDialog(activity);
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        super.onPostExecute(code);
        if (dialog != null) {
            dialog.dismiss();
        }
        // Only a 2xx status is a success. Code 0 means the request threw, and result stays null if
        // nothing was read.
        if (code >= 200 && code < 300) {
            onDataObtained(result);
        } else {
            onErrorObtained(code, result);
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            /** call from the background */
            url = url.replace(":userid",userData.getUserId());
            Log.i(TAG,"url "+url);
            HttpClient httpclient = new DefaultHttpClient();
            // The POST has no body. The user's key travels in the X-KEY header.
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("X-KEY", userData.getUserKey());
            HttpResponse response = httpclient.execute(httppost);
            // A failure to read the body is only logged, and the HTTP status is still returned.
            try {
                result = EntityUtils.toString(response.getEntity());
                Log.i(TAG, "response " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int statusCode = response.getStatusLine().getStatusCode();
            return statusCode;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A 0 marks a failure before any HTTP status arrived.
            return 0;
        }
    }



    @Override
    public void onDataObtained(String data) {

    }

    @Override
    public void onErrorObtained(int errorCode, String err) {

    }
}
