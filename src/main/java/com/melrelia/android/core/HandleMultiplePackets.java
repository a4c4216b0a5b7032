/*
 * Started service that, once user data is filled in, uploads work stored while offline. It sends
 * outgoing packets not yet pushed, read from DbAdapter as a JSON array. It also sends a pending
 * status and pending profile data, a new picture or a picture removal, all held in ShoutSettings,
 * and then starts UpdateIncommingPackets. Each upload clears its pending ShoutSettings value only
 * in its success callback, so anything unsent stays stored for the next start. The adapter is
 * opened and closed around each use. The service stops itself when the packet push answers or when
 * a 125-second timer fires.
 */
package com.melrelia.android.core;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.melrelia.android.AppController;
import com.melrelia.android.R;
import com.melrelia.android.apis.PushPacket;
import com.melrelia.android.apis.PushProfilePic;
import com.melrelia.android.apis.RemovePicApi;
import com.melrelia.android.apis.UpdateStatusApi;
import com.melrelia.android.apis.UpdateUserData;
import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.user.UserData;
import com.melrelia.android.utils.NetworkUtils;
import com.melrelia.android.utils.ShoutSettings;
import com.melrelia.android.utils.ShoutTimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleMultiplePackets extends Service {
	private String TAG = "TAG";
	/**
	 * Fields are created in onStartCommand and read later by asynchronous API callbacks.
	 */
	DbAdapter adapter;
	ShoutSettings shoutSettings;
	/**
	 * Built by startWork and sent by startApi.
	 */
	JSONArray toBeSent;
	UserData userData;

	@Override
	public IBinder onBind(Intent intent) {
		return null;

	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		adapter = new DbAdapter(getApplicationContext(),this);
		shoutSettings = new ShoutSettings(this);
		userData = new UserData(this);
		// Without filled user data, the service stops at once and nothing is uploaded.
		if(userData.isUserDataFilled()){
			startWork();
			AppController.getInstance().startHandlingIncomingPacket = true;
			startService(new Intent(this,UpdateIncommingPackets.class));

			try {
				// 125000 ms is 125 seconds. This delayed stop ends the service even when no packet
				// push ran to call stopSelf, for example when nothing was pending.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						try {
							stopSelf();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 125000);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			Log.d(TAG, "user data not filled");
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}

	private void startWork(){
        // The adapter stays open while createPackage reads the cursor, and it is closed once all
        // requests are started.
        adapter.open();

		try {
            Cursor cursor = adapter.listOfPacketsNotPushed();
			toBeSent = createPackage(cursor);
			if(cursor!=null)
				cursor.close();

			
			// With no pending rows, no push runs, so only the delayed stop ends the service.
			if(toBeSent.length()>0){
				startApi();
			}else{
				Log.d(TAG, "no packets available");
			}
			
			
			// An empty string in ShoutSettings means there is nothing pending.
			if(!shoutSettings.getStatus().equals(""))
				updateStatusApi();
			else
				Log.d(TAG, "no status to update");
			
			
			// Profile data comes first. Its success callback then sends the picture or the
			// removal, so the picture is sent directly only when no profile data is pending.
			if(!shoutSettings.getUserProfileData().equals(""))
				pushData();
			else if(!shoutSettings.getProfilePicUrl().equals(""))
				pushProfilePic();
			else
				Log.d(TAG, "no profile data to update");

		} catch (Exception e) {
			e.printStackTrace();
		}


        adapter.close();
    }
	
	private void updateStatusApi() {
		UpdateStatusApi statusApi = new UpdateStatusApi(HandleMultiplePackets.this,getApplicationContext()) {
			@Override
			public void onDataObtained(String data) {
				// Cleared only on success, so a failed request leaves the status pending.
				shoutSettings.setStatus("");
			}
			
			@Override
			public void onErrorObtained(int code, String data) {
				
			}
		};
		
		statusApi.setSearchUrl(getResources().getString(R.string.url_update_status), shoutSettings.getStatus());
		
		// Without a network the status stays stored and is tried again at the next start.
		if(NetworkUtils.isNetworkAvailable(HandleMultiplePackets.this))
			statusApi.execute();
		else
			Log.d(TAG, "still network not available");
	
	}
	
	//creating the packages
	private JSONArray createPackage(Cursor cursor) throws Exception{
		// A null or empty cursor yields an empty array.
		JSONArray uploadPackage = new JSONArray();
		
		if(cursor!=null){
			if(cursor.getCount()>0){
				
				do{
					JSONObject jObject = new JSONObject();
					// Column positions (0 local id, 2 source, 3 destination, 5 duration, 6 call
					// time, 15 unique code) must match the query in listOfPacketsNotPushed.
					jObject.put("localid", cursor.getString(0));
					jObject.put("sourcenumber", cursor.getString(2));
					jObject.put("destinationnumber", cursor.getString(3));
					jObject.put("contactname", "");
					jObject.put("uniquecode", cursor.getString(15));
					jObject.put("callduration", cursor.getString(5));
					// The stored call time is converted from twelve-hour format to UTC. "tops" is
					// the moment the package is built.
					jObject.put("toc", ShoutTimeUtils.fromTwelvehourFormatToUtc(cursor.getString(6)));
					jObject.put("tops", ShoutTimeUtils.getCurrentTimeInDisplayFormat());
					uploadPackage.put(jObject);
					
				}while(cursor.moveToNext());
			}else{
				Log.d(TAG, "no data to be pushed");
			}
		}
		
		Log.d(TAG, "master object ot be snet "+uploadPackage);
		
		return uploadPackage;
	}
	

	// pushes the pending packets to the server
		private void startApi() {

			PushPacket pushPacket = new PushPacket(HandleMultiplePackets.this,getApplicationContext()) {

				@Override
				public void onDataObtained(String json) {
					Log.d(TAG, "data received " + json);

					// Both a null body and the literal text "null" count as a failed push. No rows
					// are changed, so the packets remain unpushed.
					if (json != null) {
						if (!json.equals("null")) {

							try {
								JSONArray data = new JSONArray(json);

								// The try wraps the whole loop, so an exception on one element
								// skips all the elements after it.
								for(int i = 0;i<data.length();i++){
									JSONObject singlePacket = data.getJSONObject(i);
									if (singlePacket.getBoolean("updated")) {

										// With no "user" object, an empty JSON object and an empty
										// number are stored instead.
										if (singlePacket.isNull("user")) {
											String id = singlePacket.getString("localid");
											JSONObject dummy = new JSONObject();

											onSuccessFullPacketPush(dummy,"",
													singlePacket.getString("packetid"), id);

										} else {
											JSONObject userObject = singlePacket.getJSONObject("user"); 
											String id = singlePacket.getString("localid");
											String number = singlePacket.getJSONObject("user").getString("sourcenumber");

											onSuccessFullPacketPush(userObject, number,
													singlePacket.getString("packetid"), id);
										}

									}else{
										Log.d(TAG, "error in data fetch");
									}
								}

								
							} catch (Exception e) {
								e.printStackTrace();
							}

						}else{
							Log.d(TAG, "push errror");
						}
					} else {
						Log.d(TAG, "push errror");
					}
					
					// Stops the service once the response is handled, whether it succeeded or
					// failed.
					stopSelf();

				}

				@Override
				public void onErrorObtained(int code, String data) {
					stopSelf();
				}
			};

			pushPacket.setSearchUrl(getResources().getString(R.string.url_push_update));
			
			try {
				pushPacket.setJsonData(toBeSent);
				if(NetworkUtils.isNetworkAvailable(HandleMultiplePackets.this))
					pushPacket.execute();
				else
					Log.d(TAG, "no network connection found for handling packets");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	


	/**
	 * Opens its own adapter session because this runs in a callback after startWork has closed the
	 * adapter.
	 */
	private void onSuccessFullPacketPush(JSONObject userObject,String number,String packetid,String localId) {
		adapter.open();
		try {
			Log.d(TAG, "outgoing packet online");

			// A local id of "-1" means no matching local row, so nothing is inserted.
			if(!localId.equals("-1")){
				adapter.addOutGoingPacketAfterPushToTable(userObject, localId,number,packetid);
			}
			else{
				Log.d(TAG, "error in inserting data to db");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.close();
	}
	
	private void pushData(){
		UpdateUserData updateApi = new UpdateUserData(HandleMultiplePackets.this,getApplicationContext()){
			// The picture upload or removal runs after the profile data push succeeds. Upload
			// takes precedence whenever a picture path is pending.
			public void onDataObtained(String response) {
				super.onDataObtained(response);
				shoutSettings.setUserProfileData("");
				
				if(!shoutSettings.getProfilePicUrl().equals("")){
					pushProfilePic();
				}else{
					if(shoutSettings.isProfilePicRemoved()){
						Log.d(TAG, "removing the exisiting profile pic");
						removePic();
					}else
					Log.d(TAG, "no profile pic to be pushed");
					
				}
			}
		};
		try {
			JSONObject jsonObject = new JSONObject(shoutSettings.getUserProfileData());
			updateApi.setJsonData(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Substitutes the user id for the ":userid" placeholder in the endpoint.
		updateApi.setSearchUrl(getResources().getString(R.string.url_update_user_data).replace(":userid", userData.getUserId()));
		if(NetworkUtils.isNetworkAvailable(HandleMultiplePackets.this))
			updateApi.execute();
		else
			Log.d(TAG, "still no internet connection");
	}
	
	private void pushProfilePic(){
		PushProfilePic pushPic = new PushProfilePic(HandleMultiplePackets.this, getApplicationContext()) {
			@Override
			public void onDataObtained(String response) {
				// The pending picture path is cleared only after a successful upload.
				shoutSettings.setProfilePicUrl("");
			}
			@Override
			public void onErrorObtained(int code, String data) {
				// The path is left stored on error, so the upload is tried again at a later start.
				super.onErrorObtained(code, data);
			}
		};
		pushPic.setFilePath(shoutSettings.getProfilePicUrl());
		pushPic.setUrl(getResources().getString(R.string.url_update_profile_pic).replace(":userid", userData.getUserId()));
		if(NetworkUtils.isNetworkAvailable(this))
			pushPic.execute();
		else
			Log.d(TAG, "network connection still not available");
	}
	
	private void removePic(){
		RemovePicApi removeApi = new RemovePicApi(HandleMultiplePackets.this, getApplicationContext()) {
			@Override
			public void onDataObtained(String response) {
			}
			@Override
			public void onErrorObtained(int code, String data) {
				// Shows the user a toast. Nothing in ShoutSettings is changed on failure.
				Toast.makeText(getApplicationContext(), "Failed to remove profile picture", Toast.LENGTH_LONG).show();
			}
		};
		removeApi.setSearchUrl();
		// Without a network the removal is simply not attempted, and nothing is logged.
		if(NetworkUtils.isNetworkAvailable(this))
			removeApi.execute();
	}
}
