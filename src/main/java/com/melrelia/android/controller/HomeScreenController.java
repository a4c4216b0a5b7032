/*
 * Shows the call alert packets stored in the local database and pulls new ones from the server.
 * onCreate wires the views, starts a fetch, prunes old packets and fills the list. When a backup
 * push registration id is waiting, it also sends that id to the server. fetchUpdates builds its
 * request from the last stored packet id. Its response handler turns each JSON packet that names a
 * source user into a Packet, stores it through DbAdapter and refreshes the list via updateList.
 * Each database access is wrapped in open and close calls, and list rows are looked up in the
 * PacketWrapper singleton by position.
 */
package com.melrelia.android.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.adapter.PacketListingAdapter;
import com.melrelia.android.apis.GetUpdates;
import com.melrelia.android.apis.SendRegistrationId;
import com.melrelia.android.apis.UpdateApi;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.dialog.CustomAlertDialog;
import com.melrelia.android.dialog.DeleteDialog;
import com.melrelia.android.dialog.UnBlockedDialog;
import com.melrelia.android.download.SaveToLocalDb;
import com.melrelia.android.models.Packet;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.AndroidUtils;
import com.melrelia.android.utils.GcmCode;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.ShoutSettings;
import com.melrelia.android.utils.UiUtils;
import com.melrelia.android.wrapper.DataHolder;
import com.melrelia.android.wrapper.PacketWrapper;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeScreenController extends SherlockActivity implements SwipeRefreshLayout.OnRefreshListener{
	private String TAG = "TAG";
	/**
	 * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000. shouldIOverrite compares the
	 * time since the last full download against it.
	 */
	private long MILLISCONDS = 604800000L;

	ListView userList;
	PacketListingAdapter listingAdapter;
	DbAdapter adapter;
	RelativeLayout emptyLayout;
	UserData userData;
	/**
	 * Progress dialog created only while AndroidUtils reports the first call; both response
	 * callbacks dismiss it if it exists.
	 */
	Dialog dialog;
	SwipeRefreshLayout swipeLayout;
	/**
	 * Set true only by onRefresh and false by the other fetch paths. The fetch response reads it
	 * to decide whether an empty result shows a toast.
	 */
	Boolean swipeToRefresh = false;
	GcmCode gcmCode;
	/** Kept in a field so that its download lives until each picture arrives. */
	SaveToLocalDb savedData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.actionBarColor(HomeScreenController.this);
		setContentView(R.layout.controller_home_screen);
		initialize();
		swipeToRefresh();
		// The initial fetch is not a pull-to-refresh, so an empty response shows no "No new
		// alerts" toast.
		swipeToRefresh = false;
		fetchUpdates();
		// Old packets are pruned through deleteAllPacketsBeforeOneWeek before connectData first
		// fills the list, so pruned rows are never shown.
		try {
			adapter.open();
			adapter.deleteAllPacketsBeforeOneWeek();
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.close();
		connectData();
		userList.setOnItemClickListener(clickListener);
		userList.setOnItemLongClickListener(longclickListener);
		
		try {
			// send gcm id
			SendRegistrationId registrationId = new SendRegistrationId(
					HomeScreenController.this, getApplicationContext()) {

				@Override
				public void onErrorObtained(int statusCode, String data) {

				}

				// When the response's "updated" field is true, the backup id is promoted to the
				// stored registration id, so the check below finds it set on later launches and
				// sends nothing. Any other response leaves the stored id empty, and the send is
				// tried again on a later onCreate.
				@Override
				public void onDataObtained(String data) {
					try {
						Log.d(TAG, "sending reg id response \n" + data);
						JSONObject jsonObject = new JSONObject(data);
						boolean updated = jsonObject.getBoolean("updated");
						if (updated) {
							gcmCode.storeRegistrationId(getApplicationContext(),
									gcmCode.getBackUpRegistrationId(getApplicationContext()));
						} else {
							Log.d(TAG, "error in sending the registration id");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};

			// Sends only when no id is stored yet but a backup id exists. The backup id fills the
			// gcmregid field, and the user id replaces :userid in the URL.
			if (gcmCode.getRegistrationId(getApplicationContext())
					.equals("")
					&& !gcmCode.getBackUpRegistrationId(getApplicationContext()).equals("")) {
				String url = getResources().getString(
						R.string.url_send_registration_id);
				url = url.replace(":userid", userData.getUserId());
				registrationId.setSearchUrl(url);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("gcmregid", gcmCode.getBackUpRegistrationId(getApplicationContext()));
				registrationId.setUpJSONobject(jsonObject);
				if (NetworkUtils
						.isNetworkAvailable(HomeScreenController.this)) {
					registrationId.execute();
				} else {
					Log.d(TAG,"network connection required sending registration id");
				}
			} else {
				Log.d(TAG,
						"gcm id already sent " + gcmCode.getRegistrationId(getApplicationContext()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upper-cases the network country ISO with Locale.US so the result does not depend on the
	 * device language. Any exception is logged and leaves the stored code unchanged.
	 */
	private void setCountryIso() {
		try {
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			userData.setCountryCode(manager.getNetworkCountryIso().toUpperCase(Locale.US));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "country code iso " + userData.getCountryCode());
	}

	@Override
	protected void onDestroy() {
		// Flushes queued Mixpanel events before the activity is destroyed.
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(
				getApplicationContext(), 
				getResources().getString((R.string.mix_panel_token)));
		mixpanel.flush();
		super.onDestroy();
	}

	// loads the stored packets into the list and toggles the empty view
	private void connectData() {
		adapter.open();
		listingAdapter.setPacketData(adapter.fetchUsers());
		adapter.close();

		try {
			if (listingAdapter != null) {
				if (listingAdapter.getCount() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		adapter.open();
		adapter.listDataOfUsers();
		adapter.listDataOfPackets();
		adapter.close();

		// adding data to listview
		try {
			// The adapter is attached after its data is set, so the first layout already shows the
			// loaded rows.
			userList.setAdapter(listingAdapter);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void swipeToRefresh() {
		// pull-to-refresh setup
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.refresher);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}

	@Override
	protected void onResume() {
		// Reloads the rows each time the screen returns, so database changes made elsewhere
		// appear. The empty-view visibility is left as it was.
		super.onResume();
		try {
			adapter.open();
			listingAdapter.setPacketData(adapter.fetchUsers());
			adapter.close();
			listingAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog chosen depends on whether the row's other user has a non-empty web id. With one,
	 * an UnBlockedDialog gets that web id and number; otherwise a DeleteDialog gets the local user
	 * id. Both reload the list when done, and returning true marks the long press as handled.
	 */
	AdapterView.OnItemLongClickListener longclickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			PacketWrapper wrapper = PacketWrapper.getInstance();
			if(wrapper.getItemAt(position).getOtherUserWebId() != null && 
					!wrapper.getItemAt(position).getOtherUserWebId().equals("")){
			UnBlockedDialog deleteDialog = new UnBlockedDialog(
					HomeScreenController.this, getApplicationContext()) {
				@Override
				public void onUpdateData() {
					adapter.open();
					listingAdapter.setPacketData(adapter.fetchUsers());
					listingAdapter.notifyDataSetChanged();
					adapter.close();
					Toast.makeText(getApplicationContext(), "Deleted",
							Toast.LENGTH_LONG).show();
				}
			};
			deleteDialog.setUserId(wrapper.getItemAt(position)
					.getOtherUserWebId(), wrapper
					.getItemAt(position).getOtherUserNumber());
			deleteDialog.showDialog();
			}else{
				DeleteDialog deleteDialog = new DeleteDialog(HomeScreenController.this,
						getApplicationContext()) {
					
					@Override
					public void onUpdateData() {
						adapter.open();
						listingAdapter.setPacketData(adapter.fetchUsers());
						listingAdapter.notifyDataSetChanged();
						adapter.close();
						Toast.makeText(getApplicationContext(), "Deleted",
								Toast.LENGTH_LONG).show();
					}
				
				};
				deleteDialog.setUserId(wrapper.getItemAt(position).getOtherUserId(),
						wrapper.getItemAt(position).getOtherUserNumber());
				deleteDialog.showDialog();
			}
			return true;
		}
	};
	

	/**
	 * Passes the selected row's other user id to CallLogController through the DataHolder
	 * singleton; the Intent itself carries no extras.
	 */
	AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			PacketWrapper wrapper = PacketWrapper.getInstance();
			DataHolder dataHolder = DataHolder.getInstance();
			dataHolder.setUserId(wrapper.getItemAt(position).getOtherUserId());
			Intent intent = new Intent(HomeScreenController.this,
					CallLogController.class);
			startActivity(intent);
		}
	};

	private void fetchUpdates() {

		GetUpdates getUpdates = new GetUpdates(HomeScreenController.this,
				getApplicationContext()) {

			@Override
			public void onDataObtained(String data) {
				Log.d(TAG, "data "+data);
				try {
					// Stops the pull-to-refresh spinner before parsing, so the spinner ends even
					// if the body below fails.
					if(swipeLayout != null)
						swipeLayout.setRefreshing(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					JSONArray array = new JSONArray(data);
					// An empty array shows "No new alerts" only when the fetch came from
					// pull-to-refresh; other empty fetches stay silent.
					if(array.length() == 0)
						if(swipeToRefresh)
							Toast.makeText(getApplicationContext(), "No new alerts", Toast.LENGTH_SHORT).show();
					// A missing field or parse error jumps to the outer catch and skips the rest
					// of the array. Packets stored before that point stay saved.
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						Log.d(TAG, "received packet \n"+jsonObject);
						Packet packet = new Packet();
						packet.setCallDuration(jsonObject
								.getString("callduration"));
						packet.setDestinationContactName(jsonObject
								.getString("contactname"));
						packet.setDestinationNumber(jsonObject
								.getString("destinationnumber"));
						packet.setWebPacketId(jsonObject
								.getString("packetid"));
						packet.setSourceNumber(jsonObject
								.getString("sourcenumber"));
						packet.setTimeOfCallStart(jsonObject.getString("toc"));
						packet.setTimeOfPush(jsonObject.getString("tops"));

						// Packets without a "sourceuser" object are logged and not stored.
						if (!jsonObject.isNull("sourceuser")) {
							JSONObject otherUser = jsonObject.getJSONObject("sourceuser");
							packet.setOtherUserWebId(otherUser.getString("userid"));
							packet.setOtherUserWebName(otherUser.getString("name"));
							packet.setOtheruserEmail(otherUser.getString("email"));
							packet.setOtheruserCountryCode(otherUser.getString("countrycode"));
							packet.setOtherUserLastSeen(otherUser.getString("lastseen"));
							packet.setOtherUserStatus(otherUser.getString("status"));
							packet.setOtheruserOrganization(otherUser.getString("organisation"));
							packet.setOtheruserProfilePic(otherUser.getString("profilepic"));
							packet.setOtherUserNumber(otherUser.getString("sourcenumber"));

							adapter.open();
							try {
								String primary = "";
								String secondary = "";
								// Each number is kept only when its status flag is true; otherwise
								// an empty string is passed. For example, no1status true and
								// no2status false give primary = mobilenumber and secondary = "".
								if (otherUser.getBoolean("no1status")) {
									primary = otherUser.getString("mobilenumber");
								}
								if (otherUser.getBoolean("no2status")) {
									secondary = otherUser.getString("alternatenumber");
								}
								// While the first-call flag is set, packets go through the
								// first-time insert, which takes neither number.
								if (AndroidUtils.isThisFirstCall(HomeScreenController.this)) {
									adapter.insertIncomingPacketAndUserToDbForFirstTime(packet,false);
								} else {
									adapter.addInComingPacketToTable(packet,primary, secondary);
								}

								try {
									// The last packet id advances after each stored packet, so the
									// next request's :packetid starts from it. A failed insert
									// skips this step because it throws first.
									AndroidUtils.setLastPacketId(HomeScreenController.this,packet.getWebPacketId());
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							adapter.close();
						}else{
							Log.d(TAG, "packet received without any source user");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				updateList();
				if (dialog != null) {
					dialog.dismiss();
				}

				// The first-call flag is cleared only after the whole batch, so every packet in
				// the first response uses the first-time insert.
				if (AndroidUtils.isThisFirstCall(HomeScreenController.this)) {
					AndroidUtils.firstCheckIsDone(HomeScreenController.this);
				}
			}

			@Override
			public void onErrorObtained(int statusCode, String data) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		};

		// The last stored packet id replaces :packetid in the URL.
		String url = getResources().getString(R.string.url_get_updates).replace(
				":packetid", AndroidUtils.getLastPacketId(this));
		
		getUpdates.setSearchUrl(url);
		// Without a network nothing is requested, and only a toast is shown.
		if (NetworkUtils.isNetworkAvailable(HomeScreenController.this)) {
			if (AndroidUtils.isThisFirstCall(HomeScreenController.this)) {
				dialog = UiUtils.showDialog(this);
			}

			UpdateApi.fetchMyData(this, getApplicationContext());
			UpdateApi.getDeliveryList(this, getApplicationContext());
			UpdateApi.missedCallList(this, getApplicationContext());
			UpdateApi.pushNotifiedCallList(this, getApplicationContext());

			savedData = new SaveToLocalDb(HomeScreenController.this, getApplicationContext());
			
			// A full download (startWork(true)) runs when no update date is stored (-1) or a week
			// or more has passed, and the date is then reset to now; otherwise startWork(false)
			// runs. Example: a date 8 days old gives 691200000 ≥ 604800000, so a full download
			// runs.
			if(userData.getUpdateAtDate() == -1){
				savedData.startWork(true);
				userData.setUpdateAtDate(getCurrentDate());
			}else if(shouldIOverrite()){
				savedData.startWork(true);
				userData.setUpdateAtDate(getCurrentDate());
			}else{
				savedData.startWork(false);
			}
			getUpdates.execute();
			setCountryIso();
		} else {
			Toast.makeText(getApplicationContext(),
					"Network needed for new updates", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true once at least MILLISCONDS have passed since the stored update date; exactly one
	 * week already counts as due.
	 */
	private Boolean shouldIOverrite() {
		long currentTime = getCurrentDate();
		long time = (currentTime - userData.getUpdateAtDate());
		Log.d(TAG, "overrite ? "+time);
		if(time >= MILLISCONDS){
			return true;
		}
		return false;
	}

	private long getCurrentDate() {
		Calendar c = Calendar.getInstance();
		return c.getTimeInMillis();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the AppController reference set in initialize once this screen stops.
		AppController.getInstance().homeScreenController = null;
		new ShoutSettings(HomeScreenController.this).postLastSeenTime();
	}

	/**
	 * Reloads the rows and re-evaluates the empty view; the fetch response and confirmTrash call
	 * it after changing the database.
	 */
	public void updateList() {
		try {
			adapter.open();
			listingAdapter.setPacketData(adapter.fetchUsers());
			listingAdapter.notifyDataSetChanged();
			adapter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (listingAdapter != null) {
				if (listingAdapter.getCount() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initialize() {
		gcmCode = new GcmCode(HomeScreenController.this);
		
		AppController.getInstance().homeScreenController = this;
		emptyLayout = (RelativeLayout) findViewById(R.id.emptyLayout);
		emptyLayout.setVisibility(View.GONE);
		final ImageView holderImage = (ImageView) findViewById(R.id.holderImage);
		final TextView holderText = (TextView) findViewById(R.id.holderText);
		holderText.setText("You will get an alert when you have any missed calls.");
		holderImage.setImageDrawable(getResources().getDrawable(R.drawable.home_page_holder));

		// Tapping the placeholder fetches again without the empty-result toast. 250 ms later it
		// hides the empty view and changes its text, whatever the fetch has returned by then.
		holderImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holderImage.setImageDrawable(getResources().getDrawable(R.drawable.home_page_holder_clicked));
				try {
					swipeToRefresh = false;
					fetchUpdates();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						emptyLayout.setVisibility(View.GONE);
						holderImage.setImageDrawable(getResources().getDrawable(R.drawable.home_page_holder));
						holderText.setText("You still don't have any miss call alert.");
					}
				}, 250);
			}
		});

		userList = (ListView) findViewById(R.id.userList);
		userData = new UserData(HomeScreenController.this);
		adapter = new DbAdapter(getApplicationContext(), this);
		listingAdapter = new PacketListingAdapter(this, getApplicationContext());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_profile) {
			Intent intent = new Intent(this, SettingsController.class);
			startActivity(intent);
		}

		if (item.getItemId() == R.id.action_delete) {
			confirmTrash();
		}

		// Both handled items still fall through to the superclass, which handles any other item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for confirmation before trashAllData. Only the positive button clears the database and
	 * refreshes the list; the dialog can also be cancelled.
	 */
	private void confirmTrash() {
		CustomAlertDialog deleteConfirm = new CustomAlertDialog(
				HomeScreenController.this, getApplicationContext()) {
			@Override
			public void onPositiveButtonClick(View v, Dialog d) {
				super.onPositiveButtonClick(v, d);
				try {
					d.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				adapter.open();
				adapter.trashAllData();
				adapter.close();
				updateList();
			}
		};
		deleteConfirm.setDoubleButton();
		deleteConfirm.setTitle("");
		deleteConfirm.setMessage("Clear log data?");
		deleteConfirm.setPositiveButton("Clear");
		deleteConfirm.setNegativeButton("Cancel");
		deleteConfirm.dismissOnButtonClick(true);
		deleteConfirm.setDialogCancellable(true);
		deleteConfirm.showDialog();
	}

	@Override
	public void onRefresh() {
		connectData();
		swipeToRefresh = true;
		fetchUpdates();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					swipeLayout.setRefreshing(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 5000);
	}

}
