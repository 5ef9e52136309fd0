/*
 * Covers the deals screens: the category list with its map and near-me tabs, the deal page with
 * its map flip and its coupon claim by SMS or by the web, and My deals. A SIM operator that is not
 * accepted can neither claim nor open My deals. The static sim fixes the operator and device id
 * the app reads, and the static row finds a list row or strip label by its text; the events tests
 * use row too. Most tests go through deal, which opens a deal page from home, and others vary the
 * position, the served files or the pictures on disk.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import apphost.AppHost;
import de.android1.overlaymanager.ManagedOverlay;
import stubserver.StubServer;

/** Deals by category, the deal page with its claim, and My deals behind the operator check. */
public class DealsActivityTest extends AppRun {

	/** The device's SIM: its operator (MCC+MNC) and the device id. */
	static void sim(String operator, String deviceId) {
		// The values go on the shadow of the application's TelephonyManager, so every screen that
		// asks the system for it sees them.
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimOperator(operator);
		shadowOf(tm).setDeviceId(deviceId);
	}

	/** The row of a list, or the label of a strip, that shows that text. */
	static View row(Activity a, int container, String text) {
		ViewGroup g = (ViewGroup) a.findViewById(container);
		// Only attached children are searched, so a ListView row scrolled out of sight is not
		// found.
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			// Strip labels are TextViews themselves, while list rows hold their name in
			// listrow_text_name; a child with neither is skipped.
			TextView t = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.listrow_text_name);
			if (t != null && text.equals(t.getText().toString())) {
				return v;
			}
		}
		// The message lists every text on the screen, to show what was there instead.
		throw new AssertionError("no row " + text + " in " + AppHost.texts(a));
	}

	private Activity deal(String title) {
		home();
		host.tap("grid_menu_deals");
		return host.tap(row(host.top(), R.id.listview, title));
	}

	@Test
	public void dealsByCategoryOnAllMapAndNearMeTabs() {
		position(37.9715, 23.7257);
		home();
		Activity a = host.tap("grid_menu_deals");
		List<String> all = AppHost.texts(a);
		assertTrue(all.toString(), all.containsAll(List.of("Food", "Tavern: 20% off", "Plaka, Athens", "Free dessert", "Fun", "Cruise: two for one")));
		// Position 0 is not enabled, so the first entry of the list cannot be tapped like a deal.
		assertFalse(((ListView) a.findViewById(R.id.listview)).getAdapter().isEnabled(0));

		host.tap("deals_map");
		assertTrue(a.findViewById(R.id.deals_map).isSelected());
		assertEquals(View.VISIBLE, a.findViewById(R.id.deals_mapview).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.listview).getVisibility());
		ManagedOverlay pins = (ManagedOverlay) ((com.google.android.maps.MapView) a.findViewById(R.id.deals_mapview)).getOverlays().get(0);
		assertEquals(2, pins.size());

		host.tap("deals_near");
		List<String> near = AppHost.texts(a);
		assertTrue(near.toString(), near.contains("Tavern: 20% off"));
		// At this position the near tab keeps only the tavern, and a category drops out once none
		// of its deals is kept.
		assertFalse(near.toString(), near.contains("Free dessert") || near.contains("Fun"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the device's decoder leaves the stream open
	public void aRecycledRowKeepsItsOwnPictureAndHoldsNoFile() throws Exception {
		home();
		Activity a = host.tap("grid_menu_deals");
		// Both small pictures must be on disk first, so the deletion below removes a finished
		// file.
		until(() -> a.getFileStreamPath("deal_1_small.jpg").exists() && a.getFileStreamPath("deal_2_small.jpg").exists());
		a.deleteFile("deal_1_small.jpg");
		ListView list = a.findViewById(R.id.listview);
		View row = list.getAdapter().getView(1, null, list); // Tavern: its picture is downloaded again
		list.getAdapter().getView(2, row, list); // the row now shows Free dessert
		// The row was reused for Free dessert while the tavern's new download is still running;
		// when that download lands it must not replace the picture the row now shows.
		Drawable shown = ((ImageView) row.findViewById(R.id.listrow_image)).getDrawable();
		until(() -> a.getFileStreamPath("deal_1_small.jpg").exists());
		assertSame(shown, ((ImageView) row.findViewById(R.id.listrow_image)).getDrawable());
		// No stream on the other picture may stay open; the native graphics mode is what makes the
		// decoder hold one.
		assertEquals(0, openFiles("deal_2_small.jpg"));
	}

	@Test
	public void theMapWithoutAPositionShowsGreece() {
		position(null, 0);
		home();
		Activity a = host.tap("grid_menu_deals");
		host.tap("deals_map");
		com.google.android.maps.MapView map = a.findViewById(R.id.deals_mapview);
		// The centre is kept in micro-degrees, so dividing by 1E6 gives degrees to compare within
		// 0.001.
		assertEquals(38.95, map.getMapCenter().getLatitudeE6() / 1E6, 0.001);
		assertEquals(6, map.getZoomLevel());
	}

	@Test
	public void dealPageFlipsToItsMapAndClaimsBySms() {
		sim("20205", "356938035643809");
		Activity a = deal("Free dessert");
		assertTrue(AppHost.texts(a).toString(), AppHost.texts(a).containsAll(List.of("Free dessert", "A dessert with every meal.", "See on the map")));
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.dealinfo_flipper);
		// Tapping the locate text flips to the map and relabels the text; back then flips to the
		// details instead of leaving the page.
		host.tap("dealinfo_text_locate");
		assertEquals(R.id.dealinfo_mapview, flipper.getCurrentView().getId());
		assertEquals("Back to the details", ((TextView) a.findViewById(R.id.dealinfo_text_locate)).getText().toString());
		host.tap("back");
		assertEquals(0, flipper.getDisplayedChild());

		Intent sms = click(a, R.id.dealinfo_text_claim_coupon);
		assertEquals("sms:54321", sms.getDataString());
		assertEquals("SWEET", sms.getStringExtra("sms_body"));
	}

	@Test
	public void webClaimIsListedInMyDealsAndRefusedTheSecondTime() {
		sim("20205", "356938035643809");
		deal("Tavern: 20% off");
		Activity mine = host.tap("dealinfo_text_claim_coupon");
		assertEquals("Your coupon has been claimed.", ShadowToast.getTextOfLatestToast());
		List<String> texts = AppHost.texts(mine);
		assertTrue(texts.toString(), texts.containsAll(List.of("My deals", "Tavern: 20% off", "20% off every meal.\nValid every day.")));
		// Only the form of the code and of the end date is checked: eight hexadecimal digits, and
		// a year-month-day date.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("Code: [0-9A-F]{8}")));
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("Valid until \\d{4}-\\d\\d-\\d\\d")));
		// My deals hides its own header link.
		assertEquals(View.GONE, mine.findViewById(R.id.header_image_mydeals).getVisibility());

		Activity page = host.tap("back");
		host.tap("dealinfo_text_claim_coupon");
		// A second claim of the same coupon is refused with a toast, and the page stays on top.
		assertEquals("This coupon has already been claimed", ShadowToast.getTextOfLatestToast());
		assertEquals(page, host.top());
	}

	@Test
	public void anOperatorNotListedIsRefusedMyDealsAndTheClaim() {
		sim("26201", "356938035643809");
		Activity page = deal("Tavern: 20% off");
		host.tap("dealinfo_text_claim_coupon");
		assertEquals(page, host.top());
		String refused = page.getString(R.string.error_not_vodafone);
		assertEquals(refused, ShadowToast.getTextOfLatestToast());

		host.tap("header_image_mydeals");
		assertEquals(page, host.top());
		// Two toasts in all, one for each refusal, so neither tap showed anything else.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDealWithoutPlaceHasNoMap() {
		Activity a = deal("Cruise: two for one");
		assertEquals(View.GONE, a.findViewById(R.id.dealinfo_text_locate).getVisibility());
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.dealinfo_flipper)).getChildCount());
		// Without a place the map view is absent from the page, not just hidden.
		assertNull(a.findViewById(R.id.dealinfo_mapview));
	}

	@Test
	public void anErrorReplyLeavesTheDealsEmpty() throws Exception {
		// A fresh folder receives the served data, loses deals.json and is then served, so the
		// deals request finds no file.
		File data = new File(Files.createTempDirectory("app-data").toFile(), "data");
		AppHost.startServer(data);
		new File(data, "deals.json").delete();
		StubServer.start(data, 80);
		home();
		Activity a = host.tap("grid_menu_deals");
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_list).getVisibility());
		assertFalse(AppHost.texts(a).contains("Food"));
	}
}
