/*
 * Decides what to do two seconds after a call, once the user data is filled in. On API levels
 * above KitKat, the Timer task reads the newest call-log entry: a very short outgoing call opens
 * ConfirmationDialog, and any other case sets AppController.startHandlingPacket and starts
 * HandlePacket. On KitKat and below, HandlePacket always starts. The service stops itself on every
 * path.
 */
package com.melrelia.android.core;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melrelia.android.AppController;
import com.melrelia.android.controller.ConfirmationDialog;
import com.melrelia.android.user.UserData;

public class PacketIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	private String TAG = "TAG";
	UserData userData;

	public PacketIntentService() {
		// The name given to IntentService for its worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		userData = new UserData(PacketIntentService.this);
		if (userData.isUserDataFilled()) {
			final java.util.Timer timer = new java.util.Timer();
			// Only these newer API levels consult the call log before starting the packet service.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

				// The task runs on the Timer's own thread after onHandleIntent has already
				// returned; that thread ends with the task.
				timer.schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						if (!checkIfDurationIsIntentionalCancell()) {

							// code to start service

							AppController.getInstance().startHandlingPacket = true;
							startService(new Intent(
									PacketIntentService.this,
									com.melrelia.android.core.HandlePacket.class));
							PacketIntentService.this.stopSelf();
						} else {

							// code to show dialog
							startActivity(new Intent(PacketIntentService.this,
									ConfirmationDialog.class)
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							PacketIntentService.this.stopSelf();
						}
					}
				}, 2000);
			} else {
				timer.schedule(new java.util.TimerTask() {
					@Override
					public void run() {
						timer.cancel();

						// code to start service

						AppController.getInstance().startHandlingPacket = true;
						startService(new Intent(PacketIntentService.this,
								com.melrelia.android.core.HandlePacket.class));
						PacketIntentService.this.stopSelf();
					}
				}, 2000);

			}
		} else {
			Log.d(TAG, "user data not filled");
			stopSelf();
		}

	}

	/**
	 * Returns true only when the newest call-log entry is an outgoing call lasting 2 seconds or
	 * less on an API level above KitKat. For example, 2 s gives true, and 10 s, 3 s or 25 s give
	 * false. An incoming entry, an empty log or a null cursor also give false.
	 */
	private Boolean checkIfDurationIsIntentionalCancell() {

		Cursor cursor = getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI, null, null, null,
				"date DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()
					&& Integer.parseInt(cursor.getString(cursor
							.getColumnIndex(android.provider.CallLog.Calls.TYPE))) == android.provider.CallLog.Calls.OUTGOING_TYPE) {

				long durationInSecond = cursor.getLong(cursor
						.getColumnIndex(android.provider.CallLog.Calls.DURATION));

				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
					if (durationInSecond < 20 && durationInSecond >= 5) {
						cursor.close();
						return false;
					} else if (durationInSecond <= 2) {
						cursor.close();
						return true;

					}
				}
			}
			// Closes the cursor on every path that did not return early above.
			cursor.close();

		} else {
			Log.w(TAG, "Call Logs Cursor is Empty");
		}

		return false;
	}

}
