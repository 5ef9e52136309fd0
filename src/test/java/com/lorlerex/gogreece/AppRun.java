package com.lorlerex.gogreece;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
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
