/*
 * Shows the user's blocked contacts, fetched from the server. Unblocking starts with a long press
 * on a row. getUsers fills the shared UserWrapper list from the JSON array in the response and
 * binds it to the ListView through BlockedUsersAdapter. A placeholder layout reports waiting,
 * empty, offline or failed states. Long-pressing a row opens an UnBlockDialog for that entry.
 * Whether the unblock succeeds or fails, the screen restarts itself to reload the list.
 */
package com.melrelia.android.controller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.R;
import com.melrelia.android.adapter.BlockedUsersAdapter;
import com.melrelia.android.apis.BlockedUsers;
import com.melrelia.android.dialog.UnBlockDialog;
import com.melrelia.android.models.UserModel;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.UiUtils;
import com.melrelia.android.wrapper.UserWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockedContacts extends SherlockActivity{

	ListView blockedList;
	BlockedUsersAdapter adapter;
	UserData userData;	
	TextView holderText;
	private RelativeLayout emptyLayout;
	private String TAG = "TAG";
	UserWrapper userWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.actionBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle("Blocked Contacts");
		setContentView(R.layout.controller_blocked_contacts);
		userWrapper = UserWrapper.getInstance();
		emptyLayout = (RelativeLayout) findViewById(R.id.emptyLayout);
		ImageView holderImage = (ImageView) findViewById(R.id.holderImage); 
		holderImage.setImageDrawable(getResources().getDrawable(
				R.drawable.blocked_contacts_holder));		
		holderText = (TextView) findViewById(R.id.holderText);
		// The placeholder stays visible until a response or error replaces the text or hides it.
		holderText.setText("Waiting for the network");
		emptyLayout.setVisibility(View.VISIBLE); 
		userData = new UserData(this);
		adapter = new BlockedUsersAdapter(this, getApplicationContext()); 

		blockedList = (ListView) findViewById(R.id.blockedList); 
		getUsers();
	}

	private void getUsers() {
		BlockedUsers blockedUsers = new BlockedUsers(this, getApplicationContext()) {
			@Override
			public void onDataObtained(String response) {
				super.onDataObtained(response);
				// UserWrapper is obtained through getInstance, so entries from an earlier load
				// would remain without this clear.
				userWrapper.clearList();

				try{
					JSONArray array = new JSONArray(response);
					// An empty array, [], leaves the list unbound to any items and shows the
					// no-blocked-contacts message.
					if (array.length() > 0) {
						emptyLayout.setVisibility(View.GONE);
					} else {
						emptyLayout.setVisibility(View.VISIBLE);
						holderText
						.setText("You don't have any blocked contacts.");
					}
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						UserModel model = new UserModel();
						model.setUserid(jsonObject.getString("userid"));

						// If a contact has no name, the source number with a leading plus is shown
						// instead. For example, sourcenumber "123" gives the name "+123".
						if(jsonObject.isNull("name")) {
							model.setName("+"+jsonObject.getString("sourcenumber"));
						}else {
							model.setName(jsonObject.getString("name"));						
						}

						// A missing or null profilepic only skips the picture; the entry is still added.
						try {
							if (!jsonObject.isNull("profilepic"))
								model.setProfilepic(jsonObject
										.getString("profilepic"));
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The plus is prefixed here as well, so the stored number always differs
						// from the raw JSON value by that character.
						model.setSourcenumber("+"+jsonObject
								.getString("sourcenumber"));
						Log.i(TAG, "data added to table "+model.getName());
						userWrapper.addPacketToPojo(model);
					}
					// The adapter is bound only after the whole array parses. A JSONException part
					// way through leaves the earlier entries in userWrapper but unbound.
					adapter.setData(userWrapper);
					blockedList.setAdapter(adapter);
					blockedList.setOnItemLongClickListener(longclickListener);
					
				}catch(JSONException e){
					e.printStackTrace();
					emptyLayout.setVisibility(View.VISIBLE);
					holderText.setText("Unsteady intenet connection.");
				}
			}

			@Override
			public void onErrorObtained(int errorCode, String response) {
				super.onErrorObtained(errorCode, response);
				emptyLayout.setVisibility(View.VISIBLE);
				holderText.setText("Unsteady intenet connection.");
			}

		};
		// The URL template holds a ":userid" placeholder, which is filled with the stored user id
		// before the request is sent.
		blockedUsers.setSearchUrl(getResources().getString(R.string.url_blocked_users).replace(":userid", userData.getUserId()));
		if(NetworkUtils.isNetworkAvailable(this))
			blockedUsers.execute();
		else{
			emptyLayout.setVisibility(View.VISIBLE);
			holderText.setText("No network connection found");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The position indexes userWrapper directly, so this relies on the adapter showing entries in
	 * the same order as the wrapper.
	 */
	AdapterView.OnItemLongClickListener longclickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			UnBlockDialog unBlockDialog = new UnBlockDialog(BlockedContacts.this, getApplicationContext()) {
				@Override
				public void onDataObtainedAlternate(String response) {
					Toast.makeText(getApplicationContext(), "Contact successfully unblocked", Toast.LENGTH_SHORT).show();
					// Restarting the activity reloads the list from the server, so an unblocked
					// contact disappears. The list reloads after a failure too.
					startActivity(new Intent(BlockedContacts.this,BlockedContacts.class));
					finish();
				}

				@Override
				public void onErrorObtainedAlternate(int errorCode, String response) {
					Toast.makeText(getApplicationContext(), "Process could not be completed", Toast.LENGTH_LONG).show();
					startActivity(new Intent(BlockedContacts.this,BlockedContacts.class));
					finish();
				}

			};
			// This is set before the user id and before the dialog is shown, so it takes effect
			// for this dialog.
			unBlockDialog.unBlockOnly();
			unBlockDialog.setUserId(userWrapper.getItemAt(position).getUserid(), userWrapper.getItemAt(position).getSourcenumber());
			unBlockDialog.showDialog();
			return true;
		}
	};
}
