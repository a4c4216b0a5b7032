/*
 * Walks the users in the shared PacketWrapper one at a time, downloading each web profile picture
 * and recording its local path in the database. startWork loads the users, then handles the item
 * at index i. Each step either starts a download, whose callback resumes the walk, or skips
 * straight to nextProfilePic, which advances i and repeats the same checks until i reaches the
 * count.
 */
package com.melrelia.android.download;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.melrelia.android.db.DbAdapter;
import com.melrelia.android.wrapper.PacketWrapper;

public class SaveToLocalDb {

	DownloadImage downloadImage;

	Activity activity;
	Context context;
	/**
	 * Index of the user being handled. It changes only in nextProfilePic, so the completion
	 * callback still sees the user whose picture was just downloaded.
	 */
	int i = 0;
	private String TAG = "TAG";
	DbAdapter adapter;
	PacketWrapper packetWrapper;

	public SaveToLocalDb(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}
	
	private void initializeDb(){
		adapter = new DbAdapter(context, activity);
		packetWrapper = PacketWrapper.getInstance();
		adapter.open();
		adapter.fetchUsers();
		adapter.close();
	}

	/**
	 * With overrite false, a user is downloaded only if it has a web picture and no local one;
	 * with true, any user with a web picture is downloaded again. Example: three users, overrite
	 * false, and user 0 already has a local picture, so i moves to 1 and that user's download
	 * starts.
	 */
	public void startWork(Boolean overrite) {

		initializeDb();

		if (packetWrapper.getCount() > 0) {
			downloadImage = new DownloadImage(activity, context) {
				@Override
				public void onDowloadCompleted(String pathToImage) {
					adapter.open();
					adapter.updateUserWithLocalId(packetWrapper.getItemAt(i)
							.getOtherUserId(), pathToImage);
					adapter.close();

					nextProfilePic(overrite);
				}

				@Override
				public void onErrorCompleted() {
					nextProfilePic(overrite);
				}
			};

			if (!overrite) {
				if (!packetWrapper.getItemAt(i).getHasLocalProfilePic()) {
					if (packetWrapper.getItemAt(i).getHasWebProfilePic()) {
						downloadImage.downloadAndGetPath(packetWrapper.getItemAt(i).getOtheruserProfilePic(), packetWrapper.getItemAt(i).getOtherUserId());
					}
					else{
						nextProfilePic(overrite);
					}
				}
				else{
					nextProfilePic(overrite);
				}
				
			}
			else{
				if (packetWrapper.getItemAt(i).getHasWebProfilePic()) {
					downloadImage.downloadAndGetPath(packetWrapper.getItemAt(i).getOtheruserProfilePic(), packetWrapper.getItemAt(i).getOtherUserId());
				}
				else{
					nextProfilePic(overrite);
				}
			}
			

		} else {
			Log.i(TAG, "no users exists");

		}
	}

	private void nextProfilePic(Boolean overrite) {
		i++;
		if (i < packetWrapper.getCount()) {

			if (!overrite) {
				if (!packetWrapper.getItemAt(i).getHasLocalProfilePic()) {
					if (packetWrapper.getItemAt(i).getHasWebProfilePic()) {
						downloadImage.downloadAndGetPath(packetWrapper.getItemAt(i).getOtheruserProfilePic(), packetWrapper.getItemAt(i).getOtherUserId());
					}
					else{
						nextProfilePic(overrite);
					}
				}
				else{
					nextProfilePic(overrite);
				}
				
			}
			else{
				if (packetWrapper.getItemAt(i).getHasWebProfilePic()) {
					downloadImage.downloadAndGetPath(packetWrapper.getItemAt(i).getOtheruserProfilePic(), packetWrapper.getItemAt(i).getOtherUserId());
				} 
				else{
					nextProfilePic(overrite);
				}
			}
			
			
		}
	}

}
