/*
 * Sends an authenticated GET to the remove-profile-picture URL on a background thread and reports
 * the outcome through the ApiInterface callbacks. A caller builds the task from an Activity or a
 * Service, calls setSearchUrl, then calls execute. onPreExecute shows a progress dialog only when
 * an Activity was given. doInBackground stores the response body in result and returns the HTTP
 * status. onPostExecute dismisses the dialog and picks the callback from that status.
 */
package com.melrelia.android.apis;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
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

public class RemovePicApi extends AsyncTask<Void, Void, Integer> implements ApiInterface {

    Activity activity;
    Context context;
    private String TAG = "TAG";
    UserData userData;
    String url;
    private String result;
    Dialog dialog;

    Service service;

    /**
     * In the Service variant activity stays null, so onPreExecute shows no progress dialog for
     * this task.
     */
    public RemovePicApi(Service service, Context context) {

        this.service = service;
        this.context = context;

        userData = new UserData(service);

    }
    public RemovePicApi(Activity activity, Context context) {

        this.activity = activity;
        this.context = context;

        userData = new UserData(activity);

    }
    /**
     * Reads the URL from the context's resources, which both constructors set. It must run before
     * execute.
     */
    public void setSearchUrl() {
        url = context.getResources().getString(R.string.url_remove_profile_pic);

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

        // A status of 0 means the request threw before a status was read. Any real status,
        // including error codes such as 404, goes to onDataObtained. In that case result may be
        // null if the body could not be read.
        if (header == 0) {
            onErrorObtained(100, "");
        } else {
            onDataObtained(result);
        }
    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        Integer statusCode = 0;

        try {
            HttpClient httpclient = new DefaultHttpClient();

            HttpGet httpget = new HttpGet(url);
            // The stored user key is sent in the X-KEY header on every request.
            httpget.setHeader("X-KEY", userData.getUserKey());

            HttpResponse response = httpclient.execute(httpget);
            try {
                result = EntityUtils.toString(response.getEntity());
                Log.i(TAG, "response " + result);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            statusCode = response.getStatusLine().getStatusCode();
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
