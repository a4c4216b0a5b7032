/*
 * Started service that runs the outgoing-call check for one number each time it is started. Each
 * start builds a new `CallCheckServiceFunctionality` and calls `startCall` only when `UserData`
 * reports that the user data is filled. The number comes from the intent's "NUMBER" extra. When
 * the system recreates the service with a null intent, the number comes from the `DataHolder`
 * singleton instead. `START_STICKY` asks the system to recreate the service after it is killed.
 * The helper calls `stopSelf` on this service from its callbacks.
 */
package com.melrelia.android.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melrelia.android.user.UserData;
import com.melrelia.android.wrapper.DataHolder;

public class CallCheckService extends Service {
    CallCheckServiceFunctionality callCheckService;
    private String TAG = "TAG";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                callCheckService = new CallCheckServiceFunctionality(this, getApplicationContext());
                UserData userData = new UserData(this);
                if (userData.isUserDataFilled()) {
                    callCheckService.startCall(intent.getStringExtra("NUMBER"));
                } else {
                    Log.d(TAG, "user data not yet filled");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // service restarted without an intent: fall back to the last stored number
            DataHolder dataHolder = DataHolder.getInstance();
            Log.w(TAG, "null intent passed " + dataHolder.getDestinationNumber());
            try {
                callCheckService = new CallCheckServiceFunctionality(this, getApplicationContext());
                UserData userData = new UserData(this);
                if (userData.isUserDataFilled()) {
                    callCheckService.startCall(dataHolder.getDestinationNumber());
                } else {
                    Log.d(TAG, "user data not yet filled");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return START_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
