/*
 * Serves as the launch screen: it routes the user by stored account state and registers the device
 * for push messages. onCreate first runs GCM setup, then checks UserData in this order: logged in,
 * number verified, profile filled. Each missing step starts its own screen and finishes this one.
 * A fully set-up user goes through getVersion, which reports the installed version to the server
 * when needed and, from the saved store version and priority, either opens the home screen or
 * shows an update dialog. A user who is not logged in and has already seen the intro stays on this
 * screen.
 */
package com.melrelia.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.melrelia.android.apis.SendAppVersion;
import com.melrelia.android.controller.HomeScreenController;
import com.melrelia.android.controller.UserNamePicController;
import com.melrelia.android.controller.VerifyController;
import com.melrelia.android.dialog.CustomAlertDialog;
import com.melrelia.android.intro.GetStartedScreen;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.AndroidUtils;
import com.melrelia.android.utils.Cts;
import com.melrelia.android.utils.GcmCode;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.ShoutSettings;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class MainActivity extends SherlockActivity {

	private String TAG = "TAG";
	UserData userData;	
	GoogleCloudMessaging gcm;
	GcmCode gcmCode;
	String regid;
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		userData = new UserData(this);

		// This runs before routing, so registration starts even when this activity is about to
		// hand off to another screen.
		setUpGcm();

		// logged in
		if (userData.isUserLoggedIn()) {
			// number verification done
			if (userData.isNumberVerified()) {
				// user has filled data
				if (userData.isUserDataFilled()) {
					Log.d(TAG, "user token present");
					
					getVersion();
					
				} else {
					// data not filled
					startActivity(new Intent(this, UserNamePicController.class));
					finish();
				}
			} else {
				// number not verified
				AppController.getInstance().isPrimary = true;
				startActivity(new Intent(this, VerifyController.class));
				finish();
			}
		} else {
			// not logged in
			if (!AndroidUtils.isIntroScreenShown(this)) {
				startActivity(new Intent(this, GetStartedScreen.class));
				finish();
			}
		}
	}

	private void getVersion() {
		ShoutSettings shoutSettings = new ShoutSettings(this);

		// if applied version is not synchronized with the version in server
		if (shoutSettings.getUpdatedVersionInWeb() < Cts.VERSION_CODE) {
			// sending the latest version to the web
			SendAppVersion appVersion = new SendAppVersion(this,
					getApplicationContext());
			appVersion.execute();
		}

		// Any exception while reading the store settings leads to the home screen, so a failing
		// read still lets the user in.
		try {
			// is the updated version code is greater than the current code
			if (shoutSettings.getNewAppVersionInPlayStore() > Cts.VERSION_CODE) {
				// priority is optional
				if (shoutSettings.getNewAppPriorityInPlayStore() == 0) {
					startActivity(new Intent(this, HomeScreenController.class));
					finish();
				}
				// priority is medium
				else if (shoutSettings.getNewAppPriorityInPlayStore() == 1) {
					updateDialog(false);
				}
				// priority is high,user need to update the app
				else {
					updateDialog(true);
				}

			} else {
				startActivity(new Intent(this, HomeScreenController.class));
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			startActivity(new Intent(this, HomeScreenController.class));
			finish();
		}
	}

	/**
	 * Both buttons finish this activity. The positive button opens this package's store listing;
	 * the negative button continues to the home screen. With compulsaryUpdate, only the store
	 * button exists and the dialog can't be cancelled, so the home screen is unreachable from
	 * here.
	 */
	private void updateDialog(Boolean compulsaryUpdate) {
		CustomAlertDialog alertDialog = new CustomAlertDialog(this,
				getApplicationContext()) {

			@Override
			public void onPositiveButtonClick(View v) {
				final String appPackageName = getPackageName();
				try {
					// The market scheme opens the store app. If no activity handles that scheme,
					// the ActivityNotFoundException branch opens the same listing in a browser
					// instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ appPackageName)));
				}
				MainActivity.this.finish();
			}

			@Override
			public void onNegativeButtonClick(View v) {
				startActivity(new Intent(MainActivity.this,
						HomeScreenController.class));
				MainActivity.this.finish();
			}
		};
		if (compulsaryUpdate) {
			// positive button only
			alertDialog.setPositiveButtonOnly();
			alertDialog.setTitle("");
			alertDialog.setMessage("You need to update the app to continue using it!");
			alertDialog.setPositiveButton("Ok");
			alertDialog.setDialogCancellable(false);
		} else {
			// positive and negative button
			alertDialog.setDoubleButton();
			alertDialog.setTitle("");
			alertDialog.setMessage("You need to update the app to continue using it!");
			alertDialog.setPositiveButton("Ok");
			alertDialog.setNegativeButton("Cancel");
			alertDialog.setDialogCancellable(false);
		}
		alertDialog.dismissOnButtonClick(true);
		alertDialog.showDialog();

	}

	/**
	 * A new GCM id is requested only when GcmCode has none stored; an existing id is reused as is.
	 * Registration needs the network, so with none available a toast is shown and the activity is
	 * finished.
	 */
	public void setUpGcm() {
		gcmCode = new GcmCode(this);
		if (gcmCode.checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = gcmCode.getRegistrationId(getApplicationContext());

			if (regid.equals("")) {
				Log.d(TAG, "no registration id found");
				if (NetworkUtils.isNetworkAvailable(this)) {
					// process registration
					new DoRegistration().execute();
				} else {
					Toast.makeText(getApplicationContext(),
							"Network connection not available",
							Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				// registration id found
				Log.d(TAG, "gcm already set");
			}
		} else {
			Log.d(TAG, "notification not supported");
		}
	}

	/**
	 * Registers with GCM off the main thread, because register blocks on network I/O. The id is
	 * saved back on the main thread in onPostExecute. regSuccess is set to true at the start of
	 * each run and only an IOException clears it, so the id is stored only when register returned
	 * without throwing.
	 */
	class DoRegistration extends AsyncTask<Void, Void, String> {

		private Boolean regSuccess;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			regSuccess = true;
		}

		@Override
		protected String doInBackground(Void... params) {
			String msg = "";
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging
							.getInstance(getApplicationContext());
				}
				// The sender id comes from resources. The returned id overwrites the activity's
				// regid field, which onPostExecute then persists through GcmCode.
				regid = gcm.register(getResources().getString(R.string.sender_id));
			} catch (IOException ex) {
				regSuccess = false;
				ex.printStackTrace();
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (regSuccess) {
				gcmCode.backUpRegistrationId(getApplicationContext(), regid);
				Log.d(TAG,
						"gcm device id "
								+ gcmCode.getBackUpRegistrationId(getApplicationContext()));
				Log.d(TAG, "notification id obtained");
			} else {
				// failed
				Log.d(TAG, "notification id not obtained");
			}

		}
	}

}
