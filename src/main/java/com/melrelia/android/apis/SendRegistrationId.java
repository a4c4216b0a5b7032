/*
 * Posts a caller-supplied JSON object as a UTF-8 body to a caller-supplied URL, authenticated with
 * the user key, on a background thread. Both setSearchUrl and setUpJSONobject must be called
 * before execute. Without the JSON object, toString throws inside doInBackground, the catch leaves
 * the status at 0, and result stays null. No dialog is shown, and only onDataObtained is ever
 * called.
 */
package com.melrelia.android.apis;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melrelia.android.user.UserData;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SendRegistrationId extends AsyncTask<Void, Void, Integer> implements ApiInterface {

    Activity activity;
    Context context;
    private String TAG = "TAG";
    UserData userData;
    String url;
    private String myId = "";
    private String result;
    JSONObject jsonObject;

    public SendRegistrationId(Activity activity, Context context) {

        this.activity = activity;
        this.context = context;

        userData = new UserData(activity);

    }

    public void setSearchUrl(String url) {
        this.url = url;

    }

    public void setUpJSONobject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onPostExecute(Integer header) {
        super.onPostExecute(header);

        // Called whatever the status, so a failed request arrives here as a null result rather
        // than through onErrorObtained.
        onDataObtained(result);

    }

    @Override
    protected Integer doInBackground(Void... arg0) {
        Integer statusCode = 0;

        try {
            Log.i(TAG, "url " + url);

            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(url);

            httppost.setHeader("X-KEY", userData.getUserKey());

            httppost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));

            HttpResponse response = httpclient.execute(httppost);
            // A failure reading the body is caught on its own, so the status code is still read
            // and returned.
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
