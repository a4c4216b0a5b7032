/*
 * Reports the current time to the server as a last-seen value and reports nothing back.
 * setSearchUrl must be called before execute, since url is otherwise null and the POST fails
 * inside doInBackground. The body is a JSON object with the single key lastseen, formatted by
 * ShoutTimeUtils, sent with the stored user key in X-KEY; the reply body is only logged and the
 * status only returned.
 */
package com.melrelia.android.apis;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.ShoutTimeUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Does not implement ApiInterface, so it offers no success or error hook to override.
 */
public class LastSeenApi extends AsyncTask<Void, Void, Integer> {
    Activity activity;
    UserData userData;

    private String result;
    String url;

    private String TAG = "TAG", myId = "";

    JSONObject jsonObject;

    public LastSeenApi(Activity activity){
        this.activity = activity;
        jsonObject = new JSONObject();
        userData = new UserData(activity);
    }

    public void setSearchUrl(String url){
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer header) {
        super.onPostExecute(header);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Returned as 0 when the request throws; onPostExecute does nothing with the value either
        // way.
        Integer statusCode = 0;
        try {
            Log.i(TAG, "url " + url);
            jsonObject.put("lastseen", ShoutTimeUtils.getCurrentTimeInDisplayFormat());

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("X-KEY", userData.getUserKey());
            httppost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);

            try {
                result = EntityUtils.toString(response.getEntity());
                Log.i(TAG, "response " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            statusCode = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusCode;
    }

}
