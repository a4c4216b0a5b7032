/*
 * Runs a GET request in the background against a URL template. The template is set by setSearchUrl
 * and its ":userid" is filled with the stored user id. The X-KEY header carries the user's key.
 * The response body is handed to onDataObtained whatever the status. Either an activity or a
 * service can start it.
 */
package com.melrelia.android.apis;

import android.app.Activity;
import android.app.Service;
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

public class GetUpdates extends AsyncTask<Void, Void, Integer> implements ApiInterface {
    private String TAG = "TAG";
    JSONObject jsonObject;
    Context context;
    Activity activity;
    String url;
    private String result;
    UserData userData;
    Service service;
    private String myId = "";

    /**
     * The activity is kept in a field and also used to build the UserData that supplies the user
     * id and key.
     */
    public GetUpdates(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        userData = new UserData(activity);
    }

    /**
     * Service variant: UserData is built from the service instead, and no activity is kept.
     */
    public GetUpdates(Service service, Context context) {
        this.service = service;
        this.context = context;
        userData = new UserData(service);
    }


    /**
     * Must be called before execute, since doInBackground calls replace on url.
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
        // The status code is ignored here, so a failed or thrown request passes whatever result
        // holds, which may be null.
        onDataObtained(result);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {

            /** call from the background */
            url = url.replace(":userid", userData.getUserId());
            // The stored url is overwritten with the filled-in form.
            Log.w(TAG, "url " + url);
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("X-KEY", userData.getUserKey());
            HttpResponse response = httpclient.execute(httpget);
            try {
                result = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            int statusCode = response.getStatusLine().getStatusCode();
            return statusCode;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Zero stands for a request that threw before a status was read.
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
