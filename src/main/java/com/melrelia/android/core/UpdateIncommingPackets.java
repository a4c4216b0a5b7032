/*
 * Fetches new incoming packets from the server once per start request, stores them in the database
 * and notifies the user. AppController.startHandlingIncomingPacket works as a one-shot gate that
 * is cleared before the fetch. The GetUpdates callback fills AppController's title, message and
 * singleUser from the returned JSON array, stores each packet through DbAdapter and advances the
 * saved last packet id. It then refreshes the home screen list and sends a notification when push
 * is enabled. The service stops itself after success, error or no network.
 */
package com.melrelia.android.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.apis.GetUpdates;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.models.Packet;
import com.melrelia.android.utils.AndroidUtils;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.ShoutSettings;
import com.melrelia.android.utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateIncommingPackets extends Service {
	private String TAG = "TAG";
	DbAdapter adapter;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (AppController.getInstance().startHandlingIncomingPacket) {
			// Cleared before the fetch, so a further start while it is false only logs and stops.
			AppController.getInstance().startHandlingIncomingPacket = false;
			adapter = new DbAdapter(getApplicationContext(),
					UpdateIncommingPackets.this);
			updatePackets();
		} else {
			Log.d(TAG, "update blocked");
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void updatePackets() {
		Log.d(TAG, "about to update");
		GetUpdates getUpdates = new GetUpdates(UpdateIncommingPackets.this,
				getApplicationContext()) {

			@Override
			public void onDataObtained(String data) {
				try {

					// The response is expected to be a JSON array of packets, each holding a
					// sourceuser object.
					JSONArray array = new JSONArray(data);
					adapter.open();
					AppController.getInstance().notified = false;
					if (array.length() == 1) {
						AppController.getInstance().singleUser = true;
						Log.d(TAG, "one user one packet");
						JSONObject sourceuser = array.getJSONObject(0)
								.getJSONObject("sourceuser");
						try {
							// An empty local name means the database has no name for this sender,
							// so the server-supplied name is shown instead.
							if (adapter.localNameForUser(
									sourceuser.getString("userid")).equals("")) {
								AppController.getInstance().title = sourceuser
										.getString("name");
							} else {
								AppController.getInstance().title = adapter
										.localNameForUser(sourceuser
												.getString("userid"));
							}

							AppController.getInstance().message = "Hey! I tried calling you.";
						} catch (Exception e) {
							AppController.getInstance().title = getResources()
									.getString(R.string.app_name);

							AppController.getInstance().message = "Hey!! You have a missed call";
							e.printStackTrace();
						}

					} else if (array.length() > 1) {
						// Starts by assuming all packets come from the first packet's sender; the
						// loop below corrects this.
						AppController.getInstance().singleUser = true;
						Log.d(TAG, "multiple packets");
						Log.d(TAG, "array " + array);
						JSONObject sourceuser = array.getJSONObject(0)
								.getJSONObject("sourceuser");
						String userId = array.getJSONObject(0)
								.getJSONObject("sourceuser").getString("userid");
						try {

							if (adapter.localNameForUser(
									sourceuser.getString("userid")).equals("")) {
								AppController.getInstance().title = sourceuser
										.getString("name");
							} else {
								AppController.getInstance().title = adapter
										.localNameForUser(sourceuser
												.getString("userid"));
							}

							AppController.getInstance().message = "Hey! I tried calling you many times.";
						} catch (Exception e) {
							AppController.getInstance().title = getResources()
									.getString(R.string.app_name);

							AppController.getInstance().message = "You have some missed calls";
							e.printStackTrace();
						}

						// Index 0 is the reference sender. The first differing userid switches to
						// the many-callers text and stops the scan; for example, userids [a, a, b]
						// switch at i = 2.
						for (int i = 1; i < array.length(); i++) {
							if (!(array.getJSONObject(i)
									.getJSONObject("sourceuser")
									.getString("userid").equals(userId))) {
								AppController.getInstance().singleUser = false;
								Log.d(TAG, "multiple packets of muliple users");
								AppController.getInstance().title = getResources()
										.getString(R.string.app_name);

								AppController.getInstance().message = "Many people tried calling you.";
								break;
							}
						}
					}

					// Closed here because the per-packet loop below opens the adapter again for
					// each packet.
					adapter.close();
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						Packet packet = new Packet();
						Log.d(TAG, "received packet \n" + jsonObject);
						// These getString calls sit outside the inner try, so a missing field
						// jumps to the outer catch. That skips the remaining packets and the
						// notification, but the service still stops.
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
						packet.setTimeOfCallStart(jsonObject
								.getString("toc"));
						packet.setTimeOfPush(jsonObject
								.getString("tops"));

						JSONObject sourceuser = jsonObject
								.getJSONObject("sourceuser");
						packet.setOtherUserWebId(sourceuser
								.getString("userid"));
						packet.setOtherUserWebName(sourceuser
								.getString("name"));
						packet.setOtheruserEmail(sourceuser
								.getString("email"));
						packet.setOtheruserCountryCode(sourceuser
								.getString("countrycode"));
						packet.setOtherUserLastSeen(sourceuser
								.getString("lastseen"));
						packet.setOtherUserStatus(sourceuser
								.getString("status"));
						packet.setOtheruserOrganization(sourceuser
								.getString("organisation"));
						packet.setOtheruserProfilePic(sourceuser
								.getString("profilepic"));
						packet.setOtherUserNumber(sourceuser
								.getString("sourcenumber"));

						adapter.open();
						try {
							String mobileNumber = "";
							String alternateNumber = "";

							// A number is stored only when its status flag is true; otherwise an
							// empty string is passed.
							if (sourceuser.getBoolean("no1status")) {
								mobileNumber = sourceuser
										.getString("mobilenumber");

							}

							if (sourceuser.getBoolean("no2status")) {
								alternateNumber = sourceuser
										.getString("alternatenumber");

							}
							adapter.addInComingPacketToTable(packet,
									mobileNumber, alternateNumber);
							try {
								// The saved id advances after each stored packet, and it replaces
								// ":packetid" in the next fetch URL. A failure to save it is
								// printed without undoing the insert.
								AndroidUtils.setLastPacketIdService(
										UpdateIncommingPackets.this,
										packet.getWebPacketId());
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							// A failure for one packet skips only that packet; the loop goes on
							// with the next.
							e.printStackTrace();
						}
					}
					try {
						if (AppController.getInstance().homeScreenController != null) {
							AppController.getInstance().homeScreenController
									.updateList();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					adapter.close();
					if (!AppController.getInstance().notified) {
						// A notification is sent only when at least one packet arrived and push is
						// enabled; the mute setting is passed along.
						if (array.length() > 0) {
							AppController.getInstance().notified = false;
							if (new ShoutSettings(UpdateIncommingPackets.this)
									.getPushStatus()) {
								UiUtils.sendCompalsoryNotifcation(
										UpdateIncommingPackets.this,
										new ShoutSettings(
												UpdateIncommingPackets.this)
												.getMuteStatus());
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after both a successful pass and an exception from the outer try.
				stopSelf();
			}

			@Override
			public void onErrorObtained(int returnCode, String errorMessage) {
				stopSelf();
			}
		};
		getUpdates.setSearchUrl(getResources()
				.getString(R.string.url_get_updates).replace(":packetid",
						AndroidUtils.getLastPacketIdService(this)));
		// Without a network connection the service stops without fetching.
		if (NetworkUtils.isNetworkAvailable(UpdateIncommingPackets.this)) {
			getUpdates.execute();
		} else {
			Log.d(TAG, "no network connection found for updating incoming packets");
			stopSelf();
		}
	}

}
