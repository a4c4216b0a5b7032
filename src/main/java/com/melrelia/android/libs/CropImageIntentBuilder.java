package com.melrelia.android.libs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the Intent that opens CropImage: a square crop of the source image, scaled to
 * outputX x outputY and written as JPEG to saveUri.
 */
public class CropImageIntentBuilder {

	private final int outputX;
	private final int outputY;
	private final Uri saveUri;
	private int outputQuality = 100;
	private Uri sourceImage;

	public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	/** JPEG quality, 0 to 100. */
	public CropImageIntentBuilder setOutputQuality(int outputQuality) {
		this.outputQuality = outputQuality;
		return this;
	}

	public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
		this.sourceImage = sourceImage;
		return this;
	}

	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, CropImage.class);
		intent.setData(sourceImage);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("outputQuality", outputQuality);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		return intent;
	}
}
