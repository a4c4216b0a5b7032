/*
 * Keeps the number and time of the user's last call in the private preference file
 * "shoutcalldata", so the values survive restarts and every instance sees them. Each method opens
 * the file through whichever of the Activity or Service it was built with, then either reads a key
 * with a default or writes one and commits it before returning.
 */
package com.melrelia.android.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * This utility is used to store data about the users call to the number on Buzzify app
 * General SharedPreference is used.
 */
public class ShoutCallUtils
{
    private String TAG = "TAG";

    /**
     * Each constructor sets one of these and leaves the other null; every accessor tries the
     * Activity first and falls back to the Service.
     */
    Activity activity;
    Service service;

    public ShoutCallUtils(Activity activity)
    {
        this.activity = activity;
    }

    public ShoutCallUtils(Service service)
    {
        this.service = service;
    }

    public void setLastCalledNumber(String value) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutcalldata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutcalldata", Context.MODE_PRIVATE);
        }
        // commit writes synchronously, so a following getLastCalledNumber from any Activity or
        // Service in the app sees this value.
        userPrefs.edit().putString("LAST_CALLED_NUMBER", value).commit();
    }

    public String getLastCalledNumber() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutcalldata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutcalldata", Context.MODE_PRIVATE);
        }
        // Returns "0" when no number has been saved yet.
        return userPrefs.getString("LAST_CALLED_NUMBER", "0");
    }

    public void setLastCalledTime(long value) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutcalldata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutcalldata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putLong("LAST_CALLED_TIME", value).commit();
    }

    public long getLastCalledTime() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutcalldata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutcalldata", Context.MODE_PRIVATE);
        }
        // -1 means no call time has been stored yet.
        return userPrefs.getLong("LAST_CALLED_TIME", -1);
    }

}
