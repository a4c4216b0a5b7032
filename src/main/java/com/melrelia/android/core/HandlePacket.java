package com.melrelia.android.core;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;

import com.melrelia.android.AppController;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.ShoutTimeUtils;

/**
 * Sends a missed-call alert for the newest call in the log once an outgoing call was cut. It is
 * started by PacketIntentService and by ConfirmationDialog's positive button. The packet is built,
 * stored and pushed by CallCheckServiceFunctionality, only for a call counted as unanswered.
 */
public class HandlePacket extends Service {
	private String TAG = "TAG";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// One-shot gate as in UpdateIncommingPackets: only a start flagged by the caller is handled.
		if (AppController.getInstance().startHandlingPacket) {
			AppController.getInstance().startHandlingPacket = false;
			if (new UserData(this).isUserDataFilled()) {
				handleLastCall();
			} else {
				Log.d(TAG, "user data not filled");
				stopSelf();
			}
		} else {
			Log.d(TAG, "packet handling blocked");
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void handleLastCall() {
		try {
			String number = null, name = null;
			long date = 0, duration = 0;
			// The newest entry only, and only if it is outgoing, as PacketIntentService and
			// ConfirmationDialog read it.
			Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null,
					CallLog.Calls.DATE + " DESC");
			if (cursor != null) {
				if (cursor.moveToFirst()
						&& cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)) == CallLog.Calls.OUTGOING_TYPE) {
					number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
					name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
					date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
					duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
				}
				cursor.close();
			}
			if (number == null) {
				Log.d(TAG, "newest call is not outgoing");
				stopSelf();
			} else if (duration > 2 && !(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && duration > 5 && duration < 20)) {
				// Only a cut call (2 s or less) or one that secondTimeCheck counts as unanswered is sent.
				Log.d(TAG, "call was answered " + duration);
				stopSelf();
			} else {
				CallCheckServiceFunctionality functionality = new CallCheckServiceFunctionality(this, getApplicationContext());
				if (functionality.checkForMobileNumberFormat(number)) {
					functionality.phoneNumber = number;
					// The call's own start time, in UTC "MM/dd/yyyy hh:mm:ss a"; the unique code is
					// derived from it.
					functionality.timeOfCall = ShoutTimeUtils.convertMilliSecondsToDisplayFormat(date);
					functionality.adapter = new DbAdapter(getApplicationContext(), this);
					// Builds the packet, applies the 15 s duplicate guard, stores it, and pushes it
					// when online; it stops this service when done.
					functionality.sentDataToWeb(0, name);
				} else {
					Log.d(TAG, "issue with mobile number " + number);
					stopSelf();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}
	}
}
