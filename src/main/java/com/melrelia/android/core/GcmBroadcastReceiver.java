package com.melrelia.android.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Takes the GCM RECEIVE broadcast and hands it to GcmIntentService, keeping the device awake until
 * the service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	private String TAG = "TAG";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "push received");
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
