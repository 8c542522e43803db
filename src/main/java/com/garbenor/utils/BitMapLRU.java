package com.garbenor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Thumbnails of picture files, kept in a memory cache of at most an eighth of the heap, least
 * recently used first out.
 */
public class BitMapLRU {

	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * The picture at path decoded at the largest power-of-two reduction that keeps it at least
	 * width x height. A cached thumbnail that its user has since recycled is decoded again. Null
	 * when the file cannot be decoded.
	 */
	public static Bitmap createBitmap(String path, int width, int height) {
		if (path == null) {
			return null;
		}
		String key = path + "_" + width + "x" + height;
		Bitmap cached = sCache.get(key);
		if (cached != null && !cached.isRecycled()) {
			return cached;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (width > 0 && height > 0) {
			while ((options.outWidth / (sample * 2)) >= width
					&& (options.outHeight / (sample * 2)) >= height) {
				sample *= 2;
			}
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null) {
			sCache.put(key, bitmap);
		}
		return bitmap;
	}
}
