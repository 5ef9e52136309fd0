package com.lorlerex.gogreece.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the picture at a URL on the thread that runs it, then calls callback() on that same
 * thread; getBitmap() is null when the download failed.
 */
public abstract class BitmapFromUrl implements Runnable {

	private String url;
	private Bitmap bitmap;

	public BitmapFromUrl(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		try {
			InputStream in = new URL(url).openStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		callback();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public abstract void callback();
}
