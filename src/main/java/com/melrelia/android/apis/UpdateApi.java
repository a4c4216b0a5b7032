/*
 * Static helpers that sync packet states with the server. Each one builds an anonymous subclass of
 * a request task, overrides its callbacks to parse the returned JSON, sets the URL from string
 * resources, and executes only when NetworkUtils reports a connection. The list handlers walk a
 * JSON array. For each entry they update the local row matching its packetid through a freshly
 * opened DbAdapter, then send a Mixpanel event. fetchMyData instead stores the user's profile JSON
 * and processes its numbers.
 */
package com.melrelia.android.apis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.util.Log;
import android.widget.Toast;

import com.melrelia.android.R;
import com.melrelia.android.controller.CallLogController;
import com.melrelia.android.core.HandleMultiplePackets;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.AndroidUtils;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.ShoutSettings;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateApi {

    private static String TAG = "TAG";

    /**
     * Marks each packet the server lists as missed, refreshes the call log when that is the
     * calling screen, and tracks each packet in Mixpanel.
     */
    public static void missedCallList(final Activity activity, final Context context) {

        MissedCallApi missedCallApi = new MissedCallApi(activity, context) {

            @Override
            public void onDataObtained(String data) {

                Log.i(TAG, "missed call list \n" + data);

                try {

                    JSONArray jsonArray = new JSONArray(data);


                    // An empty array means no updates. Each element must be an object with a
                    // packetid string. A missing key throws JSONException, which the SQLException
                    // catch below does not take, so the outer catch ends the loop and the
                    // remaining elements are skipped.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        try {
                            /// mark missed call

                            DbAdapter dbAdapter = new DbAdapter(context, activity);
                            // A new adapter is opened and closed for every element, so each update
                            // stands alone.
                            dbAdapter.open();
                            dbAdapter.missedPacketForPacketWebId(jsonArray.getJSONObject(i).getString("packetid"));
                            dbAdapter.close();

                            try {
                                // Exact class names are compared, so only a CallLogController
                                // itself, not a subclass, gets its list adapter refreshed.
                                if (activity.getClass().getName().equals(CallLogController.class.getName())) {
                                    ((CallLogController) activity).callLogAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        try {

                            String projectToken = context.getResources().getString(R.string.mix_panel_token);
                            // Mixpanel is fetched for each element with the token from resources.
                            // Any failure here skips only this event, not the database update
                            // already made.
                            MixpanelAPI mixpanel = MixpanelAPI.getInstance(
                                    context,
                                    projectToken);

                            JSONObject props = new JSONObject();
                            props.put("wasMissedCall", "true");
                            props.put("packetid", jsonArray.getJSONObject(i).getString("packetid"));
                            // userData is the field inherited from the MissedCallApi superclass.
                            props.put("userid", String.valueOf(userData.getUserId()));
                            mixpanel.track("Outgoing Packet", props);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }


            }
        };
        missedCallApi.setSearchUrl(context.getResources().getString(R.string.url_get_missed_call_list));

        // The task is built and its URL set even when offline; only execution depends on the
        // network check.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            missedCallApi.execute();
        } else {
            Log.i(TAG, "no network to update the missed call list");
        }
    }

    /**
     * Follows the same walk as missedCallList, but for packets the server re-notified. Each entry
     * needs packetid and timeofnotification, and both go to the local row update.
     */
    public static void pushNotifiedCallList(final Activity activity, final Context context) {


        PushedPacketList pushedPacketList = new PushedPacketList(activity, context) {


            @Override
            public void onDataObtained(String data) {

                Log.i(TAG, "pushed call list \n" + data);


                try {

                    JSONArray jsonArray = new JSONArray(data);

                    for (int i = 0; i < jsonArray.length(); i++) {

                        // Unlike missedCallList, this catch takes any exception, so a bad element
                        // is skipped and the loop goes on.
                        try {
                            DbAdapter dbAdapter = new DbAdapter(context, activity);
                            dbAdapter.open();
                            dbAdapter.pushNotifiedPacketForPacketWebId(jsonArray.getJSONObject(i).getString("packetid"), jsonArray.getJSONObject(i).getString("timeofnotification"));
                            dbAdapter.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {

                            String projectToken = context.getResources().getString(R.string.mix_panel_token);
                            MixpanelAPI mixpanel = MixpanelAPI.getInstance(
                                    context,
                                    projectToken);

                            JSONObject props = new JSONObject();
                            props.put("wasReNotified", "true");
                            props.put("packetid", jsonArray.getJSONObject(i).getString("packetid"));
                            props.put("userid", String.valueOf(userData.getUserId()));
                            mixpanel.track("Incoming Packet", props);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


        };

        pushedPacketList.setSearchUrl(context.getResources().getString(R.string.url_get_pushed_call_list));

        if (NetworkUtils.isNetworkAvailable(activity)) {
            pushedPacketList.execute();
        } else {
            Log.i(TAG, "no network to update the pushed list");
        }

    }

    /**
     * Fetches the profile of the user whose id UserData holds and caches it. On failure it shows a
     * toast on the given activity. When offline it does nothing.
     */
    public static void fetchMyData(final Activity activity, final Context context) {


        FetchUserData fetchUserData = new FetchUserData(activity, context) {

            @Override
            public void onDataObtained(String data) {
                // After the superclass handler, the raw JSON is stored as temporary profile data
                // before AndroidUtils processes the user's numbers from it.
                super.onDataObtained(data);

                Log.i(TAG, "user object value \n" + data);

                try {

                    JSONObject jsonObject = new JSONObject(data);

                    ShoutSettings shoutSettings = new ShoutSettings(activity);
                    shoutSettings.setUserTempProfileData(jsonObject.toString());

                    AndroidUtils.processUserNumbers(jsonObject, activity, context);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorObtained(int code, String data) {
                super.onErrorObtained(code, data);


                Toast.makeText(activity, "Error in fetching profile", Toast.LENGTH_LONG).show();

            }
        };


        // Every :userid in the resource URL becomes the stored user id, so id 42 turns "a/:userid"
        // into "a/42".
        fetchUserData.setSearchUrl(context.getResources().getString(R.string.url_user_data).replace(":userid", new UserData(activity).getUserId()));

        if (NetworkUtils.isNetworkAvailable(activity)) {
            fetchUserData.execute();
        }
    }

    /**
     * Marks each packet the server lists as delivered and tracks it in Mixpanel; the error
     * callback is left empty, so request errors are ignored.
     */
    public static void getDeliveryList(final Activity activity, final Context context) {


        DeliveredUserList deliveredUserList = new DeliveredUserList(activity, context) {


            @Override
            public void onDataObtained(String data) {

                try {

                    JSONArray jsonArray = new JSONArray(data);

                    for (int i = 0; i < jsonArray.length(); i++) {

                        try {
                            DbAdapter dbAdapter = new DbAdapter(context, activity);
                            dbAdapter.open();
                            // Only SQLException is caught here, so, as in missedCallList, a
                            // missing packetid ends the whole loop through the outer catch.
                            dbAdapter.deliveredPacketForPacketWebId(jsonArray.getJSONObject(i).getString("packetid"));
                            dbAdapter.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        try {
                            String projectToken = context.getResources().getString(R.string.mix_panel_token);
                            MixpanelAPI mixpanel = MixpanelAPI.getInstance(
                                    context,
                                    projectToken);

                            JSONObject props = new JSONObject();
                            props.put("wasDelivered", "true");
                            props.put("packetid", jsonArray.getJSONObject(i).getString("packetid"));
                            props.put("userid", String.valueOf(userData.getUserId()));
                            mixpanel.track("Outgoing Packet", props);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onErrorObtained(int code, String data) {


            }
        };
        if (NetworkUtils.isNetworkAvailable(activity)) {
            deliveredUserList.execute();
            //// start the service that handles multiple packets
            Intent handleMultiplePackets = new Intent(activity, HandleMultiplePackets.class);
            // execute returns at once, so this service starts alongside the delivery request
            // rather than after its results are written.
            activity.startService(handleMultiplePackets);

        } else {
            Log.i(TAG, "network connection required");
        }
    }


}
