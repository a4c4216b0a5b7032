/*
 * Stores and reads one Base64 image string under "USER_PROFILE_PIC" in the private "profiledata"
 * preferences, using the activity passed to the constructor.
 */
package com.melrelia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ProfilePicUtils {

	Activity activity;
	Context context;

	public ProfilePicUtils(Activity activity, Context context) {

		this.activity = activity;
		this.context = context;
	}

	public void setUserProfileData(String base64Image) {

		SharedPreferences userPrefs = activity.getSharedPreferences(
				"profiledata", Context.MODE_PRIVATE);
		userPrefs.edit().putString("USER_PROFILE_PIC", base64Image).commit();

	}

	public String getUserProfileData() {

		SharedPreferences userPrefs = activity.getSharedPreferences(
				"profiledata", Context.MODE_PRIVATE);
		// Returns an empty string when no picture has been stored.
		return userPrefs.getString("USER_PROFILE_PIC", "");
	}

}
