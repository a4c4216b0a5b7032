package com.melrelia.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.wrapper.DataHolder;

/**
 * Target of the notification taps (no UI). The "ID" extra is the contact's local id: it opens
 * that contact's call log, or the home screen when the id is missing or "-1".
 */
public class NotificationInterface extends Activity {

	private String TAG = "TAG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String id = getIntent().getStringExtra("ID");
		if (id == null || id.equals("") || id.equals("-1")) {
			startActivity(new Intent(this, HomeScreenController.class));
		} else {
			// CallLogController reads its contact from DataHolder and its header from PacketWrapper,
			// neither of which is set after a cold start.
			DbAdapter adapter = new DbAdapter(getApplicationContext(), this);
			adapter.open();
			adapter.fetchUsers();
			adapter.close();
			DataHolder.getInstance().setUserId(id);
			startActivity(new Intent(this, CallLogController.class));
		}
		finish();
	}
}
