/*
 * Posts caller-supplied user data as a UTF-8 JSON body to a caller-supplied URL, authenticated
 * with the stored user key. The caller sets the URL with setSearchUrl and the body with
 * setJsonData before execute. A task built from an Activity shows a progress dialog during the
 * request. onPostExecute always passes the response body to onDataObtained, whatever the status,
 * and this class never calls onErrorObtained.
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
import org.json.JSONObject;

public class UpdateUserData extends AsyncTask<Void, Void, Integer> implements ApiInterface {

    Activity activity;
    Context context;
    private String TAG = "TAG";
    private UserData userData;
    String url;
    private String myId = "";
    private String result;
    JSONObject jsonObject;
    Dialog dialog;

    Service service;
    /**
     * In the Service variant activity stays null, so onPreExecute shows no dialog.
     */
    public UpdateUserData(Service service, Context context) {

        this.service = service;
        this.context = context;

        userData = new UserData(service);
    }

    public UpdateUserData(Activity activity, Context context) {

        this.activity = activity;
        this.context = context;

        userData = new UserData(activity);
    }

    public void setSearchUrl(String url) {
        this.url = url;
        Log.i(TAG, "url " + url);
    }

    public void setJsonData(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (activity != null) {
            dialog = UiUtils.showDialog(activity);
        }
    }

    @Override
    protected void onPostExecute(Integer header) {
        super.onPostExecute(header);

        if (dialog != null) {
            dialog.dismiss();
        }
        // result is null when the request threw or the body could not be read, so the handler must
        // accept null.
        onDataObtained(result);
    }

    @Override
    protected Integer doInBackground(Void... arg0) {

        Integer statusCode = 0;
        try {

            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("X-KEY", userData.getUserKey());
            // Without setJsonData, jsonObject is null and toString throws. The catch below then
            // leaves the status at 0, and nothing is sent.
            httppost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

            HttpResponse response = httpclient.execute(httppost);

            try {
                result = EntityUtils.toString(response.getEntity());
                Log.i(TAG, "profile updation response " + result);

            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // The status is read even if the body read failed, but nothing in this class uses it
            // after it is returned.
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
