/*
 * Sends an authenticated POST with no body to a caller-supplied URL and returns the response body
 * through the ApiInterface callbacks. The caller sets the URL with setSearchUrl before execute. A
 * progress dialog covers the request. onPostExecute dismisses it and chooses the callback from the
 * HTTP status that doInBackground returned.
 */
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

public class SendNumber extends AsyncTask<Void, Void, Integer> implements ApiInterface {

    Activity activity;
    Context context;

    private String TAG = "TAG";
    UserData userData;
    String url;
    private String result;
    Dialog dialog;

    public SendNumber(Activity activity, Context context) {

        this.activity = activity;
        this.context = context;

        userData = new UserData(activity);


    }

    public void setSearchUrl(String url) {
        this.url = url;
        Log.i(TAG, "url " + url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // A failure to show the dialog is caught so the request still runs. In that case dialog
        // stays null and is not dismissed later.
        try {
            dialog = UiUtils.showDialog(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Integer header) {
        super.onPostExecute(header);

        if (dialog != null) {
            dialog.dismiss();
        }

        Log.i(TAG, "header " + header);

        // Status 0 means the request threw before a status was read, and it is reported as error
        // code 1000. Every real status, error codes included, goes to onDataObtained.
        if (header == 0) {
            onErrorObtained(1000, "");
        } else {
            onDataObtained(result);
        }
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        Integer statusCode = 0;

        try {
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("X-KEY", userData.getUserKey());

            HttpResponse response = httpclient.execute(httppost);

            Log.i(TAG, "executing result " + result);
            // The body is read before the status, so a failure while reading it also leaves the
            // status at 0.
            result = EntityUtils.toString(response.getEntity());
            statusCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusCode;
    }

    @Override
    public void onErrorObtained(int code, String data) {

    }

    @Override
    public void onDataObtained(String data) {

    }
}
