/*
 * Shows a timed prompt asking whether to send a missed-call alert, unless the user's settings turn
 * the prompt off. Two seconds after the screen opens, it reads the latest outgoing call from the
 * system call log and puts the contact's name and number into the message. A background thread
 * counts down from six seconds and closes the screen when the count ends. Either button stops that
 * thread by nulling runner and opens the dialer. The positive button also sets the AppController
 * flag and starts the HandlePacket service.
 */
package com.melrelia.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.core.HandlePacket;
import com.melrelia.android.utils.ShoutSettings;

public class ConfirmationDialog extends Activity {

	private String TAG = "TAG";
	TextView customAlertDialogMessage, customAlertDialogTimer;
	Button customAlertDialogNegativeButton, customAlertDialogPositiveButton;
	/**
	 * This is the countdown, in seconds. The timer thread shows 6, 5, down to 1, one second apart,
	 * and then finishes when time reaches 0.
	 */
	int time = 6;
	String localName = "", localNumber = "";
	Thread runner;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_confirmation_dialog);
		
		ShoutSettings mSettings = new ShoutSettings(this);
		if(!mSettings.shouldIShowAlertBox()){
			finish();
		}
		else{
			initiation();
			customAlertDialogMessage.setText("Do you want to send a Miss call alert via buzzify");
			/**
			 * This handler is added for time lag to get the Name and Number of the target user 
			 */
			new Handler().postDelayed(new Runnable() {
			 
			      public void run() {
			    	  /**
			    	   * Fetching name of the target user
			    	   */
				 		fetchLocalName();
						// With both values, the message reads "name (number)". With only one, that
						// one is used, and with neither, the generic text stays.
						if(localName.equals("")){
							if(localNumber.equals("")){
								customAlertDialogMessage.setText("Do you want to send a Miss call alert via buzzify");
							}
							else{
								customAlertDialogMessage.setText("Do you want to send a Miss call alert to " + localNumber +" via buzzify");
							}
						}
						else{
							if(localNumber.equals("")){
								customAlertDialogMessage.setText("Do you want to send a Miss call alert to " + localName +" via buzzify");
							}
							else{
								customAlertDialogMessage.setText("Do you want to send a Miss call alert to " +localName + " ("+ localNumber +") via buzzify" );
							}
						}
			      }
			 }, 2000);
			customAlertDialogNegativeButton.setOnClickListener(negativeClick);
			customAlertDialogPositiveButton.setOnClickListener(positiveClick);
			timeForDialogDismissal();
		}
	}
	
	View.OnClickListener positiveClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			customAlertDialogPositiveButton.setTextColor(getResources().getColor(R.color.actionbar_background));
			try {
				runner = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The flag is set before the HandlePacket service starts. The dialer intent carries no
			// number, so the dialer opens empty.
			AppController.getInstance().startHandlingPacket = true;
			startService(new Intent(ConfirmationDialog.this,HandlePacket.class));
			Intent dial = new Intent(Intent.ACTION_DIAL);
			startActivity(dial);
			finish();
		}
	};
	
	View.OnClickListener negativeClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			customAlertDialogNegativeButton.setTextColor(getResources().getColor(R.color.actionbar_background));
			try {
				runner = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent dial = new Intent(Intent.ACTION_DIAL);
			startActivity(dial);
			finish();
		}
	};
	
	/**
	 * Counts down the remaining seconds and closes the dialog when the time runs out
	 */
	private void timeForDialogDismissal() {

		
		runner = new Thread() {
			public void run() {
				// The loop checks the runner field itself, so when a button click sets it to null,
				// the loop stops after its current one-second sleep.
				while (runner != null) {
					try {
						if (time > 0) {
							final int secs = time;
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									customAlertDialogTimer.setText(secs+" secs");
								}
							});
							// The display is posted to the UI thread with a copy of the current
							// count, taken before the decrement. Without that copy, the label
							// could show an already decremented value.
							time--;
							Thread.sleep(1000);
						} else {
							finish();
							runner = null;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		try {
			if(runner!=null){
				runner.start();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * initialization
	 */
	private void initiation() {
		customAlertDialogNegativeButton = (Button) findViewById(R.id.customAlertDialogNegativeButton);
		customAlertDialogPositiveButton = (Button) findViewById(R.id.customAlertDialogPositiveButton);
		customAlertDialogMessage = (TextView) findViewById(R.id.customAlertDialogMessage);
		customAlertDialogTimer = (TextView) findViewById(R.id.customAlertDialogTimer);
	}
	
	private void fetchLocalName() {
		// Call-log rows are sorted newest first, so moveToFirst gives the most recent call. Its
		// name and number are used only when that call was outgoing. Otherwise the fields keep
		// their earlier values, which start out as empty strings.
		Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				null, null, null,
				android.provider.CallLog.Calls.DATE + " DESC");
		if (c != null) {
			if (c.moveToFirst()) {
				if (Integer
						.parseInt(c.getString(c
								.getColumnIndex(android.provider.CallLog.Calls.TYPE))) == CallLog.Calls.OUTGOING_TYPE) {
					try {
						localNumber = c.getString(c
								.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
						localName = c.getString(c
								.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Null columns become empty strings so that the equals checks in the delayed
					// runnable do not throw.
					if (localName == null)
						localName = "";
					if (localNumber == null)
						localNumber = "";
				}

			}
			c.close();
		} else {
			Log.w(TAG, "Call Logs Cursor is Empty");
			localName = "";
			localNumber = "";
		}

	}


}
