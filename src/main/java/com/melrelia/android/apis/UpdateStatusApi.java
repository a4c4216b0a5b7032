/*
 * Posts a JSON body of the form {"status": value} to a URL for the current user and reports
 * success or failure through the ApiInterface callbacks. The caller must call setSearchUrl with
 * the URL and status before execute, and that call also builds the body. doInBackground
 * substitutes the user id into the URL, sends the request, and returns either the HTTP status or
 * the failure marker. onPostExecute turns that value into onErrorObtained or onDataObtained.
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
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateStatusApi extends AsyncTask<Void, Void, Integer> implements ApiInterface {

    Activity activity;
    Context context;
    private String TAG = "TAG";
    UserData userData;
    String url;
    private String myId = "";
    private String result;
    JSONObject jsonObject;
    Dialog dialog;
    String status;
    Service service;

    /**
     * In the Service variant there is no activity, so no progress dialog is shown.
     */
    public UpdateStatusApi(Service service, Context context) {

        this.service = service;
        this.context = context;

        userData = new UserData(service);
    }

    public UpdateStatusApi(Activity activity, Context context) {

        this.activity = activity;
        this.context = context;

        userData = new UserData(activity);
    }

    /**
     * The body is built right away, so a status of "away" passed here is sent as
     * {"status":"away"}.
     */
    public void setSearchUrl(String url, String status) {
        this.url = url;
        this.status = status;
        createJSON();
    }

    private void createJSON() {

        try {
            jsonObject = new JSONObject();
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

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

        // Only the failure marker goes to onErrorObtained, with code 0. Any real HTTP status,
        // error codes included, goes to onDataObtained.
        if (header == 1000) {
            onErrorObtained(0, "");
        } else {
            onDataObtained(result);
        }

    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        // 1000 marks a failed request
        Integer statusCode = 1000;

        try {

            // Every :userid in the URL is replaced with the stored id. A null URL throws here, and
            // the request ends as a failure.
            url = url.replace(":userid", userData.getUserId());
            Log.i(TAG, "url " + url);
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(url);

            httppost.setHeader("X-KEY", userData.getUserKey());

            // Without a body from setSearchUrl, no request is sent and the task reports failure.
            if (jsonObject == null) {
                return statusCode;
            } else {

                httppost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

                Log.i(TAG, "json " + jsonObject);

                HttpResponse response = httpclient.execute(httppost);
                try {
                    result = EntityUtils.toString(response.getEntity());
                    Log.i(TAG, "response " + result);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // If the body cannot be read, the request counts as failed even though the
                    // server answered.
                    return statusCode;
                }
                statusCode = response.getStatusLine().getStatusCode();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusCode;
    }

    @Override
    public void onDataObtained(String data) {

    }

    @Override
    public void onErrorObtained(int code, String data) {

    }


}
