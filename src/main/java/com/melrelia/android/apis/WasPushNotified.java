/*
 * Sends an authenticated HTTP GET off the UI thread and logs the reply body; nothing in this class
 * passes result or the returned status to a caller. It can be built from either an Activity or a
 * Service, and that object backs the UserData that supplies the X-KEY header. setSearchUrl must be
 * called before execute, because doInBackground reads url.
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

public class WasPushNotified extends AsyncTask<Void, Void, Integer> {

	private String TAG = "TAG";

	private String result;
	String url; 
	Context context;
	Activity activity;
	Service service;
	UserData userData;

	public WasPushNotified(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
		userData = new UserData(activity);
	}

	/**
	 * With this constructor, activity stays null; the Service takes its place as the UserData
	 * source, so the task can run outside any screen.
	 */
	public WasPushNotified(Service s, Context context) {
		this.service = s;
		this.context = context;
		userData = new UserData(service);
	}

	public void setSearchUrl(String string) {
		url = string;		
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(final Integer header) {
		// The status code returned by doInBackground arrives here but is not used.
		super.onPostExecute(header);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			Log.i(TAG, "url "+url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);

			httpget.setHeader("X-KEY", userData.getUserKey());

			HttpResponse response = httpclient.execute(httpget);
			// This is nested so that an unreadable body does not hide the status code, which is
			// still returned below.
			try {
				result = EntityUtils.toString(response.getEntity());
				Log.i(TAG, "response "+result);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response.getStatusLine().getStatusCode();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// A value of 0 means building or executing the request threw before any status was
		// received.
		return 0;
	}

}
