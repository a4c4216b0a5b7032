/*
 * Runs the account settings screen. It holds three toggles backed by ShoutSettings, links to the
 * blocked-contacts and connected-numbers screens, and an account deletion flow. onCreate inflates
 * the layout, then looks up views and settings, then wires either Switch or CheckBox toggles
 * depending on the platform version. Deletion asks for confirmation in a dialog, checks the
 * network, and runs a DeleteAccount task. On success, that task records an analytics event, marks
 * the user logged out with data not filled, and restarts MainActivity in a fresh task.
 */
package com.melrelia.android.controller;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.MainActivity;
import com.melrelia.android.R;
import com.melrelia.android.apis.DeleteAccount;
import com.melrelia.android.dialog.CustomAlertDialog;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.ShoutSettings;
import com.melrelia.android.utils.UiUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingsController extends SherlockActivity {

	ShoutSettings shoutSettings;
	TextView blockAccounts, changeNumber, delete;
	private String TAG = "TAG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.actionBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Account Settings");

		setContentView(R.layout.controller_account_settings);
		// This must follow setContentView, because findViewById only finds views in the inflated
		// layout. It must also precede the toggle setup, which reads shoutSettings.
		initialization();

		// Before API 14 the same view ids are cast to CheckBox, so the layout inflated on each
		// platform level must hold views of the matching type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			setUpSwitches();
		else
			setUpCheckBoxes();

		blockAccounts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				startActivity(new Intent(AccountSettingsController.this,
						BlockedContacts.class));
			}
		});

		changeNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {
				startActivity(new Intent(AccountSettingsController.this,
						ViewConnectedNumbers.class));
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is an anonymous subclass, so only the positive button triggers deletion.
				// Cancel just closes the dialog, because dismissOnButtonClick is set below.
				CustomAlertDialog alertDialog = new CustomAlertDialog(AccountSettingsController.this,
						getApplicationContext()) {

					@Override
					public void onPositiveButtonClick(View v, Dialog d) {
						super.onPositiveButtonClick(v, d);
						// Dismissal is wrapped so that an exception here, such as the window
						// already being gone, still lets deleteAccount run.
						try {
							d.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						deleteAccount();
					}
				};
				alertDialog.setDoubleButton();
				alertDialog.setTitle("");
				alertDialog.setMessage("Delete Account?");
				alertDialog.setPositiveButton("Delete");
				alertDialog.setNegativeButton("Cancel");
				alertDialog.dismissOnButtonClick(true);
				alertDialog.setDialogCancellable(true);
				alertDialog.showDialog();
			}
		});
	}

	/**
	 * This runs only after the user confirms. The override below handles the server reply on the
	 * main thread.
	 */
	private void deleteAccount() {

		DeleteAccount deleteAccount = new DeleteAccount(this,
				getApplicationContext()) {

			@Override
			public void onDataObtained(String response) {
				// The analytics client is looked up with the token from resources. The deletion is
				// then sent as an "Incoming Packet" event tagged with the user id.
				MixpanelAPI mixpanel = MixpanelAPI.getInstance(getApplicationContext(),
						getApplicationContext().getResources().getString(R.string.mix_panel_token));
				JSONObject props = new JSONObject();
				try {
					props.put("accountDeleted", "true");
					// The user id is read before the local state is changed to logged out a few
					// lines below.
					props.put("userid", new UserData(AccountSettingsController.this).getUserId());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mixpanel.track("Incoming Packet", props); 
				
				Log.d(TAG,"response after deletion \n"+response);
				Toast.makeText(getApplicationContext(),
						"Account deleted", Toast.LENGTH_LONG).show();
				// Each call creates a fresh UserData over this activity to update the stored login
				// and profile flags.
				new UserData(AccountSettingsController.this).setUserIsLoggedOut();
				new UserData(AccountSettingsController.this).setUserDataNotFilled();
				// CLEAR_TASK together with NEW_TASK removes the existing back stack, so Back
				// cannot return to this settings screen after deletion.
				startActivity(new Intent(AccountSettingsController.this,
						MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK));
			}

			@Override
			public void onErrorObtained(int errorCode, String response) {
				Toast.makeText(getApplicationContext(),
						"Could not delete the account", Toast.LENGTH_LONG).show();
			}
		};
		// Without a connection the task is not started, and only a toast is shown.
		if (NetworkUtils.isNetworkAvailable(this))			
			deleteAccount.execute();
		else
			Toast.makeText(getApplicationContext(),
					"Network connection required", Toast.LENGTH_LONG).show();

	}

	private void initialization() {
		blockAccounts = (TextView) findViewById(R.id.blockAccounts);
		changeNumber = (TextView) findViewById(R.id.changeNumber);
		delete = (TextView) findViewById(R.id.delete);
		shoutSettings = new ShoutSettings(this);
	}

	/**
	 * This is the pre-API-14 version of setUpSwitches, with the same logic on CheckBox views.
	 */
	private void setUpCheckBoxes() {
		CheckBox pushSwitch = (CheckBox) this.findViewById(R.id.pushSwitch);
		CheckBox muteSwitch = (CheckBox) this.findViewById(R.id.muteSwitch);
		CheckBox alertSwitch = (CheckBox) this.findViewById(R.id.alertSwitch);
		// Each toggle is set from the stored value before its listener is attached, so the initial
		// setChecked calls do not write back to ShoutSettings.
		muteSwitch.setChecked(shoutSettings.getMuteStatus());
		pushSwitch.setChecked(shoutSettings.getPushStatus());
		// a checked alert switch means the alert box is hidden
		alertSwitch.setChecked(!shoutSettings.shouldIShowAlertBox());
		muteSwitch
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				shoutSettings.setMuteStatus(isChecked);

			}
		});

		pushSwitch
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				shoutSettings.setPushStatus(isChecked);

			}
		});

		alertSwitch
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unlike mute and push, which store isChecked directly, this stores the negation.
				shoutSettings.setAlertBoxStatus(!isChecked);

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar Up button simply closes this screen rather than navigating to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The annotation allows Switch calls here; onCreate calls this only on API 14 and above.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setUpSwitches() {
		Switch pushSwitch = (Switch) this.findViewById(R.id.pushSwitch);
		Switch muteSwitch = (Switch) this.findViewById(R.id.muteSwitch);
		Switch alertSwitch = (Switch) this.findViewById(R.id.alertSwitch);
		muteSwitch.setChecked(shoutSettings.getMuteStatus());
		pushSwitch.setChecked(shoutSettings.getPushStatus());
		// a checked alert switch means the alert box is hidden
		alertSwitch.setChecked(!shoutSettings.shouldIShowAlertBox());
		muteSwitch
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				shoutSettings.setMuteStatus(isChecked);

			}
		});

		pushSwitch
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				shoutSettings.setPushStatus(isChecked);

			}
		});

		alertSwitch
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				shoutSettings.setAlertBoxStatus(!isChecked);

			}
		});
	}
}
