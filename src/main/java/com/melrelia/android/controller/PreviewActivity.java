/*
 * Shows one profile picture full size. onCreate reads the path that the calling screen left in
 * DataHolder and chooses the Picasso source from its form. Each branch scales the image to fit
 * inside the view. The up arrow finishes the activity.
 */
package com.melrelia.android.controller;

import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melrelia.android.R;
import com.melrelia.android.utils.UiUtils;
import com.melrelia.android.wrapper.DataHolder;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Shows the picture in DataHolder's picPath full size: a leading "/" is a local file, other text
 * a URL, and "" the default picture.
 */
public class PreviewActivity extends SherlockActivity {

	private String TAG = "TAG";
	ImageView previewImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.actionBarColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Profile picture");
		setContentView(R.layout.controller_preview);
		previewImage = (ImageView) findViewById(R.id.previewImage);

		// The caller must set picPath before starting this screen; a null value would fail the
		// first equals call.
		String picPath = DataHolder.getInstance().getPicPath();
		if (picPath.equals("")) {
			// The default picture is itself the image here, so this branch sets no placeholder.
			Picasso.with(getApplicationContext()).load(R.drawable.profile_pic)
					.fit().centerInside()
					.into(previewImage);
		} else if (picPath.startsWith("/")) {
			// Taken as an absolute file path, for example a picture saved on the device.
			Picasso.with(getApplicationContext()).load(new File(picPath))
					.placeholder(R.drawable.profile_pic)
					.fit().centerInside()
					.into(previewImage);
		} else {
			// Any other text is loaded as a URL, with the default picture shown until it arrives
			// or if loading fails.
			Picasso.with(getApplicationContext()).load(picPath)
					.placeholder(R.drawable.profile_pic)
					.fit().centerInside()
					.into(previewImage);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
