/*
 * Shows the start screen. Tapping its button marks the phone number as not verified in UserData
 * and opens LandingIntroScreen.
 */
package com.melrelia.android.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melrelia.android.R;
import com.melrelia.android.user.UserData;

public class GetStartedScreen extends Activity {

	Button getStarted;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_getstarted);
		initiate();
		
		// initiate must run before this line, or getStarted would still be null.
		getStarted.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new UserData(GetStartedScreen.this).setNumberNotVerified();
				startActivity(new Intent(GetStartedScreen.this,
						LandingIntroScreen.class));
			}
		}); 
	}

	private void initiate() {
		getStarted = (Button) findViewById(R.id.getStarted);
	}
	 
}
