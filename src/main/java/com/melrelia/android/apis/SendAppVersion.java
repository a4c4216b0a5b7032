/*
 * Reports the installed app version code to the server with an authenticated GET. Once the server
 * answers with a 2xx status, it records that code in ShoutSettings as sent. There are no
 * callbacks: doInBackground does all the work and returns the status, which nothing in this class
 * reads. Both the URL and the UserData key are read on the background thread.
 */
package com.melrelia.android.apis;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melrelia.android.R;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.Cts;
import com.melrelia.android.utils.ShoutSettings;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SendAppVersion extends AsyncTask<Void, Void, Integer> {

    Activity activity;
    Context context;
    private String TAG = "TAG";
    UserData userData;
    String url;
    JSONObject jsonObject;
    ShoutSettings shoutSettings;

    public SendAppVersion(Activity activity, Context context) {

        this.activity = activity;
        this.context = context;

        userData = new UserData(activity);

        shoutSettings = new ShoutSettings(activity);
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        Integer statusCode = 0;

        try {

            url = context.getResources().getString(R.string.url_update_version);

            Log.d(TAG, "url " + url);

            HttpClient httpclient = new DefaultHttpClient();

            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("X-KEY", userData.getUserKey());
            // X-VER carries the compiled version code, the same value that is stored below on
            // success.
            httpget.setHeader("X-VER", "" + Cts.VERSION_CODE);

            HttpResponse response = httpclient.execute(httpget);
            statusCode = response.getStatusLine().getStatusCode();
            // The stored version is updated only once a 2xx status arrives. On an error status, or
            // if execute throws, the stored version stays as it was.
            try {

                if (statusCode >= 200 && statusCode < 300) {
                    shoutSettings.setUpdatedVersionInWeb(Cts.VERSION_CODE);
                    Log.d(TAG, "updated the version");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Shuts down this task's own client once the status has been handled; this line is
            // reached only when execute returned.
            httpclient.getConnectionManager().shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusCode;
    }
}
