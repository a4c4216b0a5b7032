/*
 * Sends an authenticated HTTP POST off the UI thread and passes the response body to
 * onDataObtained, which callers override. setSearchUrl must be called before execute, because
 * doInBackground builds the request from url. The user key from UserData goes in the X-KEY header.
 * The body is stored in result on the background thread and read in onPostExecute on the main
 * thread.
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class VerifyApi extends AsyncTask<Void, Void, Integer> implements ApiInterface {

	private String TAG = "TAG";

	private String result, myId = "";
	String url; 
	Context context;
	Activity activity;
	UserData userData;

	public VerifyApi(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
		userData = new UserData(activity);
	}

	public void setSearchUrl(String string) {
		url = string;
		Log.i(TAG, "url " + url);
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(final Integer header) {
		super.onPostExecute(header);
		// The body is passed on whatever the status code, so a non-2xx reply also reaches
		// onDataObtained. If the request or the body read threw, result is still null here.
		onDataObtained(result);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			// The key is read when the task runs, not when it is built.
			httppost.setHeader("X-KEY", userData.getUserKey());

			HttpResponse response = httpclient.execute(httppost);
			// This is nested so that a failure reading the body still lets the status code be
			// returned.
			try {
				result = EntityUtils.toString(response.getEntity());
				Log.i(TAG, "void result " + result);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response.getStatusLine().getStatusCode();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// A value of 0 means the request threw before any status line was received.
		return 0;
	}

	@Override
	public void onErrorObtained(int errorcode, String response) {
	}

	@Override
	public void onDataObtained(String result) {
	}
}
