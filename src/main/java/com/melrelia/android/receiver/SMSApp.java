/*
 * Scans incoming SMS for the random codes held by the two verification controllers in
 * AppController and tells each controller whose code appears that verification succeeded. All PDUs
 * in one broadcast are joined into a single text before matching, and nothing is parsed while
 * neither controller is waiting.
 */
package com.melrelia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.melrelia.android.AppController;

public class SMSApp extends BroadcastReceiver {
	String address;
	private String TAG = "TAG";

	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "sms received");
		Bundle bundle = intent.getExtras();
        // With neither controller set no verification is pending, so the broadcast is dropped
        // before any PDU is read.
        if ((AppController.getInstance().verifyController == null) && (AppController.getInstance().verifySecondController == null)) {
            return;
        }
        String messages = "";
        if (bundle != null) {
            Log.i(TAG, "bundle " +bundle.describeContents());
            Object[] smsExtra = (Object[]) bundle.get("pdus");
            SmsMessage msgs[] = new SmsMessage[smsExtra.length];
            // Each PDU adds a sender line and a body line, e.g. a body of "code 1234" adds "SMS
            // from <sender> :" then "code 1234", and a code counts as found if it occurs anywhere
            // in this joined text, sender lines included.
            for (int i = 0; i < msgs.length; i++) {

                SmsMessage sms = SmsMessage.createFromPdu((byte[]) smsExtra[i]);
                String body = sms.getMessageBody().toString();
                // After the loop, address holds only the sender of the last PDU.
                address = sms.getOriginatingAddress();

                messages += "SMS from " + address + " :\n";
                messages += body + "\n";
            }

            if (AppController.getInstance().verifyController != null) {
                if (messages.contains(AppController.getInstance().verifyController.randNumber) && AppController.getInstance().verifyController != null) {
                    // An exception from the callback is caught here so the second controller is
                    // still checked afterwards.
                    try {
                        AppController.getInstance().verifyController.smsVerificationSuccessfull();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (AppController.getInstance().verifySecondController != null) {
                if (messages.contains(AppController.getInstance().verifySecondController.randNumber) && AppController.getInstance().verifySecondController != null) {
                    try {
                        AppController.getInstance().verifySecondController.smsVerificationSuccessfull();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }
	}
}
