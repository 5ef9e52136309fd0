/*
 * Extends AppRun with waitFor, which keeps running the main looper while background threads work,
 * and registeredHome, which opens home and waits until the push platform is registered and has a
 * configuration with location turned on.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorlerex.push.PushPlatform;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the push tests: waitFor lets the platform's background work and its callbacks run.
 */
public abstract class PushRun extends AppRun {

	/** Runs the main looper (and its clock) until the condition holds, at most 30 s. */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline uses wall-clock time, not the looper's clock, because background threads
		// run in real time.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round moves the looper's clock 100 ms so delayed posts can run, then sleeps 20
			// ms so other threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes an assertion failure, so the test fails instead of running
				// on.
				throw new AssertionError(e);
			}
		}
	}

	/** The app's start: the home screen, once the device is registered and configured. */
	protected Activity registeredHome() {
		Activity home = home();
		// Waiting for isUseLocation as well as registration ensures the server's configuration has
		// been applied, not just the registration.
		waitFor(() -> PushPlatform.getInstance().getModel().isRegisteredOnServer()
				&& PushPlatform.getInstance().getModel().isUseLocation());
		return home;
	}
}
