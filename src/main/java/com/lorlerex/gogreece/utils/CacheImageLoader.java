package com.lorlerex.gogreece.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The ImageLoader of map markers: it loads a picture into a memory cache keyed by its URL and
 * tells a callback, on the UI thread, so the markers can be drawn again with it.
 */
public class CacheImageLoader extends ImageLoader {

	public interface BitmapDisplayCallback {
		public void onLoadBitmap(String id, Bitmap bitmap);
	}

	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/** Each URL is loaded once: a marker asks on every drawing until its picture is cached. */
	private Set<String> requested = Collections.synchronizedSet(new HashSet<String>());

	public CacheImageLoader(Context context, int defaultIconResourceId, String prefix, Handler handler) {
		super(context, defaultIconResourceId, prefix, handler);
	}

	/**
	 * The icon to draw while a picture is missing.
	 */
	public int getDefaultIconResourceId() {
		return defaultResourceId;
	}

	public Map<String, Bitmap> getMemoryCache() {
		return memoryCache;
	}

	/**
	 * Loads the picture at url (kept as the file prefix + id) into the memory cache, then calls
	 * callback with id on the UI thread. A picture that cannot be had calls nothing.
	 */
	public void loadCacheImage(final String url, final String id, final BitmapDisplayCallback callback) {
		if (!requested.add(url)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url, prefix + id, 0, 0);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onLoadBitmap(id, bitmap);
					}
				});
			}
		});
	}
}
