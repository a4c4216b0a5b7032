package com.melrelia.android.apis;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melrelia.android.user.UserData;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * @description THIS IS AN ASYNC TASK THAT WILL BE USED TO FETCH A LIST OFF ALL BLOCKED USERS
 */
public class BlockedUsers extends AsyncTask<Void, Void, Integer> implements ApiInterface {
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
     * No progress dialog is shown. The activity only seeds UserData.
     */
    public BlockedUsers(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        userData = new UserData(activity);
    }

    /**
     * THIS METHOD SETS THE URL TO THE ASYNC TASK CLASS
     */
    public void setSearchUrl(String url) {
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer code) {
        super.onPostExecute(code);
        // Only a 2xx status is a success. Code 0 means the request threw, with result null.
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
            url = url.replace(":userid", userData.getUserId());
            Log.i(TAG, "url " + url);

            HttpClient httpclient = new DefaultHttpClient();
            // This is a GET request, authorised by the stored key in the X-KEY header.
            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("X-KEY", userData.getUserKey());
            HttpResponse response = httpclient.execute(httpget);
            // A body read failure is only logged, and the status is still returned.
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
            // A 0 means the request threw before a status existed.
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
