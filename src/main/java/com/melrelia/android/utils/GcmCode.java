package com.melrelia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * The two-stage GCM registration id. backUpRegistrationId keeps an id obtained from GCM but not yet
 * acknowledged by our server; storeRegistrationId keeps it, with the app version, once the server
 * has it. getRegistrationId returns "" until then, and again after an app update, so the id is
 * registered and sent anew.
 */
public class GcmCode {
	private String TAG = "TAG";
	private static final String PREFS = "gcmdata";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_REG_ID_BACKUP = "registration_id_backup";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	public GcmCode(Activity activity) {
		// The activity would host the Play-services error dialog, which has no counterpart here.
	}

	public boolean checkPlayServices() {
		// GCM is a local stand-in with no Play-services library, so it is always available.
		return true;
	}

	/**
	 * The id our server has acknowledged, or "" when there is none or it was stored by another
	 * version of the app.
	 */
	public String getRegistrationId(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.equals("")) {
			Log.d(TAG, "registration id not found");
			return "";
		}
		if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != Cts.VERSION_CODE) {
			Log.d(TAG, "app version changed");
			return "";
		}
		return registrationId;
	}

	public void storeRegistrationId(Context ctx, String regId) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putString(PROPERTY_REG_ID, regId)
				.putInt(PROPERTY_APP_VERSION, Cts.VERSION_CODE).commit();
	}

	public void backUpRegistrationId(Context ctx, String regId) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		prefs.edit().putString(PROPERTY_REG_ID_BACKUP, regId).commit();
	}

	public String getBackUpRegistrationId(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.getString(PROPERTY_REG_ID_BACKUP, "");
	}

}
