/*
 * Lets Volley's ImageLoader reuse decoded bitmaps keyed by URL. getBitmap and putBitmap pass
 * straight to LruCache, which drops the least recently used URLs once the summed sizeOf values
 * exceed the capacity.
 */
package com.melrelia.android;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory cache for Volley's ImageLoader, sized to an eighth of the heap, counted in KB.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageCache {

	public LruBitmapCache() {
		super(getDefaultLruCacheSize());
	}

	private static int getDefaultLruCacheSize() {
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// A 64 MB heap gives 65536 KB, so the capacity is 8192 KB.
		return maxMemory / 8;
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Integer division rounds down, so a bitmap under 1 KB weighs 0 against the capacity.
		return value.getRowBytes() * value.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}

}
