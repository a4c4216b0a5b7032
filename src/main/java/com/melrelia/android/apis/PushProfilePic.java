/*
 * Uploads one file as a multipart POST with the stored user key in X-KEY, showing a progress
 * dialog when started from an Activity. setUrl and setFilePath must be called before execute.
 * doInBackground returns the reply body only for a 2xx status. onPostExecute closes the dialog,
 * passes a non-null body to onDataObtained and reports anything else as error code 1000.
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

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PushProfilePic extends AsyncTask<Void, String, String> implements ApiInterface{
    Activity activity;
    Context context;
    Service service;

    UserData userData;

    String url, filePath;

    private String TAG = "TAG";

    Dialog dialog;

    public PushProfilePic(Activity activity, Context context){
        this.activity = activity;
        this.context = context;
        userData = new UserData(activity);
    }

    public PushProfilePic(Service service, Context context){
        this.service = service;
        this.context = context;
        userData = new UserData(service);
    }

    public void setFilePath(String filePath){
        this.filePath = filePath;
    }

    public void setUrl(String url){
        this.url = url;

        Log.i(TAG, "url " + url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (activity != null){
            dialog = UiUtils.showDialog(activity);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (dialog != null){
            dialog.dismiss();
        }

        // A null result covers both a thrown exception and a non-2xx reply, so the real HTTP
        // status is not passed on; both become code 1000 with an empty message.
        if (result != null){
            onDataObtained(result);
        }else {
            onErrorObtained(1000, "");
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(url);
            httpost.setHeader("X-KEY", userData.getUserKey());

            // BROWSER_COMPATIBLE writes only the minimal part headers that a browser form upload
            // sends.
            MultipartEntity entity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            // A null filePath throws here, and a missing file fails when execute writes the body;
            // both are caught below and leave result null.
            FileBody fb = new FileBody(new File(filePath));
            // The file travels in the part named fileContents, and FileBody sends the file's own
            // name as its filename.
            entity.addPart("fileContents", fb);
            httpost.setEntity(entity);

            HttpResponse response = httpclient.execute(httpost);
            int status = response.getStatusLine()
                    .getStatusCode();
            Log.i(TAG, "header " + status);

            // An error status leaves result null, so it is reported as an error.
            if (status >= 200 && status < 300)
                result = EntityUtils.toString(response.getEntity());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onDataObtained(String headerValue) {

    }

    @Override
    public void onErrorObtained(int headervalue, String msg) {

    }
}
