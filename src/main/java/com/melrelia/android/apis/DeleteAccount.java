package com.melrelia.android.apis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melrelia.android.R;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.UiUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * @description THIS IS AN ASYNC TASK THAT WILL BE USED FOR DELETING THE USERS "ACCOUNT"
 */
public class DeleteAccount extends AsyncTask<Void, Void, Integer> implements ApiInterface {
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

    public DeleteAccount(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        userData = new UserData(activity);
    }

    /**
     * The dialog appears only when constructed with a non-null activity.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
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
        // A 0 means the request threw, and it is reported as error 1000 with an empty message. Any
        // real HTTP status, including error statuses, goes to onDataObtained.
        if (code == 0) {
            onErrorObtained(1000, "");
        } else {
            onDataObtained(result);
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            //SETTING UP THE CONNECTION
            Log.i(TAG, "url " + url);
            // The URL is read from the string resource on every run, and this class has no setter
            // for it.
            url = context.getResources().getString(R.string.url_delete_account);
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            // The account is identified by the X-KEY header alone; no user id goes in the URL.
            httpget.setHeader("X-KEY", userData.getUserKey());
            HttpResponse response = httpclient.execute(httpget);
            // A failed body read leaves result null but still returns the status.
            try {
                result = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            int statusCode = response.getStatusLine().getStatusCode();
            return statusCode;
        } catch (Exception ex) {
            ex.printStackTrace();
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
