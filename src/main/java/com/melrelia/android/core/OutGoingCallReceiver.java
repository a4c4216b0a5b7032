/*
 * Passes the number of each outgoing call to CallCheckService, and watches incoming calls during
 * verification. Each broadcast that has extras reads the dialed number from the result data,
 * stores it in DataHolder and starts CallCheckService with it under "NUMBER". It then swaps the
 * shared static call-state listener for a new one. That listener only acts on ringing: it resets
 * AppController's callCount and, while a verification controller is present, hands matching
 * incoming numbers to it.
 */
package com.melrelia.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melrelia.android.AppController;
import com.melrelia.android.wrapper.DataHolder;

public class OutGoingCallReceiver extends BroadcastReceiver {

	Boolean callStarted;
	Boolean isIncomming;
	Intent intent;
	Context masterContext;
	int time;
	private String TAG = "TAG";
	Thread runner = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getExtras() == null) {
			return;
		}
		this.callStarted = false;
		this.isIncomming = false;

		try {
			// The result data is taken as the dialed number; null, the literal text "null" and the
			// empty string are skipped, so the service only starts with a real value.
			if (getResultData() != null && !getResultData().equals("null")
					&& !getResultData().equals("")) {
				String phoneNumber = getResultData();

				DataHolder dataHolder = DataHolder.getInstance();
				Log.d(TAG, "calling service with number " + phoneNumber);
				dataHolder.setDestinationNumber(phoneNumber);
				Intent serviceIntent = new Intent(context, CallCheckService.class)
						.putExtra("NUMBER", phoneNumber);
				context.startService(serviceIntent);

			}
		} catch (Exception e) {
			// Failures here are only printed, so the listener below is still registered.
			e.printStackTrace();
		}


		
		// The previous broadcast's listener is removed, so one listener watches the calls.
		if (callStateListener != null)
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
					.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		callStateListener = new CallStateListener(context,
				intent);
		tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private TelephonyManager tm;
	/**
	 * Static so that a later onReceive, even on another receiver object, can find this listener
	 * and unregister it.
	 */
	private static CallStateListener callStateListener;

	private class CallStateListener extends PhoneStateListener {
		Context context;
		Intent intent;

		public CallStateListener(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
			// Also writes the outer receiver's masterContext field.
			masterContext = context;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;

			case TelephonyManager.CALL_STATE_RINGING:

				Log.d(TAG, "incoming call");
				if (AppController.getInstance().verifyController != null
						|| AppController.getInstance().verifySecondController != null) {
					// Only incoming numbers containing "345" reach the verification controllers;
					// other numbers are ignored here.
					if (incomingNumber.contains("345")) {
						if (AppController.getInstance().verifyController != null) {
							// receivedNumber is set before each status check, so each controller
							// can read the ringing number from AppController.
							AppController.getInstance().receivedNumber = incomingNumber;
							try {
								AppController.getInstance().verifyController
										.checkForVoipVerificationStatus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (AppController.getInstance().verifySecondController != null) {
							AppController.getInstance().receivedNumber = incomingNumber;
							try {
								AppController.getInstance().verifySecondController
										.checkForVoipVerificationStatus();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Log.d(TAG, "not in next verification screen also :(");
						}
					}
				} else {
					Log.d(TAG, "not in verification mode");
				}
				// These two steps run on every ringing event, whether or not verification mode is
				// active.
				isIncomming = true;

				AppController.getInstance().callCount = 0;

				break;

			case TelephonyManager.CALL_STATE_IDLE:

				break;
			}
		}
	}

}
