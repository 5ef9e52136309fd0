package com.lorlerex.gogreece;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.location.LocationClient;
import com.lorlerex.push.LocationManager;
import com.lorlerex.push.PushPlatform;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import apphost.AppHost;
import stubserver.StubServer;

/**
 * Base of the job tests: each test gets the replacement server on a fresh copy of stubs/data and a
 * device host that starts the app from its launcher, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	protected final AppHost host = new AppHost();

	/**
	 * A fresh app process as far as the push platform goes: its singletons and the location
	 * provider's request are dropped.
	 */
	@Before
	public void freshProcess() throws Exception {
		String[][] statics = { { PushPlatform.class.getName(), "instance" }, { LocationManager.class.getName(), "instance" },
				{ LocationClient.class.getName(), "updatesIntent" } };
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

	@After
	public void stopServer() {
		StubServer.stop();
	}

	/** The app's first start with English chosen: the home screen. */
	protected Activity home() {
		host.launch();
		return host.tap("language_image_english");
	}
}
