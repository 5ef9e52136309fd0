package com.lorlerex.gogreece.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Static helpers that store cached images and downloaded sounds in the app's private files
 * directory, the same directory that Context.openFileOutput and getFileStreamPath use.
 */
public class DataCacher {

	public static boolean deleteFile(Context c, String fname) throws Exception {
		return c.deleteFile(fname);
	}

	/**
	 * Returns a file stream with the given filename, opened as private to the app.
	 * Returns null when the file could not be opened.
	 */
	public static FileOutputStream getCacheFileStream(Context c,
			String filename) {

		FileOutputStream f = null;

		try {
			// Creates the named file or truncates an existing one. On FileNotFoundException the
			// failure is logged and null is returned.
			f = c.openFileOutput(filename, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			error("couldn't find " + filename);
		}

		return f;

	}

	/**
	 * Saves a bitmap to a file. Returns false when the file could not be
	 * written.
	 * 
	 * @throws Exception
	 */
	public static boolean cacheBitmapToFile(Context c, String filename,
			Bitmap bmp) throws Exception {
		// Because w2h is false, no scaling is done, so the 0x0 size is never used.
		return cacheBitmapToFile(c, filename, bmp, 0, 0, false);
	}

	/**
	 * Saves a bitmap to a file. Returns false when the file could not be
	 * written.
	 * 
	 * @throws Exception
	 */
	public static boolean cacheBitmapToFile(Context c, String filename,
			Bitmap bmp, int w, int h, boolean w2h) throws Exception {

		boolean cached = false;

		if (bmp == null) {

			debug("got no image - skipping write");

		} else if (filename == null) {

			debug("got no filename - skipping write");

		} else {

			// Without w2h the bitmap is written at its own size, and w and h are ignored.
			if (w2h) {

				bmp = scaleBitmap(c, bmp, w, h, w2h);
			}

			FileOutputStream f = getCacheFileStream(c, filename);
			if (f == null) {
				return false;
			}

			// The format comes from the filename suffix: "png" is lossless, "jpg" is JPEG at
			// quality 90. Any other suffix writes no bytes, but the file is still created and the
			// method still returns true.
			if (filename.endsWith("png")) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
			} else if (filename.endsWith("jpg")) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, f);
			}

			f.close();

			debug("file written: " + filename);

			cached = true;
		}

		return cached;
	}

	/**
	 * Scales a bitmap to the requested size. When w2h is set, the aspect ratio
	 * is kept, using the larger of the two scale factors.
	 */
	public static Bitmap scaleBitmap(Context c, Bitmap bmp, int w, int h,
			boolean w2h) {

		if (w2h) {

			int actual_h = bmp.getHeight();
			int actual_w = bmp.getWidth();

			debug("bitmap size: " + actual_w + "x" + actual_h);

			debug("size requested: " + w + "x" + h);

			double h_scale = (double) h / actual_h;
			double w_scale = (double) w / actual_w;

			debug("scaleY=" + h_scale);
			debug("scaleX=" + w_scale);

			// Taking the larger factor makes the result cover the requested box. For example,
			// 200x100 requested as 100x100 gives factors 0.5 and 1.0, so the bitmap stays 200x100.
			double scale = Math.max(h_scale, w_scale);

			// Flooring can leave a side one pixel short of the requested size.
			h = (int) Math.floor(actual_h * scale);
			w = (int) Math.floor(actual_w * scale);

			debug("bitmap new size: " + w + "x" + h);

		}

		// A filter value of false means nearest-neighbour sampling, with no bilinear smoothing.
		return Bitmap.createScaledBitmap(bmp, w, h, false);
	}

	/**
	 * Downloads the file at the given url and saves it to the cache.
	 */
	public static boolean cacheSoundToFile(Context c, String filename,
			String url) {

		boolean cached = false;

		if (url == null) {

			debug("got no url - skipping write");

		} else if (filename == null) {

			debug("got no filename - skipping write");

		} else {
			FileOutputStream fos;
			// The target file exists before the download starts. A failed download would leave a
			// partial file, which the catch block removes.
			fos = getCacheFileStream(c, filename);
			InputStream input = null;

			try {

				OutputStream output;

				URL server_url = new URL(url);
				URLConnection connection = server_url.openConnection();
				connection.connect();

				// download the file
				input = new BufferedInputStream(server_url.openStream());
				output = fos;

				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				cached = true;
			} catch (Exception e) {
				debug("there was an error downloading the file");
				try {
					if (input != null) input.close();
					if (fos != null) fos.close();
				} catch (Exception ignored) {
				}
				// Removing the partial file keeps soundFileExists from reporting a truncated
				// download as cached.
				c.deleteFile(filename);
				e.printStackTrace();
			}
		}

		return cached;
	}

	/**
	 * Checks if a sound file with the given filename exists.
	 */
	public static boolean soundFileExists(Context c, String filename) {

		return c.getFileStreamPath(filename).exists();
	}

	/**
	 * Checks if a picture file with the given filename exists.
	 */
	public static boolean pictureFileExists(Context c, String filename) {

		return c.getFileStreamPath(filename).exists();
	}

	// debug output is disabled
	private static void debug(String message) {
	}

	private static void error(String message) {
		Log.e("com.lorlerex.gogreece.DataCacher", message);
	}

}
