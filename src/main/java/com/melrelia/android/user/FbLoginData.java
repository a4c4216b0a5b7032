/*
 * Returns the Facebook access token and caches it in the private userdata preferences, so the last
 * known token can still be returned when the live session cannot be read.
 */
package com.melrelia.android.user;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.Session;

public class FbLoginData {

	private String TAG = "TAG";
	Activity activity;

	public FbLoginData(Activity activity) {
		super();
		this.activity = activity;
	}
	
	public String getFacebookToken(){
		String accessToken;
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		
		try {
			Session fbsession = Session.getActiveSession();
			accessToken = fbsession.getAccessToken();
			userPrefs.edit().putString("FACEBOOK_TOKEN", accessToken).commit();
			return accessToken;
		} catch (Exception e) {
			return userPrefs.getString("FACEBOOK_TOKEN", "");
		}
	}

}
