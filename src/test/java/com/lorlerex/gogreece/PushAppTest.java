/*
 * Covers the push side as the app uses it: the home screen's registration saves a model, the
 * server's configuration turns on location reporting, GCM messages become notifications whose
 * intents open the inbox or the home screen, and the inbox lists, marks read and deletes messages.
 * push follows a message's path: a broadcast to the app's receiver, the GcmIntentService it
 * starts, run on the test thread, and then the notification read back from the
 * NotificationManager's shadow. Every test first calls registeredHome, so the platform is
 * registered and configured before anything is pushed.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.lorlerex.push.GcmIntentService;
import com.lorlerex.push.PushPlatform;
import com.lorlerex.push.PushPlatformModel;
import com.melrotia.common.Cacher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import apphost.AppHost;

/** The push platform as the app starts it, a push as the app receives it, and the inbox screen. */
public class PushAppTest extends PushRun {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theHomeScreenRegistersTheDeviceAndSavesIt() {
		registeredHome();
		// The model is read back from the file the platform saved it to, so the checks cover what
		// survives a restart as well as what is in memory.
		PushPlatformModel saved = (PushPlatformModel) Cacher.readObjectFromFile(app, "PushPlatformModel.pref");
		assertTrue(saved.isRegisteredOnServer());
		assertEquals("gogreece", saved.getAppId());
		assertEquals("1", saved.getDeviceId());
		assertEquals(32, saved.getSecret().length());
	}

	@Test
	public void theServersConfigurationStartsLocationReporting() {
		registeredHome();
		// updates are requested once the configuration (use_location, accuracy 2, 900 s) is applied
		waitFor(() -> LocationClient.deliverLocation(new Location("fused")));
		// waitFor retries deliverLocation until it reports success, which happens only once
		// updates have been requested.
		PushPlatformModel model = PushPlatform.getInstance().getModel();
		// Accuracy 2 shows up as PRIORITY_LOW_POWER, and 900 s shows up as 900000 ms.
		assertEquals(LocationRequest.PRIORITY_LOW_POWER, model.getLocationPriority());
		assertEquals(900000, model.getLocationRequestInterval());
		assertEquals("com.lorlerex.push.LocationService", shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** Hands the GCM receiver a push as GCM delivers it; returns the notification posted. */
	private Notification push(String m, String deliveryId, String inboxId, String rich) {
		// setPackage limits delivery to this app's receivers; m, d_id, i_id and rich are the
		// extras GCM carries, all as strings.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("m", m).putExtra("d_id", deliveryId).putExtra("i_id", inboxId).putExtra("rich", rich));
		// Idling the looper runs the receiver, which starts the intent service.
		shadowOf(Looper.getMainLooper()).idle();
		// The service is built from the intent the receiver started, and handleIntent runs its
		// work synchronously here.
		Robolectric.buildIntentService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		// Once handling ends, the wake lock taken for the message must already be released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications share NOTIFICATION_ID, so each push replaces the last and this lookup
		// always finds the newest.
		return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	@Test
	public void aPushNotificationOpensItsMessage() throws Exception {
		registeredHome();
		Notification notification = push("Concert tonight", "502", "2", "true");
		assertEquals("Concert tonight", shadowOf(notification).getContentText());
		freshProcess(); // the app's process has ended before the tap
		// Sending the pending intent in the new process shows that it carries everything the inbox
		// needs to load message 2.
		notification.contentIntent.send();
		Activity message = host.settle();

		assertTrue(message instanceof PushInboxActivity);
		assertTrue(AppHost.texts(message).contains("Concert tonight"));
		WebView body = (WebView) message.findViewById(R.id.push_webview);
		// The message body is shown by loading HTML into the WebView with loadDataWithBaseURL.
		assertEquals("<p>Concert at the Odeon at 21:00.</p>", shadowOf(body).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aPushWithACustomUrlOpensTheHomeScreenWithIt() {
		registeredHome();
		// With inbox id "0" and rich "false", the intent opens the home screen with the custom URL
		// found in the text; getSavedIntent reads it without sending it.
		Intent open = shadowOf(push("New deals this week: deal://3", "503", "0", "false").contentIntent).getSavedIntent();
		assertEquals(MainActivity2.class.getName(), open.getComponent().getClassName());
		assertEquals("deal://3", open.getStringExtra("com.lorlerex.gogreece.custom-url"));
	}

	@Test
	public void aPushWithoutARichEntryIsShown() {
		registeredHome();
		// A null rich extra must still produce a notification with the message text.
		assertEquals("Ferry times changed", shadowOf(push("Ferry times changed", "504", "0", null)).getContentText());
	}

	@Test
	public void aMessageNoLongerThereIsToldSo() throws Exception {
		registeredHome();
		// Inbox id 99 has no message behind it, so opening it ends in the not-available dialog.
		push("Old news", "599", "99", "true").contentIntent.send();
		host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.push_message_not_available), shadowOf(dialog).getMessage().toString());
	}

	/**
	 * getChildAt counts only rows that are laid out, which here are the first ones.
	 */
	private View row(Activity inbox, int position) {
		return ((ListView) inbox.findViewById(R.id.push_list)).getChildAt(position);
	}

	@Test
	public void theInboxListsReadsAndDeletesMessages() {
		registeredHome();
		Activity inbox = host.tap("inbox_button");
		List<String> texts = AppHost.texts(inbox);
		assertTrue(texts.indexOf("Concert tonight") < texts.indexOf("Welcome to Greece"));
		// An unread message is bold; after it is opened and the user goes back, its row is NORMAL.
		assertEquals(Typeface.BOLD, ((TextView) row(inbox, 0).findViewById(R.id.push_inbox_message)).getTypeface().getStyle());

		Activity message = host.tap(row(inbox, 0));
		assertTrue(AppHost.texts(message).contains("Concert tonight"));
		inbox = host.tap("back");
		assertEquals(Typeface.NORMAL, ((TextView) row(inbox, 0).findViewById(R.id.push_inbox_message)).getTypeface().getStyle());

		// The view tagged garbage is tapped before the rows' delete buttons are used.
		host.tap(inbox.getWindow().getDecorView().findViewWithTag("garbage"));
		// Each round deletes the top row and confirms the dialog, so the count goes from 2 to 1
		// and then 0, and the empty text follows.
		for (int i = 0; i < 2; i++) {
			host.tap(row(inbox, 0).findViewById(R.id.push_inbox_delete));
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.settle();
			assertEquals(1 - i, ((ListView) inbox.findViewById(R.id.push_list)).getAdapter().getCount());
		}
		assertTrue(AppHost.texts(inbox).contains("No messages"));
	}
}
