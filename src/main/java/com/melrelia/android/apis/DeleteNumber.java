package com.melrelia.android.apis;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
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

/**
 * @description THIS IS AN ASYNC TASK THAT WILL BE USED FOR DELETING A NUMBER FROM THE ACCOUNT
 */
public class DeleteNumber extends AsyncTask<Void, Void, Integer> implements ApiInterface {
    private String TAG = "TAG";
    /**
     * OUR CONTEXT OBJECT
     */
    Context context;
    /**
     * OUR ACTIVITY OBJECT
     */
    Activity activity;

    /**
     * OUR SERVICE OBJECT
     */
    Service service;
    /**
     * THE DIALOG THAT WILL BE SHOWN WHILE FETCHING DATA
     */
    Dialog dialog;
    /**
     * THE URL FOR THE REQUEST
     */
    String url;
    /**
     * THIS WILL BE OUR RESULT STRING IN WHICH WE WILL STORE ALL OUR RESPONSE
     */
    private String result;
    private UserData userData;
    private String myId = "";

    /**
     * With this constructor a progress dialog is shown while the request runs.
     */
    public DeleteNumber(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        userData = new UserData(activity);
    }

    /**
     * With this constructor activity stays null, so no dialog is shown. UserData is built from the
     * service.
     */
    public DeleteNumber(Service service, Context context) {
        this.service = service;
        this.context = context;
        userData = new UserData(service);
    }

    /**
     * Pass the URL with ":userid" unreplaced; doInBackground inserts the stored user id. It must
     * be set before execute.
     */
    public void setSearchUrl(String url) {
        this.url = url;
        Log.i(TAG, "url " + url);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Only the activity constructor leads to a dialog here.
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
        // A 0 means the request threw, reported as error 1000. Every HTTP status goes to
        // onDataObtained.
        if (code == 0) {
            onErrorObtained(1000, "");
        } else {
            onDataObtained(result);
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            /** call from the background */
            url = url.replace(":userid", userData.getUserId());
            Log.i(TAG, "url " + url);
            HttpClient httpclient = new DefaultHttpClient();
            // The POST has no body. The user's key is sent in the X-KEY header.
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("X-KEY", userData.getUserKey());
            HttpResponse response = httpclient.execute(httppost);
            try {
                // A read failure is only logged, and the status below is still returned.
                result = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            int statusCode = response.getStatusLine().getStatusCode();
            return statusCode;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A 0 marks a failure before any status was received.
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
