/*
 * Shows the call and message log with one contact and lets the user dial that contact, refresh
 * delivery status or open the contact's profile. onCreate reads the contact id from the DataHolder
 * singleton, loads that contact's packets from DbAdapter, marks them read and binds the log to the
 * list. The refresh menu item runs getDeliveryList, which marks delivered packets from a server
 * reply and then calls updateList to reload the list from the database. The finishIt flag ties
 * onStop to the profile click: the screen closes whenever it stops, unless the profile screen was
 * opened from the action bar.
 */
package com.melrelia.android.controller;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.R;
import com.melrelia.android.adapter.CallLogAdapter;
import com.melrelia.android.apis.DeliveredUserList;
import com.melrelia.android.apis.UpdateApi;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.models.Packet;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.RoundedTransformation;
import com.melrelia.android.utils.ShoutTimeUtils;
import com.melrelia.android.utils.UiUtils;
import com.melrelia.android.wrapper.CallLogWrapper;
import com.melrelia.android.wrapper.DataHolder;
import com.melrelia.android.wrapper.PacketWrapper;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class CallLogController extends SherlockActivity{

	
	private String TAG = "TAG";
	DataHolder dataHolder;
	RelativeLayout CallButton;
	PacketWrapper packetWrapper;
	CallLogWrapper callLogWrapper;
	Packet packet;
	String userId;
	ListView logList;
	public CallLogAdapter callLogAdapter;
	DbAdapter adapter;
	Dialog dialog;
	TextView noRecords;

	/**
	 * True by default; when true, onStop finishes this activity. Only the action-bar profile click
	 * sets it to false, and onResume sets it back to true.
	 */
	Boolean finishIt;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishIt = true;
		UiUtils.actionBarColor(this);
		setContentView(R.layout.controller_call_log);
		initialization();
		try {
			NotificationManager mNotificationManager =
			        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels all the buzzify notifications
			mNotificationManager.cancelAll();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// The database is opened only for these calls and then closed. The list below reads its
		// entries from the CallLogWrapper singleton, so fetchPacketsForUser has to run before that
		// wrapper is read.
		adapter.open();
		adapter.fetchPacketsForUser(userId);
		try {
			adapter.markAllPacketsForUserAsRead(userId);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		adapter.close();
		
		CallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Dials the other number of the last log entry if the log has entries, or else the
				// number on the contact's packet. An empty number gives a toast and no dial. Any
				// exception, for example when packet is null, gives the same toast.
				if(callLogWrapper.getCount()>0){
					if(callLogWrapper.getItemAt(callLogWrapper.getCount()-1).getOtherNumber().equals("")){
						
						Toast.makeText(getApplicationContext(), "This facility is not available for this contact", Toast.LENGTH_LONG).show();
					}
					else{
						makeCallToNumber(callLogWrapper.getItemAt(callLogWrapper.getCount()-1).getOtherNumber());
					}
					
				}
				else{
					try {
						if(packet.getOtherUserNumber().equals("")){
							
							Toast.makeText(getApplicationContext(), "This facility is not available for this contact", Toast.LENGTH_LONG).show();
						}
						else{
							makeCallToNumber(packet.getOtherUserNumber());
						}
						 
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "This facility is not available for this contact", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
		});
		
		if(callLogWrapper.getCount()>0){
			noRecords.setVisibility(View.GONE);
			callLogAdapter.setData(callLogWrapper);
			logList.setAdapter(callLogAdapter);
			// The newest entry is the last one, so a longer log is scrolled to it. For example,
			// with 5 entries setSelection(4) is called. With 3 or fewer entries the list is left
			// at the top.
			if(callLogWrapper.getCount()>3)
				logList.setSelection(callLogWrapper.getCount()-1);
			customActionBar();
		}
		else{
			noRecords.setVisibility(View.VISIBLE);
			callLogAdapter.setData(callLogWrapper);
			logList.setAdapter(callLogAdapter);
			customActionBar();
		}
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		if(finishIt){
			finish();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		finishIt = true;
	}
	/**
	 * Opens the dialer with the given number (to)
	 * @param to phone number to dial
	 */
	private void makeCallToNumber(String to){
		/**
		 * this will open a pre dialer with the number for the user to press the confirmation
		 * button to make a call
		 */
		Intent dial = new Intent(Intent.ACTION_DIAL);
		dial.setData(Uri.parse("tel:"+to));
		startActivity(dial);
		finish();
	}
	
	/**
	 * Initialization of the Views
	 */
	private void initialization() {
		packetWrapper = PacketWrapper.getInstance();
		noRecords = (TextView)findViewById(R.id.noRecords);
		noRecords.setVisibility(View.GONE);
		callLogWrapper = CallLogWrapper.getInstance();
		dataHolder = DataHolder.getInstance();
		userId = dataHolder.getUserId();
		packet = packetWrapper.getItemWithId(userId);
		
		logList = (ListView)findViewById(R.id.logList);
		
		CallButton = (RelativeLayout)findViewById(R.id.CallButton);
		// An alpha of 128 out of 255 draws the call button's background at about half opacity.
		CallButton.getBackground().setAlpha(128);
		
		callLogAdapter = new CallLogAdapter(this, getApplicationContext());
		adapter = new DbAdapter(getApplicationContext(), this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When the last log entry has an empty number, the menu is left empty, so no refresh item
		// appears. An empty log still gets the menu.
		if(callLogWrapper.getCount()>0){
			if(callLogWrapper.getItemAt(callLogWrapper.getCount()-1).getOtherNumber().equals("")){
				menu.clear();
			}
			else{
				getSupportMenuInflater().inflate(R.menu.call_log_menu, menu);
			}
		}
		else{
			getSupportMenuInflater().inflate(R.menu.call_log_menu, menu);
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			
			adapter.open();
			// This uses the packet's other-user id, not userId as onCreate does. A null packet
			// throws here, and the catch logs it.
			adapter.markAllPacketsForUserAsRead(packetWrapper.getItemWithId(userId).getOtherUserId());
			adapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two UpdateApi calls run here, and getDeliveryList runs them again when the network
		// is available.
		if(item.getItemId()==R.id.action_refresh){
			UpdateApi.missedCallList(CallLogController.this, getApplicationContext());
			UpdateApi.pushNotifiedCallList(CallLogController.this, getApplicationContext());
			getDeliveryList();
		 }
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * update Api instance which will update the packet status as delivered
	 */
	public void getDeliveryList(){

		// Both callbacks dismiss the progress dialog that was shown before execute. Only a
		// successful reply updates the database, but either path refreshes the list once, through
		// updateList or through onDataObtained.
		DeliveredUserList deliveredUserList = new DeliveredUserList(this, getApplicationContext()) {
			
			@Override
			public void onErrorObtained(int statusCode, String message) {
				if(dialog!=null){
					dialog.dismiss();
				}
			}
			
			@Override
			public void onDataObtained(String data) {
				if(dialog!=null){
					dialog.dismiss();
				}
				try {
					// The reply is expected to be a JSON array of objects, each with a "packetid".
					// The database is opened and closed for each id, and an SQLException skips
					// only that id. If the array itself fails to parse, every id is skipped, but
					// updateList still runs.
					JSONArray userList = new JSONArray(data);
					for (int i = 0; i < userList.length(); i++) {
						try {
							adapter.open();
							adapter.deliveredPacketForPacketWebId(userList.getJSONObject(i).getString("packetid"));
							adapter.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				updateList();
			}
			
		};
		// When there is no network, nothing is requested and the list is only reloaded from the
		// local database.
		if(NetworkUtils.isNetworkAvailable(CallLogController.this)){
			Log.i(TAG, "calling for delivery updates");
			dialog = UiUtils.showDialog(this);
			deliveredUserList.execute();
			UpdateApi.missedCallList(CallLogController.this, getApplicationContext());
			UpdateApi.pushNotifiedCallList(CallLogController.this, getApplicationContext());
		}
		else{
			updateList();
		}
	}
	
	/**
	 * This will set up the ListView for the user Log with the Call Log Wrapper
	 */
	private void updateList() {
		adapter.open();
		// The adapter gets the fetch result, but the visibility and scroll checks below read the
		// count from the CallLogWrapper singleton.
		callLogAdapter.setData(adapter.fetchPacketsForUser(userId));
		callLogAdapter.notifyDataSetChanged();
		adapter.close();
		// Counts from 1 to 3 hide the empty message and do not scroll. A count above 3 hides it
		// and scrolls to the last entry. A count of 0 or less shows it.
		if(callLogWrapper.getCount()>0)
			noRecords.setVisibility(View.GONE);
		if(callLogWrapper.getCount()>3)
			logList.setSelection(callLogWrapper.getCount()-1);
		else if(callLogWrapper.getCount()<=0)
			noRecords.setVisibility(View.VISIBLE);
	}

	/**
	 * This presents the Action Bar customized 
	 * and it's title and it's functions
	 */
	private void customActionBar() {

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater mInflater = LayoutInflater.from(this);
		View mCustomView = mInflater.inflate(R.layout.layout_custom_actionbar, null);

		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.actionbarUserName);
		TextView actionbarLastSeen = (TextView)mCustomView.findViewById(R.id.actionbarLastSeen);
		/**
		 * Do changes in the textview for updating the last seen
		 */
		try {
			if(packet.getOtherUserLastSeen()!=null){
				if(!packet.getOtherUserLastSeen().equals("")){
					// The stored last-seen value is treated as UTC. It is converted to a local
					// time and then shown as time elapsed. When packet is null, the exception is
					// caught and logged, and the field keeps its layout text.
					actionbarLastSeen.setText(ShoutTimeUtils.getTimeSinceFrom(ShoutTimeUtils.fromUtcToLocalTweleveHourToDb(packet.getOtherUserLastSeen())));
				}
				else{
					actionbarLastSeen.setText("-");
				}
			}
			else{
				actionbarLastSeen.setText("-");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The title uses the local contact name first, then the web name, then the number. A null
		// web name would throw here, since that case is not caught. A null packet leaves the title
		// unset.
		if (packet != null) {
			if (packet.getOtherUserName() == null) {
				if (packet.getOtherUserWebName().equals("")) {
					mTitleTextView.setText(packet.getOtherUserNumber());
				} else {
					mTitleTextView.setText(packet.getOtherUserWebName());
				}
			} else {
				if (packet.getOtherUserName().equals("")) {
					if (packet.getOtherUserWebName().equals("")) {
						mTitleTextView.setText(packet.getOtherUserNumber());
					} else {
						mTitleTextView.setText(packet.getOtherUserWebName());
					}
				} else {
					mTitleTextView.setText(packet.getOtherUserName());
				}
			}
		} 
		
		RelativeLayout actionbarWrapper = (RelativeLayout) mCustomView.findViewById(R.id.actionbarWrapper);
		actionbarWrapper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Opens the profile only when the other user's web id is not null, the string
					// "null" or empty, and the number is not empty. Every other case shows the
					// same toast.
					if(packetWrapper.getItemWithId(userId).getOtherUserWebId()==null){
						Toast.makeText(getApplicationContext(), "User data not available", Toast.LENGTH_LONG).show();
					}
					else if(packetWrapper.getItemWithId(userId).getOtherUserWebId().equals("null")){
						Toast.makeText(getApplicationContext(), "User data not available", Toast.LENGTH_LONG).show();
					}
					else if(packetWrapper.getItemWithId(userId).getOtherUserWebId().equals("")){
						Toast.makeText(getApplicationContext(), "User data not available", Toast.LENGTH_LONG).show();
					}
					else if(packetWrapper.getItemWithId(userId).getOtherUserNumber().equals("")){
						Toast.makeText(getApplicationContext(), "User data not available", Toast.LENGTH_LONG).show();
					}
					else{
						// Clearing finishIt keeps this screen alive when it stops behind the
						// profile screen. The shared DataHolder user ids are then switched to the
						// other user's ids, which replaces the id this screen was opened with.
						finishIt = false;
						DataHolder dataHolder = DataHolder.getInstance();
						dataHolder.setUserId(packetWrapper.getItemWithId(userId).getOtherUserWebId());
						dataHolder.setUserLocalId(packetWrapper.getItemWithId(userId).getOtherUserId());
						startActivity(new Intent(CallLogController.this,
								UserProfileViewController.class));
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "UnIdentified issue Try after some time", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		});
		
		ImageView imageButton = (ImageView)mCustomView.findViewById(R.id.actionbarProfilePicView);
		RelativeLayout back = (RelativeLayout) mCustomView.findViewById(R.id.backLayout);
		if(packet!=null){
			if(packet.getOtheruserProfilePic()!=null){
				// A value starting with "/" is loaded as a local file, and anything else is handed
				// to Picasso as a string. In both cases the image is cropped to 200x200 and
				// rounded.
				if(packet.getOtheruserProfilePic().startsWith("/")){
					Picasso.with(getApplicationContext()).load(new File(packet.getOtheruserProfilePic()))
					.transform(new RoundedTransformation(1000, 0))
					.resize(200, 200).centerCrop()
					.placeholder(R.drawable.profile_pic)
					.into(imageButton);
				}
				else{
					Picasso.with(getApplicationContext()).load(packet.getOtheruserProfilePic())
					.transform(new RoundedTransformation(1000, 0))
					.resize(200, 200).centerCrop()
					.placeholder(R.drawable.profile_pic)
					.into(imageButton);
				}
			}
			else{
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic));
			}
		}
		else{
			imageButton.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic));
		}
		
		back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				
				// The back area is tinted for one second and then restored. Returning false lets
				// the click listener below still receive the tap and finish the screen.
				v.setBackgroundColor(getResources().getColor(R.color.actionbar_back_press));
				new Handler().postDelayed(new Runnable() {
					public void run() {
						try {
							v.setBackgroundColor(getResources().getColor(R.color.actionbar_background));
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
				}, 1000);
				return false;
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mActionBar.setCustomView(mCustomView);
		mActionBar.setDisplayShowCustomEnabled(true);

	}

}
