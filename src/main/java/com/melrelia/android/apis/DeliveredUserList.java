package com.melrelia.android.apis;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melrelia.android.R;
import com.melrelia.android.user.UserData;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * @description THIS IS AN ASYNC TASK THAT WILL BE USED TO FETCH A LIST OFF ALL THE USER TO WHOM WE HAVE DELIVERED OUR MESSAGES
 */
public class DeliveredUserList extends AsyncTask<Void, Void, Integer> implements ApiInterface {
    private String TAG = "TAG";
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

    /**
     * The URL is fixed from the string resource here, so the task can be executed right after
     * construction with no setter.
     */
    public DeliveredUserList(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        userData = new UserData(activity);
        url = context.getResources().getString(R.string.url_delivered_user_list);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer code) {
        super.onPostExecute(code);
        // A 2xx code passes the body on. A 0 is reported as error 1000 with an empty message, any
        // other status as that status with the body.
        if (code >= 200 && code < 300) {
            onDataObtained(result);
        } else if (code != 0) {
            onErrorObtained(code, result);
        } else {
            onErrorObtained(1000, "");
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            /** call from the background */
            Log.i(TAG, "url " + url);
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(url);
            // This is a GET request, authorised by the stored key in the X-KEY header.
            httpget.setHeader("X-KEY", userData.getUserKey());
            HttpResponse response = httpclient.execute(httpget);
            try {
                // The status is returned only after the body is read. If reading throws, control
                // falls through to the 0 below, even though the server answered.
                result = EntityUtils.toString(response.getEntity());
                Log.i(TAG, "response " + result);
                int statusCode = response.getStatusLine().getStatusCode();
                return statusCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A 0 is returned for any exception, whether it came from the request or from reading the
        // body.
        return 0;
    }

    @Override
    public void onDataObtained(String data) {

    }

    @Override
    public void onErrorObtained(int errorCode, String err) {

    }
}
