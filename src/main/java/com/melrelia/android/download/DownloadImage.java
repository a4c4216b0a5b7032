/*
 * Downloads one image with Picasso, writes it as a PNG under a hidden app folder on external
 * storage, and reports the result through the two DownloadInterface callbacks, which are empty
 * here and meant to be overridden. downloadAndGetPath stores the user id, then Picasso hands the
 * bitmap to the target field. The target names the file from that id, writes it, and calls back
 * with the absolute path, or reports an error.
 */
package com.melrelia.android.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.melrelia.android.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadImage implements DownloadInterface {

	private String TAG = "TAG";

	Activity activity;
	Context context;
	private String pathToLocalFile;

	public DownloadImage(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	/**
	 * Kept in a field because Picasso holds only a weak reference to a Target, so a local variable
	 * could be collected before the bitmap arrives.
	 */
	private Target target = new Target() {

		@Override
		public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
			// Writing the file runs on a new thread so it stays off the thread that delivers the
			// bitmap. Both callbacks go back to the main thread, where the next download starts.
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						// If the parent folder is missing this throws, which leads to the catch
						// and onErrorCompleted; an existing file is truncated and overwritten.
						File file = new File(createImageFileForStorage());
						file.createNewFile();
						FileOutputStream ostream = new FileOutputStream(file);
						try {
							// PNG is lossless, so the quality value of 100 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
						} finally {
							ostream.close();
						}
						main.post(new Runnable() {
							@Override
							public void run() {
								onDowloadCompleted(pathToLocalFile);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						main.post(new Runnable() {
							@Override
							public void run() {
								onErrorCompleted();
							}
						});
					}
				}
			}).start();
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			onErrorCompleted();
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}
	};
	private String userLocalId;

	public void downloadAndGetPath(final String urlOnTheWeb, String userLocalId) {
		this.userLocalId = userLocalId;
		Picasso.with(context).load(urlOnTheWeb)
				.placeholder(R.drawable.profile_pic).into(target);

	}

	@SuppressLint("SimpleDateFormat")
	private String createImageFileForStorage() throws IOException {

		// For user id 42 the file is IMAGE_42_.png in the hidden app folder, so downloading the
		// same user again replaces the same file.
		String imageFileName = "IMAGE_" + userLocalId + "_";
		String storageDir = Environment.getExternalStorageDirectory() + "/."
				+ context.getResources().getString(R.string.app_name) + "/";

		File image = new File(storageDir + imageFileName + ".png");

		pathToLocalFile = image.getAbsolutePath();
		return pathToLocalFile;
	}

	@Override
	public void onDowloadCompleted(String pathToImage) {

	}

	@Override
	public void onErrorCompleted() {

	}
}
