/*
 * Stores the user's own profile, status, notification switches and app-update values as keys in
 * the private preference file "shoutdata", so an Activity and a background Service see the same
 * values. Each instance is built from either an Activity or a Service. Every accessor reopens the
 * file through whichever one is non-null, then reads a key with a fixed default or writes one with
 * a synchronous commit. Profile data and picture url each have a temp twin under a separate key,
 * and the picture-removed flag is set and cleared by two separate methods. postLastSeenTime is the
 * one method that goes to the network instead of the preferences.
 */
package com.melrelia.android.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melrelia.android.R;
import com.melrelia.android.apis.LastSeenApi;

/**
 * This utility is used to store data about the user's own profile
 * General SharedPreference is used.
 */
public class ShoutSettings
{
    /**
     * Log tag used by postLastSeenTime when the network is unavailable.
     */
    private String TAG = "TAG";

    /**
     * Each constructor fills one of these and leaves the other null. Accessors prefer the Activity
     * and fall back to the Service, so a Service-built instance works for every method except
     * postLastSeenTime.
     */
    Activity activity;
    Service service;

    public ShoutSettings(Activity activity)
    {
        this.activity = activity;
    }

    public ShoutSettings(Service service)
    {
        this.service = service;
    }

    public void setUserProfileData(String value) {
        SharedPreferences userPrefs;
        // The file is fetched again on every call rather than cached. The same name yields the
        // same shared preferences object within the app, so writes here are visible to every other
        // instance at once.
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // commit writes synchronously before returning, so the value is on disk by the time the
        // method ends.
        userPrefs.edit().putString("USER_PROFILE_DATA", value).commit();
    }

    public String getUserProfileData() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // An empty string means no profile has been saved; callers can test for it instead of
        // null.
        return userPrefs.getString("USER_PROFILE_DATA", "");
    }

    public void setProfilePicUrl(String value) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putString("USER_PROFILE_PIC_URL", value).commit();
    }

    public String getProfilePicUrl() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // Empty until setProfilePicUrl is first called.
        return userPrefs.getString("USER_PROFILE_PIC_URL", "");
    }

    /**
     * Only sets the removed flag to true. The stored url is left in place, so getProfilePicUrl
     * still returns it while the flag is true.
     */
    public void profilePicRemoved() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putBoolean("USER_PROFILE_PIC_REMOVED", true).commit();
    }


    /**
     * Clears the flag set by profilePicRemoved by writing false, which reads the same as never
     * having set it.
     */
    public void profilePicFlagRest() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putBoolean("USER_PROFILE_PIC_REMOVED", false).commit();
    }



    public Boolean isProfilePicRemoved() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // False when neither flag method has run. The primitive is boxed, so the result is never
        // null.
        return userPrefs.getBoolean("USER_PROFILE_PIC_REMOVED", false);
    }

    /**
     * Temp profile data lives under its own key, so writing it leaves USER_PROFILE_DATA untouched
     * until setUserProfileData is called.
     */
    public void setUserTempProfileData(String value) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putString("USER_TEMP_PROFILE_DATA", value).commit();
    }

    public String getUserTempProfileData() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        return userPrefs.getString("USER_TEMP_PROFILE_DATA", "");
    }

    /**
     * Kept apart from USER_PROFILE_PIC_URL in the same way as the temp profile data.
     */
    public void setTempProfilePicUrl(String value) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putString("USER_TEMP_PROFILE_PIC_URL", value).commit();
    }

    public String getTempProfilePicUrl() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        return userPrefs.getString("USER_TEMP_PROFILE_PIC_URL", "");
    }

    /**
     * STATUS_DATA and LOCAL_STATUS_DATA are independent keys, and both default to an empty string.
     */
    public void setStatus(String value) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putString("STATUS_DATA", value).commit();
    }

    public String getStatus() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        return userPrefs.getString("STATUS_DATA", "");
    }

    /**
     * Writes only LOCAL_STATUS_DATA. For example, after setLocalStatus("x"), getStatus() still
     * returns whatever STATUS_DATA holds, or "" if it was never set.
     */
    public void setLocalStatus(String value) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putString("LOCAL_STATUS_DATA", value).commit();
    }

    public String getLocalStatus() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        return userPrefs.getString("LOCAL_STATUS_DATA", "");
    }

    // Notification boolean
    public void setPushStatus(Boolean value) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // putBoolean unboxes the Boolean, so passing null throws NullPointerException and nothing
        // is stored.
        userPrefs.edit().putBoolean("PUSH", value).commit();
    }

    public Boolean getPushStatus() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // Defaults to true, so notifications count as enabled until they are switched off.
        return userPrefs.getBoolean("PUSH", true);
    }

    public void setMuteStatus(Boolean value) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putBoolean("MUTE", value).commit();
    }

    public Boolean getMuteStatus() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // Defaults to false, so sound stays on until muted. PUSH and MUTE are separate keys, so a
        // muted state can coexist with push enabled.
        return userPrefs.getBoolean("MUTE", false);
    }

    // Alert box boolean
    public void setAlertBoxStatus(Boolean on) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putBoolean("ALERT_BOX", on).commit();
    }

    public Boolean shouldIShowAlertBox() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // Defaults to true, so the alert box shows until setAlertBoxStatus(false) is stored. The
        // boxed result is never null.
        return userPrefs.getBoolean("ALERT_BOX", true);
    }


    /**
     * Needs an instance built with an Activity. With the Service constructor, activity is null and
     * activity.getResources() throws NullPointerException.
     */
    public void postLastSeenTime() {
        LastSeenApi lastSeenApi = new LastSeenApi(activity);
        lastSeenApi.setSearchUrl(activity.getResources().getString(R.string.url_post_lastseendata));
        // When offline, the request is skipped and only logged; nothing here retries or queues it.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            lastSeenApi.execute();
        } else {
            Log.i(TAG, "network not available");
        }
    }

    public void setNewAppVersionInPlayStore(int version) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // Stores the given number under APP_VERSION; until it is written,
        // getNewAppVersionInPlayStore reports 1.
        userPrefs.edit().putInt("APP_VERSION", version).commit();
    }

    public int getNewAppVersionInPlayStore() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // Reads the key that setNewAppVersionInPlayStore writes. getUpdatedVersionInWeb uses
        // APP_VERSION_IN_WEB instead.
        return userPrefs.getInt("APP_VERSION", 1);
    }

    public void setNewAppPriorityInPlayStore(int priority) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        userPrefs.edit().putInt("APP_PRIORITY", priority).commit();
    }

    public int getNewAppPriorityInPlayStore() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // APP_PRIORITY defaults to 0 when nothing has been stored.
        return userPrefs.getInt("APP_PRIORITY", 0);
    }

    // Last Checked value of updated App version from web
    public int getUpdatedVersionInWeb() {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // APP_VERSION_IN_WEB is a separate key from APP_VERSION, and both default to 1. For
        // example, after setNewAppVersionInPlayStore(5) alone, this still returns 1.
        return userPrefs.getInt("APP_VERSION_IN_WEB", 1);
    }

    // Last Checked value of updated App version from web
    public void setUpdatedVersionInWeb(int version) {
        SharedPreferences userPrefs;
        if (activity != null) {
            userPrefs = activity.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        } else {
            userPrefs = service.getSharedPreferences("shoutdata", Context.MODE_PRIVATE);
        }
        // Overwrites the previous value, so only the last checked version is kept.
        userPrefs.edit().putInt("APP_VERSION_IN_WEB", version).commit();
    }

}
