/*
 * Shows remote pictures in ImageViews off the calling thread. displayImage records the view's
 * wanted file and answers at once from the memory cache; otherwise it queues loadBitmap on a pool
 * of three threads. The worker reads the file from the files folder, fetching it first when it is
 * absent, then decodes, caches and posts the bitmap through handler. The views map ties each view
 * to its latest file, so a late result for a reused view is dropped.
 */
package com.lorlerex.gogreece.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import com.lorlerex.gogreece.classes.DataCacher;
import com.melrotia.common.Cacher;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows pictures from URLs in ImageViews: the default drawable at once, then the picture. A
 * picture is kept as the file prefix + id in the files folder (Cacher.deleteOldFiles clears them
 * by that prefix) and in a memory cache; it is decoded to the width and height last set (0: any).
 */
public class ImageLoader {

	protected Context context;
	protected int defaultResourceId;
	protected String prefix;
	protected Handler handler;
	protected ExecutorService executor = Executors.newFixedThreadPool(3);

	private int width;
	private int height;
	/**
	 * The cache is weighed in bytes, not entries: sizeOf reports each bitmap's byte count, and the
	 * least recently used pictures are evicted once the total passes the limit.
	 */
	private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(memoryLimit(0.25f)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** The file each view shows last, so a recycled view does not get an older picture. */
	private Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * handler is one of the UI thread: the pictures are shown through it.
	 */
	public ImageLoader(Context context, int defaultResourceId, String prefix, Handler handler) {
		this.context = context;
		this.defaultResourceId = defaultResourceId;
		this.prefix = prefix;
		this.handler = handler;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * part is the share of the VM's maximum memory the cached pictures may take.
	 */
	public void setMemoryCacheLimit(float part) {
		memoryCache.resize(memoryLimit(part));
	}

	private static int memoryLimit(float part) {
		// Example: a 64 MB heap limit with part 0.25 allows 16777216 bytes; a product too large
		// for an int is clamped to Integer.MAX_VALUE by the cast.
		return (int) (Runtime.getRuntime().maxMemory() * part);
	}

	public void displayImage(String url, ImageView imageView, int id) {
		displayImage(url, imageView, String.valueOf(id));
	}

	public void displayImage(final String url, final ImageView imageView, String id) {
		final String fileName = prefix + id;
		// This is recorded before the cache lookup, so even a cache hit stops a pending load for
		// this view from showing an older file.
		views.put(imageView, fileName);
		Bitmap bitmap = memoryCache.get(fileName);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(defaultResourceId);
		// Width and height are copied now, so a later setWidth or setHeight does not change a load
		// already queued. The cache key holds no size, so a cached picture is reused whatever size
		// is set later.
		final int w = width, h = height;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(url, fileName, w, h);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(fileName, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// This runs on handler's thread. If the view was given another file
						// meanwhile, the bitmap stays cached but is not shown.
						if (fileName.equals(views.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * The picture of the file in the files folder, first downloaded from url when missing; null
	 * when it cannot be had. Blocks.
	 */
	protected Bitmap loadBitmap(String url, String fileName, int w, int h) {
		File file = context.getFileStreamPath(fileName);
		// An existing file is used as it is; only a missing one is fetched, and a false return
		// from cacheSoundToFile ends the load with null.
		if (!file.exists() && !DataCacher.cacheSoundToFile(context, fileName, url)) {
			return null;
		}
		return Cacher.readImageFromFile(file.getAbsolutePath(), w, h);
	}
}
