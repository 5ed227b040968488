/*
 * Keeps decoded bitmaps in memory, keyed by URL, for Volley's ImageLoader. The capacity and each
 * entry's size are both counted in kilobytes, so eviction starts once the summed kilobytes pass
 * the budget.
 */
package com.draratro.sie.http.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public static int getDefaultLruCacheSize() {
		// For example, a 256 MB heap limit gives 262144 KB, and an eighth of that is a 32768 KB
		// budget.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		return maxMemory / 8;
	}

	public BitmapLruCache() {
		this(getDefaultLruCacheSize());
	}

	public BitmapLruCache(int sizeInKiloBytes) {
		super(sizeInKiloBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// A 1000-pixel-wide ARGB bitmap has 4000 row bytes, so 500 rows give 2,000,000 / 1024 =
		// 1953 KB. Integer division counts bitmaps under 1 KB as zero.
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
