/*
 * Exercises the push platform against the stub server, mostly after PushRun's registeredHome has
 * run. Each test changes PushPlatform's model, makes one or more of its freeTags, device, register
 * or configuration calls, and then checks the model and the server's stored device record.
 * Platform calls answer through success and failure callbacks, and call() turns them into a
 * boolean. The server record is read straight from StubServer's static data, so a test sees what
 * was stored rather than what a call answered.
 */
package com.lorlerex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.location.LocationClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlerex.gogreece.PushRun;
import com.lorlerex.push.model.FreeTag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import stubserver.StubServer;

/** The push platform's calls after the app's start: locations, free tags, device, and their failures. */
public class PushPlatformTest extends PushRun {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs a platform call: true when its success callback ran, false when its failure did. */
	private static boolean call(BiConsumer<Runnable, Runnable> action) {
		// A one-element array, because the lambdas can only capture effectively final locals; null
		// means neither callback has run yet.
		final Boolean[] result = { null };
		action.accept(() -> result[0] = true, () -> result[0] = false);
		// This relies on waitFor returning only after a callback has set the flag, because a null
		// left here would make the unboxing on return throw NullPointerException.
		waitFor(() -> result[0] != null);
		return result[0];
	}

	private static String tags(PushPlatformModel model) {
		// A TreeMap sorts the keys, so the string does not depend on the model's tag order; for
		// example, interest comes before lang in {interest=[beaches, food], lang=[en]}.
		Map<String, Object> tags = new TreeMap<>();
		for (FreeTag tag : model.getFreeTags()) {
			tags.put(tag.getKey(), tag.getValues());
		}
		return tags.toString();
	}

	/** The server's record of the registered device. */
	@SuppressWarnings("unchecked")
	private static JsonObject serverDevice() throws Exception {
		// Reads StubServer's private static map by reflection; get(null) is enough because the
		// field is static.
		Field data = StubServer.class.getDeclaredField("data");
		data.setAccessible(true);
		JsonElement devices = ((Map<String, JsonElement>) data.get(null)).get("devices");
		// Takes the first device: a missing devices entry throws NullPointerException and an empty
		// array throws IndexOutOfBoundsException.
		return devices.getAsJsonArray().get(0).getAsJsonObject();
	}

	private static JsonArray serverLocations() throws Exception {
		return serverDevice().getAsJsonArray("locations");
	}

	@Test
	public void aLocationFromTheProviderReachesTheServer() throws Exception {
		registeredHome();
		Location fix = new Location("fused");
		fix.setLatitude(37.98);
		fix.setLongitude(23.72);
		// deliverLocation answers false until updates have been requested, so waiting on it
		// retries until a PendingIntent is there to fire.
		waitFor(() -> LocationClient.deliverLocation(fix));
		// The fired PendingIntent is only recorded as a started service, so the test builds
		// LocationService with that intent and makes it handle it.
		Robolectric.buildIntentService(LocationService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		// An empty pending list is taken as the sign that the fix was sent, and the server is then
		// checked for exactly that one location.
		waitFor(() -> PushPlatform.getInstance().getModel().getPushLocations().isEmpty());
		assertEquals(1, serverLocations().size());
		assertEquals(37.98, serverLocations().get(0).getAsJsonObject().get("lat").getAsDouble(), 0.001);
	}

	@Test
	public void freeTagsAndDeviceDetailsComeFromTheServer() throws Exception {
		registeredHome();
		PushPlatform push = PushPlatform.getInstance();
		PushPlatformModel model = push.getModel();
		// Two values under one key and an override under another, so both kinds of pending change
		// go out in the first sync.
		model.addFreeTag("interest", "beaches");
		model.addFreeTag("interest", "food");
		model.overrideFreeTag("lang", "en");
		assertEquals(1, model.getToAddFreeTags().size()); // one pending entry a key
		assertTrue(call((ok, failed) -> push.freeTags(app, ok, failed)));
		assertEquals("{interest=[beaches, food], lang=[en]}", tags(model));
		model.removeFreeTag("interest", "food");
		assertTrue(call((ok, failed) -> push.freeTags(app, ok, failed)));
		assertEquals("{interest=[beaches], lang=[en]}", tags(model));

		// Written straight into the server's record, so only a device call that pulls the details
		// can bring it into the model.
		serverDevice().addProperty("alias", "Maria");
		assertTrue(call((ok, failed) -> push.device(app, ok, failed)));
		assertEquals("Maria", model.getAlias());
		assertTrue(model.isOpt());
		assertEquals(2, model.getBadge());
		// a refused call keeps the details
		model.setSecret("0123456789abcdef0123456789abcdef");
		assertFalse(call((ok, failed) -> push.device(app, ok, failed)));
		assertEquals("Maria", model.getAlias());
	}

	@Test
	public void aSentTagChangeDoesNotUndoALaterOne() {
		registeredHome();
		PushPlatform push = PushPlatform.getInstance();
		PushPlatformModel model = push.getModel();
		// The override is sent first; the later add must join it rather than be undone by a resend
		// of the old override, which gives [en, de].
		model.overrideFreeTag("lang", "en");
		assertTrue(call((ok, failed) -> push.freeTags(app, ok, failed)));
		model.addFreeTag("lang", "de");
		assertTrue(call((ok, failed) -> push.freeTags(app, ok, failed)));
		assertEquals("{lang=[en, de]}", tags(model));
	}

	@Test
	public void aBadSignatureFailsAndKeepsTheChangesPending() {
		registeredHome();
		PushPlatform push = PushPlatform.getInstance();
		PushPlatformModel model = push.getModel();
		model.addFreeTag("interest", "beaches");
		model.setSecret("0123456789abcdef0123456789abcdef");
		assertFalse(call((ok, failed) -> push.freeTags(app, ok, failed)));
		// After the refusal, no server values reach the model and the add stays pending.
		assertEquals("{}", tags(model));
		assertEquals(1, model.getToAddFreeTags().size());
	}

	@Test
	public void theRetriesOfACallBeforeRegistrationDoNotHoldUpTheAppsTasks() {
		// as the home screen's call while the device is not registered yet: it sleeps and retries
		PushPlatform.getInstance().configuration(app, null, null);
		long asked = System.currentTimeMillis();
		long[] ran = { 0 };
		// AsyncTask.execute queues tasks on one serial executor, so this task would wait behind
		// the retries if they ran there; it must start within 900 ms.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ran[0] = System.currentTimeMillis();
				return null;
			}
		}.execute();
		waitFor(() -> ran[0] != 0);
		assertTrue(ran[0] - asked < 900);
	}

	@Test
	public void aCallBeforeRegistrationSucceedsOnceItHasRun() {
		PushPlatform push = PushPlatform.getInstance();
		final Boolean[] result = { null };
		// The callback checks the badge when it runs, so it passes only if the queued call really
		// fetched the device after registration.
		push.device(app, () -> result[0] = push.getModel().getBadge() == 2, () -> result[0] = false);
		registeredHome();
		waitFor(() -> result[0] != null);
		assertTrue(result[0]);
	}

	@Test
	public void aRefusedRegistrationLeavesTheDeviceUnregistered() {
		PushPlatform push = PushPlatform.getInstance();
		push.getModel().init("gogreece", "not-the-secret", "584302917365", 1);
		assertFalse(call((ok, failed) -> push.register(app, "token", ok, failed)));
		assertNull(push.getModel().getDeviceId());
		assertFalse(push.getModel().isRegisteredOnServer());
	}
}
