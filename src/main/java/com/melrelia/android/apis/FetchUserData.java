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
 * @description THIS IS AN ASYNC TASK CLASS FOR RECEIVING THE USER DATA
 */
public class FetchUserData extends AsyncTask<Void, Void, Integer> implements ApiInterface {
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

    public FetchUserData(Activity activity, Context context) {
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
    }

    @Override
    protected void onPostExecute(Integer code) {
        super.onPostExecute(code);
        // This runs for every outcome. Result is null when the request threw or the body could not
        // be read.
        onDataObtained(result);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {

            /** call from the background */
            HttpClient httpclient = new DefaultHttpClient();
            // The URL must be set before execute. The request is a GET with the stored key in
            // X-KEY.
            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("X-KEY", userData.getUserKey());
            HttpResponse response = httpclient.execute(httpget);

            try {
                // A read failure is only logged, and the status is still returned.
                result = EntityUtils.toString(response.getEntity());
                Log.i(TAG, "user data\n " + result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int statusCode = response.getStatusLine().getStatusCode();
            return statusCode;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A 0 means the request threw before a status arrived.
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
