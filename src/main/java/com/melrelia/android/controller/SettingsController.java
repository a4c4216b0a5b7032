/*
 * A settings menu whose four text rows each open another screen: the user's profile, account
 * settings, dual SIM settings and the how-it-works intro. Each row starts its screen without
 * finishing this one, so Back from that screen returns here. The up arrow in the action bar closes
 * this screen.
 */
package com.melrelia.android.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.R;
import com.melrelia.android.intro.SecondaryIntroScreen;
import com.melrelia.android.utils.UiUtils;

/**
 * Settings hub opened from the home menu. Each row opens one of the settings screens.
 */
public class SettingsController extends SherlockActivity {

	/**
	 * Set by initialization from the inflated layout; they stay null until it runs.
	 */
	TextView myProfile, accountSettings, dualSim, howItWorks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.actionBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Settings");

		setContentView(R.layout.controller_settings);
		// Has to follow setContentView, because the rows are looked up in the inflated layout, and
		// has to come before the listeners are attached to them.
		initialization();

		myProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsController.this, MyProfileController.class));
			}
		});

		accountSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsController.this, AccountSettingsController.class));
			}
		});

		dualSim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsController.this, DualSimSettings.class));
			}
		});

		howItWorks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsController.this, SecondaryIntroScreen.class));
			}
		});
	}

	private void initialization() {
		myProfile = (TextView) findViewById(R.id.myProfile);
		accountSettings = (TextView) findViewById(R.id.accountSettings);
		dualSim = (TextView) findViewById(R.id.dualSim);
		howItWorks = (TextView) findViewById(R.id.howItWorks);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes this activity and returns to whatever started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
