/*
 * Base for Robolectric tests that drive the app through AppHost. Before each test it clears chosen
 * static singletons by reflection and starts the stub server on a fresh temporary data folder;
 * after each test it stops the server. Tests launch the app, wait with until, and read the intents
 * the app asks for through started and click instead of letting them open. Other helpers fake
 * device state: a GPS position, a media store provider and a count of open file descriptors.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.location.LocationClient;
import com.lorlerex.push.PushPlatform;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import apphost.AppHost;
import stubserver.StubServer;

/**
 * Base of the app tests: each test gets the replacement server on a fresh copy of stubs/data and a
 * device host that starts the app from its launcher, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	protected final AppHost host = new AppHost();

	/**
	 * A fresh app process as far as the push platform and the last position go: their singletons
	 * and the location provider's request are dropped.
	 */
	@Before
	public void freshProcess() throws Exception {
		// Each pair names a class and a static field. Class.forName loads and initializes the
		// class first, and set(null, null) needs the field to be static and not final.
		String[][] statics = { { PushPlatform.class.getName(), "instance" }, { com.lorlerex.push.LocationManager.class.getName(), "instance" },
				{ LocationClient.class.getName(), "updatesIntent" }, { com.lorlerex.gogreece.classes.VGGSinglenton.class.getName(), "instance" } };
		for (String[] s : statics) {
			Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@Before
	public void startServer() throws Exception {
		AppHost.startServer(new File(Files.createTempDirectory("app-data").toFile(), "data"));
	}

	/** Starts the server again on a fresh copy of stubs/data whose file of that name is changed. */
	static void startServer(String file, java.util.function.UnaryOperator<String> change) throws Exception {
		// The file is read from data after AppHost.startServer, so it must exist there by then;
		// StubServer.start then serves the changed folder on port 80.
		File data = new File(Files.createTempDirectory("app-data").toFile(), "data");
		AppHost.startServer(data);
		File f = new File(data, file);
		Files.writeString(f.toPath(), change.apply(Files.readString(f.toPath())));
		StubServer.start(data, 80);
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	/**
	 * Settles until the condition holds (replies come in their own time: settle alone does not
	 * wait for them), at most 60 s, and returns the top screen.
	 */
	protected Activity until(BooleanSupplier condition) {
		// The condition is checked before each settle. When it already holds, one settle runs and
		// its screen is returned.
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.settle();
		}
		return host.settle();
	}

	/** The next screen the app asked for, taken before the host starts it (another app's, or another part's). */
	static Intent started() {
		// Each call takes the intent off the queue of recorded starts, so a second call gives the
		// next one, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the view and returns the intent it started, without starting that screen. */
	static Intent click(View v) {
		v.performClick();
		return started();
	}

	static Intent click(Activity a, int id) {
		return click(a.findViewById(id));
	}

	/** How many times the app holds the file of its own files with that name open. */
	static int openFiles(String name) throws Exception {
		int n = 0;
		// Every open descriptor of the whole test process is listed, and one closed between
		// listing and reading throws and counts as zero. Path.endsWith matches whole name parts,
		// so 6_big.jpg would not match beach_6_big.jpg.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				n += Files.readSymbolicLink(fd.toPath()).endsWith(name) ? 1 : 0;
			} catch (java.io.IOException gone) {
			}
		}
		return n;
	}

	/** The device's position, as its GPS last gave it; null turns location off. */
	protected static void position(Double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String p : lm.getAllProviders()) {
			// Given a latitude, only GPS stays enabled; with null every provider is off and no
			// last location is set.
			shadowOf(lm).setProviderEnabled(p, lat != null && p.equals(LocationManager.GPS_PROVIDER));
		}
		if (lat != null) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		}
	}

	/** The device's media store: a scanned file becomes a picture row, and the row gives back its file. */
	public static class Media extends ContentProvider {
		final List<String> files = new ArrayList<>();

		public Bundle call(String method, String path, Bundle extras) { // scan_file
			files.add(path);
			Bundle b = new Bundle();
			// Uris are numbered from 1 in scan order: the first scanned file gives .../media/1,
			// and query subtracts 1 to find it at index 0.
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
			return b;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { files.get(Integer.parseInt(uri.getLastPathSegment()) - 1) });
			return c;
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** The device's media store, empty. */
	protected static Media media() {
		return Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/** The app's first start with English chosen: the home screen. */
	protected Activity home() {
		host.launch();
		return host.tap("language_image_english");
	}
}
