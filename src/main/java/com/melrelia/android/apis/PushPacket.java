/*
 * Posts a JSON array to the server for the current user, showing a progress dialog when started
 * from an Activity. setSearchUrl and setJsonData must both be called before execute.
 * doInBackground fills in the user id, sends the array with the user key in X-KEY, keeps the reply
 * body and returns the status. onPostExecute closes the dialog and calls onDataObtained for a 2xx
 * status and onErrorObtained for any other.
 */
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
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

public class PushPacket extends AsyncTask<Void, Void, Integer> implements ApiInterface{
    Activity activity;
    Context context;
    Service service;
    Dialog dialog;

    private UserData userData;

    private String result;
    String url;

    private String TAG = "TAG", myId = "";

    JSONArray jsonArray;

    public PushPacket(Activity activity, Context context){
        this.activity = activity;
        this.context = context;
        userData = new UserData(activity);
    }

    public PushPacket(Service service, Context context){
        this.service = service;
        this.context = context;
        userData = new UserData(service);
    }

    public void setSearchUrl(String url){
        this.url = url;

        Log.i(TAG, "url " + url);
    }

    public void setJsonData(JSONArray jsonArray){
        this.jsonArray = jsonArray;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Started from a Service there is no window to attach a dialog to, so dialog stays null
        // and onPostExecute skips dismissing it.
        if (activity != null){
            dialog = UiUtils.showDialog(activity);
        }
    }

    @Override
    protected void onPostExecute(Integer header) {
        super.onPostExecute(header);

        if (dialog != null){
            dialog.dismiss();
        }

        // A status of 0, from a request that threw, falls outside 200 to 299 and becomes
        // onErrorObtained(0, result).
        if (header >= 200 && header < 300) {
            onDataObtained(result);
        } else {
            onErrorObtained(header, result);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer statusCode = 0;
        try {
            // Fills the :userid placeholder, so /users/:userid/packets with id 42 becomes
            // /users/42/packets; the field itself is rewritten, leaving no placeholder after one
            // run.
            url = url.replace(":userid", userData.getUserId());
            Log.i(TAG, "url " + url);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("X-KEY", userData.getUserKey());
            Log.d(TAG, "dat ot be sent \n" + jsonArray);
            httppost.setEntity(new StringEntity(jsonArray.toString(), "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            try {

                result = EntityUtils.toString(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            statusCode = response.getStatusLine().getStatusCode();
            // Releases this client's connections once the reply is read; it is skipped when
            // execute or an earlier step throws.
            httpclient.getConnectionManager().shutdown();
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
