/*
 * Reads and writes the user's account state in one private SharedPreferences file named userdata.
 * This covers login flags, the verified SIM count, phone numbers and their status, country codes,
 * ids and a profile picture timestamp. Each setter writes one key and commits it synchronously,
 * and each getter returns a fixed default when its key was never written. Some methods use the
 * activity as the Context, or the service when the activity is null; the rest go through the
 * activity alone, so they need a UserData built with the Activity constructor.
 */
package com.melrelia.android.user;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

public class UserData {

	private String TAG = "TAG";
	/**
	 * Each constructor sets only one of these two fields; the other stays null.
	 */
	Activity activity;
Service service;
	public UserData(Activity activity) {
		super();
		this.activity = activity;
	}
	
	public UserData(Service service) {
		super();
		this.service = service;
	}

	/**
	 * getNumberOfSimsVerified returns 0 until this has been called at least once.
	 */
	public void setNumberOfSimsVerified(int numberofsims) {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putInt("USER_NUMBER_VERIFIED_COUNT", numberofsims)
				.commit();
	}

	public int getNumberOfSimsVerified() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		return userPrefs.getInt("USER_NUMBER_VERIFIED_COUNT", 0);
	}

	/**
	 * The int is stored as given; getUserIsLoggedInVia returns -1 when it was never set, which
	 * callers can tell apart from any stored value other than -1.
	 */
	public void setUserIsLoggedInVia(int loginvia) {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putInt("USER_LOGIN_VIA", loginvia).commit();
	}

	public int getUserIsLoggedInVia() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		return userPrefs.getInt("USER_LOGIN_VIA", -1);
	}

	/**
	 * setUserDataFilled and setUserDataNotFilled share one key, so the last call wins, and
	 * isUserDataFilled reports false until either runs.
	 */
	public void setUserDataFilled() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putBoolean("USER_DATA_FILLED", true).commit();
	}

	public void setUserDataNotFilled() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putBoolean("USER_DATA_FILLED", false).commit();
	}

	/**
	 * Falls back to the service, so a UserData built from a Service can also read this flag.
	 */
	public Boolean isUserDataFilled() {
		SharedPreferences userPrefs ;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		return userPrefs.getBoolean("USER_DATA_FILLED", false);
	}

	/**
	 * As with the filled flag, USER_NUMBER_VERIFIED holds whatever the last setter wrote and reads
	 * false by default.
	 */
	public void setNumberVerified() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putBoolean("USER_NUMBER_VERIFIED", true).commit();
	}

	public void setNumberNotVerified() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putBoolean("USER_NUMBER_VERIFIED", false).commit();
	}

	public Boolean isNumberVerified() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		return userPrefs.getBoolean("USER_NUMBER_VERIFIED", false);
	}

	/**
	 * Logging out writes false rather than removing anything, so other keys such as USER_KEY and
	 * USER_ID remain stored.
	 */
	public void setUserIsLoggedIn() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putBoolean("USER_LOGIN", true).commit();
	}

	public void setUserIsLoggedOut() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putBoolean("USER_LOGIN", false).commit();
	}

	public Boolean isUserLoggedIn() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		return userPrefs.getBoolean("USER_LOGIN", false);
	}

	public void setUserKey(String userKey) {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putString("USER_KEY", userKey).commit();
	}

	/**
	 * Returns an empty string when no key was stored.
	 */
	public String getUserKey() {
		SharedPreferences userPrefs ;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		return userPrefs.getString("USER_KEY", "");
	}

	/**
	 * The value is stored as given; getUpdateAtDate returns -1 when nothing was stored, marking a
	 * timestamp that was never set.
	 */
	public void setUpdateAtDate(long dateinMilliseconds) {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putLong("USER_PROFILE_PIC_UPDATED", dateinMilliseconds)
				.commit();
	}

	public long getUpdateAtDate() {
		SharedPreferences userPrefs ;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		
		return userPrefs.getLong("USER_PROFILE_PIC_UPDATED", -1);
	}

	public void setCountryCode(String countryCode) {
		SharedPreferences userPrefs ;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		// Null, empty and the literal text "null" are skipped, so setCountryCode("null") keeps the
		// code stored earlier instead of clearing it.
		if (countryCode != null && !countryCode.equals("null")
				&& !countryCode.equals("")) {
			userPrefs.edit().putString("USER_COUNTRY_CODE", countryCode)
					.commit();
		}
	}

	public String getCountryCode() {
		SharedPreferences userPrefs;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		return userPrefs.getString("USER_COUNTRY_CODE", "");
	}

	public void setCountryNumberCode(String countryNumberCode) {
		SharedPreferences userPrefs;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		
		// Unlike setCountryCode, any value is written unchecked; putString with null removes the
		// key under the SharedPreferences.Editor contract, so setCountryNumberCode(null) makes
		// getCountryNumberCode return "91" again.
		userPrefs.edit()
				.putString("USER_COUNTRY_NUMBER_CODE", countryNumberCode)
				.commit();
	}

	public String getCountryNumberCode() {
		SharedPreferences userPrefs;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		// The default "91" is returned whenever the key is absent.
		return userPrefs.getString("USER_COUNTRY_NUMBER_CODE", "91");
	}

	public void setSourceNumber(String userNumber) {
		SharedPreferences userPrefs;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		// Null removes the key in the same way, after which getSourceNumber returns "NA".
		userPrefs.edit().putString("USER_SOURCE_NUMBER", userNumber).commit();
	}

	public String getSourceNumber() {
		SharedPreferences userPrefs;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		// The number defaults differ: source "NA", primary "NIL", secondary "NA", so callers
		// testing for an unset number must compare against the matching text.
		return userPrefs.getString("USER_SOURCE_NUMBER", "NA");
	}

	public void setPrimaryNumber(String primaryNumber) {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putString("USER_PRIMARY_KEY", primaryNumber).commit();
	}

	public String getPrimaryNumber() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		return userPrefs.getString("USER_PRIMARY_KEY", "NIL");
	}

	/**
	 * The status lives under its own key, so storing a new primary number leaves the earlier
	 * active flag unchanged until this is called.
	 */
	public void setPrimaryNumberStatus(Boolean status) {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putBoolean("USER_PRIMARY_NUMBER_STATUS", status)
				.commit();
	}

	public Boolean isPrimaryNumberActive() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		return userPrefs.getBoolean("USER_PRIMARY_NUMBER_STATUS", false);
	}

	public void setSecondaryNumberStatus(Boolean status) {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putBoolean("USER_SECONDARY_NUMBER_STATUS", status)
				.commit();
	}

	public Boolean isSecondaryNumberActive() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		return userPrefs.getBoolean("USER_SECONDARY_NUMBER_STATUS", false);
	}

	public void setSecondaryNumber(String secondaryNumber) {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putString("USER_SECONDARY_KEY", secondaryNumber)
				.commit();
	}

	public String getSecondaryNumber() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		return userPrefs.getString("USER_SECONDARY_KEY", "NA");
	}

	/**
	 * Each id has its own key with an empty-string default, separate from USER_KEY, USER_GOOGLE_ID
	 * and USER_FB_ID.
	 */
	public void setUserId(String userId) {
		SharedPreferences userPrefs;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		userPrefs.edit().putString("USER_ID", userId).commit();
	}

	public String getUserId() {
		SharedPreferences userPrefs;
		if (activity != null) {
			userPrefs = activity.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		} else {
			userPrefs = service.getSharedPreferences(
					"userdata", Context.MODE_PRIVATE);
		}
		return userPrefs.getString("USER_ID", "");
	}

	/**
	 * The Google and Facebook id accessors go through the activity only.
	 */
	public void setGoogleId(String googleId) {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putString("USER_GOOGLE_ID", googleId).commit();
	}

	public String getGoogleId() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		return userPrefs.getString("USER_GOOGLE_ID", "");
	}

	public void setFbUserId(String fbId) {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		userPrefs.edit().putString("USER_FB_ID", fbId).commit();
	}

	public String getFbUserId() {
		SharedPreferences userPrefs = activity.getSharedPreferences(
				"userdata", Context.MODE_PRIVATE);
		return userPrefs.getString("USER_FB_ID", "");
	}

}
