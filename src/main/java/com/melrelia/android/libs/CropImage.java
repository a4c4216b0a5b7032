package com.melrelia.android.libs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.melrelia.android.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen started through CropImageIntentBuilder. Shows the source image upright; Save writes
 * its largest centred square, scaled to outputX x outputY, as JPEG to the EXTRA_OUTPUT Uri.
 * The source is decoded in full before anything is written, as source and output may be one file.
 */
public class CropImage extends NoSearchActivity {

	private String TAG = "TAG";
	private Bitmap bitmap;
	private int outputX, outputY, outputQuality;
	private Uri saveUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		Intent intent = getIntent();
		outputX = intent.getIntExtra("outputX", 0);
		outputY = intent.getIntExtra("outputY", 0);
		outputQuality = intent.getIntExtra("outputQuality", 100);
		saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		bitmap = decodeUpright(intent.getData(), Math.max(outputX, outputY));
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.image)).setImageBitmap(bitmap);

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(save() ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Decodes the image with the largest power-of-two inSampleSize that keeps its shorter side at
	 * least minSide, then rotates it by its EXIF orientation. Returns null on failure.
	 */
	private Bitmap decodeUpright(Uri uri, int minSide) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(uri, options);
			int shorter = Math.min(options.outWidth, options.outHeight);
			if (shorter <= 0) {
				return null;
			}
			int sample = 1;
			while (shorter / (sample * 2) >= minSide) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap decoded = decode(uri, options);
			if (decoded == null) {
				return null;
			}
			int degrees = exifDegrees(uri);
			if (degrees == 0) {
				return decoded;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
		} catch (IOException | OutOfMemoryError e) {
			Log.e(TAG, "crop: cannot decode " + uri, e);
			return null;
		}
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = "file".equals(uri.getScheme())
				? new FileInputStream(uri.getPath())
				: getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** EXIF rotation in degrees; only file:// sources carry a readable path. */
	private int exifDegrees(Uri uri) throws IOException {
		if (!"file".equals(uri.getScheme())) {
			return 0;
		}
		switch (new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/** Writes the centred square, scaled to outputX x outputY; true when written. */
	private boolean save() {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		Bitmap scaled = Bitmap.createScaledBitmap(square, outputX, outputY, true);
		OutputStream out = null;
		try {
			out = "file".equals(saveUri.getScheme())
					? new FileOutputStream(saveUri.getPath())
					: getContentResolver().openOutputStream(saveUri);
			return scaled.compress(Bitmap.CompressFormat.JPEG, outputQuality, out);
		} catch (IOException e) {
			Log.e(TAG, "crop: cannot write " + saveUri, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "crop: cannot close " + saveUri, e);
				}
			}
		}
	}
}
