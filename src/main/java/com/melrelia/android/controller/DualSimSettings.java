/*
 * Lets the user choose which verified SIM number is stored in UserData as the source number, or
 * pick a third row that clears it. onCreate binds the views through initialization. It then fills
 * the row texts and attaches click handlers according to how many SIMs are verified. Each handler
 * writes its choice to UserData and calls updateUi, which redraws the three check boxes from the
 * stored source number.
 */
package com.melrelia.android.controller;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.melrelia.android.R;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.UiUtils;

public class DualSimSettings extends SherlockActivity {
	private String TAG="TAG";
	ImageView selectorOne , selectorTwo , selectorThree;
	RelativeLayout selectorOneLayout , selectorTwoLayout , selectorThreeLayout;
	TextView selecterOneText , selecterTwoText , selecterThreeText;
	UserData userData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.actionBarColor(DualSimSettings.this);
		
		setContentView(R.layout.dual_sim_settings);
		// initialization must run first because it creates userData and binds every view that the
		// following steps read.
		initialization();
		
		
		Log.i(TAG, "number of sims verified "+userData.getNumberOfSimsVerified());
		
		// Rows one and three get click handlers only when at least one SIM is verified, so with
		// none verified no row reacts to taps. For example, one verified SIM enables rows one and
		// three, while row two shows "Number not verified".
		if(userData.getNumberOfSimsVerified() >= 1){
			
		selecterOneText.setText(userData.getPrimaryNumber());
		selectorOneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "clicked on one");
				userData.setSourceNumber(userData.getPrimaryNumber());
				updateUi();
			}
		});
		
		}else{
			selecterOneText.setText("Number not verified");
		}
		
		
		// Row two needs exactly two verified SIMs; a count of 0 or 1 leaves it without a handler.
		if(userData.getNumberOfSimsVerified() == 2){
			
			selecterTwoText.setText(userData.getSecondaryNumber());
			selectorTwoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(TAG, "clicked on two");
					userData.setSourceNumber(userData.getSecondaryNumber());
					updateUi();
				}
			});
			}else{
				selecterTwoText.setText("Number not verified");
			}
		
		
		if(userData.getNumberOfSimsVerified() >= 1){
		
		selectorThreeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "clicked on three");
				// Row three stores an empty source number in place of either SIM number.
				userData.setSourceNumber("");
				updateUi();
			}
		});
		
		}
		// Draws the initial check state from the source number saved earlier, so the screen shows
		// the previous choice when it opens.
		updateUi();
	
	}

	private void initialization() {
		userData = new UserData(DualSimSettings.this);
		selectorOneLayout = (RelativeLayout) findViewById(R.id.selectorOneLayout);
		selectorTwoLayout = (RelativeLayout) findViewById(R.id.selectorTwoLayout);
		selectorThreeLayout = (RelativeLayout) findViewById(R.id.selectorThreeLayout);
		
		selectorOne = (ImageView) findViewById(R.id.selectorOne);
		selectorTwo = (ImageView) findViewById(R.id.selectorTwo);
		selectorThree = (ImageView) findViewById(R.id.selectorThree);
		
		selecterOneText = (TextView) findViewById(R.id.selecterOneText);
		selecterTwoText = (TextView) findViewById(R.id.selecterTwoText);
		selecterThreeText = (TextView) findViewById(R.id.selecterThreeText);
		
		// All three boxes start unchecked; the updateUi call at the end of onCreate then checks
		// one of them.
		selectorOne.setImageDrawable(getResources().getDrawable(R.drawable.uncheckedbox));
		selectorTwo.setImageDrawable(getResources().getDrawable(R.drawable.uncheckedbox));
		selectorThree.setImageDrawable(getResources().getDrawable(R.drawable.uncheckedbox));
	}
	
	
	

	/**
	 * Exactly one box ends up checked. The primary match is tested first, so if the primary and
	 * secondary numbers are equal, box one wins. A source number matching neither number, such as
	 * the cleared value from row three, checks box three.
	 */
	private void updateUi() {
		Log.i(TAG, "source number "+userData.getSourceNumber());
		Log.i(TAG, "primary number "+userData.getPrimaryNumber());
		Log.i(TAG, "secondary number "+userData.getSecondaryNumber());
		if(userData.getSourceNumber().equals(userData.getPrimaryNumber())){
			Log.i(TAG, "updating one");
			selectorOne.setImageDrawable(getResources().getDrawable(R.drawable.checkedbox));
			selectorTwo.setImageDrawable(getResources().getDrawable(R.drawable.uncheckedbox));
			selectorThree.setImageDrawable(getResources().getDrawable(R.drawable.uncheckedbox));
		}else if(userData.getSourceNumber().equals(userData.getSecondaryNumber())){
			Log.i(TAG, "updating two");
			selectorOne.setImageDrawable(getResources().getDrawable(R.drawable.uncheckedbox));
			selectorTwo.setImageDrawable(getResources().getDrawable(R.drawable.checkedbox));
			selectorThree.setImageDrawable(getResources().getDrawable(R.drawable.uncheckedbox));
		}else{
			Log.i(TAG, "updating three");
			selectorOne.setImageDrawable(getResources().getDrawable(R.drawable.uncheckedbox));
			selectorTwo.setImageDrawable(getResources().getDrawable(R.drawable.uncheckedbox));
			selectorThree.setImageDrawable(getResources().getDrawable(R.drawable.checkedbox));
		}
	}
}
