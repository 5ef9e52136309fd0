package com.lorlerex.gogreece;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.location.LocationClient;
import com.lorlerex.push.LocationManager;
import com.lorlerex.push.PushPlatform;

import org.junit.Before;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the push tests: each test runs in a fresh app process as far as the push platform goes
 * (its singletons and the location provider's request are dropped), and waitFor lets the
 * platform's background work and its callbacks run.
 */
public abstract class PushRun extends AppRun {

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

	/** Runs the main looper (and its clock) until the condition holds, at most 30 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The app's start: the home screen, once the device is registered and configured. */
	protected Activity registeredHome() {
		Activity home = home();
		waitFor(() -> PushPlatform.getInstance().getModel().isRegisteredOnServer()
				&& PushPlatform.getInstance().getModel().isUseLocation());
		return home;
	}
}
