/*
 * Handles one GCM intent on the IntentService worker thread and acts on the "message" extra by
 * substring test. "Update" sets the AppController flag and starts UpdateIncommingPackets.
 * "Delivered" marks the packet with the given web id as delivered in DbAdapter and sends an
 * analytics event. "PushNotified" stores the notification time, may show a notification, and sends
 * an analytics event. "VersionData" stores the version and priority in ShoutSettings. After the
 * dispatch, the wake lock held for this intent by WakefulBroadcastReceiver is released.
 */
package com.melrelia.android.core;

import android.app.IntentService;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.ShoutSettings;
import com.melrelia.android.utils.UiUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private String TAG = "TAG";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Send-error and deleted message types do nothing here; only the wake-lock release at the end
	 * runs for them.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 **/
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				Log.d(TAG, "Completed work @ " + SystemClock.elapsedRealtime());

				Log.d(TAG, "payload " + extras.getString("message"));
				// The tests run in the order Update, Delivered, PushNotified, VersionData, and the
				// first hit wins. A payload containing both "Update" and "Delivered" is therefore
				// handled only as an update.
				if (extras.getString("message").contains("Update")) {

					Log.d(TAG, "updaing packets");
					AppController.getInstance().startHandlingIncomingPacket = true;
					startService(new Intent(GcmIntentService.this, UpdateIncommingPackets.class));
				}
				
				else if (extras.getString("message").contains("Delivered")) {
                    try {
						DbAdapter adapter = new DbAdapter(getApplicationContext(),this);
						// handle received data
						String webId = extras.getString("packetid");
						// The database write and the analytics call are in separate try blocks, so
						// a failed database update still lets the event be tracked.
						try {
							adapter.open();
							adapter.deliveredPacketForPacketWebId(webId);
							adapter.close();

						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							MixpanelAPI mixPanel = MixpanelAPI.getInstance(getApplicationContext(), getApplicationContext().getResources().getString(R.string.mix_panel_token));

							JSONObject analyticData = new JSONObject();
							analyticData.put("wasDelivered", "true");

							analyticData.put("packetid", extras.getString("packetid"));

							analyticData.put("userid", new UserData(GcmIntentService.this).getUserId());

							mixPanel.track("Outgoing Packet", analyticData);

						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

				else if (extras.getString("message").contains("PushNotified")) {
					try {
						DbAdapter adapter = new DbAdapter(getApplicationContext(),this);
						try {
							adapter.open();
							String webId = extras.getString("packetid");
							String pushedTime = extras.getString("timeofnotification");
							adapter.pushNotifiedPacketForPacketWebId(webId,
									pushedTime);

							// The user name is read before the adapter is closed because the
							// notification below needs it.
							String userName = adapter.getUserNameOfPacketWithWebId(extras.getString("packetid"));


							adapter.close();

							// The adapter was closed above, so it is reopened here to look up the
							// local user id for the notification.
							if (new ShoutSettings(this).getPushStatus()) {
								String localId;
								try {
									adapter.open();
									localId = adapter.getLocalUserIdFromPacketWithWebId(extras.getString("packetid"));
								} catch (Exception e) {
									e.printStackTrace();
									// If the lookup fails, "-1" is passed as the local id and the
									// notification is still shown.
									localId = "-1";
								}


								adapter.close();
								// Gets the current mute setting and the user name read before the
								// adapter was closed.
								UiUtils.showPushedAltertNotification(
										localId, this,
										new ShoutSettings(this).getMuteStatus(), userName);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							MixpanelAPI mixPanel = MixpanelAPI.getInstance(getApplicationContext(), getApplicationContext().getResources().getString(R.string.mix_panel_token));

							JSONObject analyticData = new JSONObject();
							analyticData.put("wasReNotified", "true");

							analyticData.put("packetid", extras.getString("packetid"));

							analyticData.put("userid", new UserData(GcmIntentService.this).getUserId());

							mixPanel.track("Incoming Packet", analyticData);

						} catch (Exception e) {
							e.printStackTrace();
						}

					} catch (SQLException e) {
						e.printStackTrace();
					}

				} else if (extras.getString("message").contains("VersionData")) {
					try {
						ShoutSettings shoutSettings = new ShoutSettings(this);
						// Integer.parseInt throws on a missing or non-numeric value. If the
						// version fails, the catch below also skips storing the priority.
						shoutSettings.setNewAppVersionInPlayStore(Integer
								.parseInt(extras.getString("version")));
						shoutSettings.setNewAppPriorityInPlayStore(Integer
								.parseInt(extras.getString("priority")));
						Log.w(TAG,
								"version change for app " + extras.toString());

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Runs for every message of the MESSAGE type, whether or not any keyword matched.
				try {
					Log.d(TAG, "Received: " + extras.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

}
