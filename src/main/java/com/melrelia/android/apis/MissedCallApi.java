/*
 * Fetches data from a caller-supplied URL with a GET carrying the stored user key, then routes the
 * outcome to the ApiInterface hooks on the UI thread. setSearchUrl must be called before execute.
 * doInBackground saves the reply body in result and returns the HTTP status, and onPostExecute
 * picks the hook from that status.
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

public class MissedCallApi extends AsyncTask<Void, Void, Integer> implements ApiInterface{
    Activity activity;
    Context context;
    Service service;

    UserData userData;

    private String result;
    String url;

    private String TAG = "TAG", myId = "";

    public MissedCallApi(Activity activity, Context context){
        this.activity = activity;
        this.context = context;
        userData = new UserData(activity);
    }

    /**
     * Lets the call run from a Service without an Activity; UserData is then read through the
     * service.
     */
    public MissedCallApi(Service service, Context context){
        this.service = service;
        this.context = context;
        userData = new UserData(service);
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

        // 0 means no HTTP reply and is reported as error code 1000 with an empty message; 300 and
        // above, say 404, gives onErrorObtained(404, body); anything below 300 counts as success.
        if (header == 0){
            onErrorObtained(1000, "");
        }else if (header >= 300){
            onErrorObtained(header, result);
        }else {
            onDataObtained(result);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer statusCode = 0;
        try {
            Log.i(TAG, "url " + url);

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("X-KEY", userData.getUserKey());
            HttpResponse response = httpclient.execute(httpget);

            try {
                // Read before the status is checked, so an error reply's body is kept and passed
                // to onErrorObtained.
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

    @Override
    public void onDataObtained(String headerValue) {

    }

    @Override
    public void onErrorObtained(int headervalue, String msg) {

    }
}
