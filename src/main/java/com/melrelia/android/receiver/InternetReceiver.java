/*
 * Reacts to a broadcast by checking network access. When the network is up, it forwards the same
 * intent to the HandleMultiplePackets service while holding a wake lock; when it is down, it only
 * logs.
 */
package com.melrelia.android.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.melrelia.android.core.HandleMultiplePackets;
import com.melrelia.android.utils.NetworkUtils;

public class InternetReceiver extends WakefulBroadcastReceiver {

	private String TAG = "TAG";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "connectivity changed");
		if (NetworkUtils.isNetworkAvailable(context)) {
			// The received intent is reused with a new component, so its action and extras travel
			// on to the service.
			ComponentName comp = new ComponentName(context.getPackageName(),
					HandleMultiplePackets.class.getName());

			// Start the service, keeping the device awake while it is launching.
			startWakefulService(context, (intent.setComponent(comp)));
		} else {
			Log.i(TAG, "internet still not available");
		}
	}
}
