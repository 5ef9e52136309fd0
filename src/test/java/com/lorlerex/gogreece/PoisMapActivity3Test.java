/*
 * Drives the points-of-interest map screen under Robolectric and checks what it shows and what it
 * saves. Each test starts the screen from another activity with prefixed extras, runs the main
 * looper until markers or the popup appear, then reads the overlays, the popup's buttons, the
 * saved filter bits and the intents the buttons fire. open builds and starts the intent, tapMap
 * turns a latitude and longitude into a touch on the map, markers counts the POI overlay, and
 * fetched and popupShown wait for loading. Steps must come in order: a filter tap, then a wait for
 * the marker count, then the preferences read, because the overlay and the preference change only
 * after the looper runs.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.Favorite;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import apphost.AppHost;
import stubserver.StubServer;

/**
 * The points-of-interest map. Each test starts it from the screen on top with the extras its
 * callers put: Beaches' "near me" button (filter 64, zoom 12, autolocate) and a POI row of
 * Favourites (poi_id).
 */
public class PoisMapActivity3Test extends AppRun {

	/**
	 * Reads the extras as key and value pairs and prefixes each key with the package, so
	 * ("poi_id", 1) becomes the int extra "com.lorlerex.gogreece.poi_id" = 1. A value that is
	 * neither Boolean nor Integer fails the Integer cast, and an odd count reads past the array's
	 * end.
	 */
	private Activity open(Activity from, Object... extras) {
		Intent intent = new Intent(from, PoisMapActivity3.class);
		for (int i = 0; i < extras.length; i += 2) {
			String key = "com.lorlerex.gogreece." + extras[i];
			if (extras[i + 1] instanceof Boolean) intent.putExtra(key, (Boolean) extras[i + 1]);
			else intent.putExtra(key, (Integer) extras[i + 1]);
		}
		from.startActivity(intent);
		// Returns what host.settle() reports once the start has run, and the tests use that as the
		// map screen.
		return host.settle();
	}

	/** A finger tap on the map just above a point, where its pin is drawn. */
	static void tapMap(MapView map, double lat, double lng) {
		// GeoPoint takes microdegrees, so 37.9715 becomes 37971500, with the cast dropping any
		// fraction. A null second argument makes toPixels allocate the Point it returns.
		android.graphics.Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same pixel, 50 ms apart, form a tap rather than a drag; the 8
		// pixels upward aim at the pin drawn above the point.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 8, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 8, 0));
	}

	private static MapView map(Activity a) {
		return (MapView) a.findViewById(R.id.pois_mapview_map);
	}

	/** The markers shown: the POI overlay sits above the location overlay. */
	private static int markers(Activity a) {
		// Index 1 relies on the overlay order named above, and the cast fails if another overlay
		// type sits there.
		return ((ItemizedOverlay<?>) map(a).getOverlays().get(1)).size();
	}

	/** Waits for the markers fetch that "locate me" starts a second after the fix. */
	private void fetched(Activity a) {
		// Advancing the looper clock by 1.5 s runs the fetch posted a second after the fix; the
		// loader image going GONE then marks the fetch as finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		until(() -> a.findViewById(R.id.pois_image_loader).getVisibility() == View.GONE);
	}

	private void popupShown(Activity a) {
		until(() -> a.findViewById(R.id.pois_popup_init).getVisibility() == View.VISIBLE);
	}

	@Test
	public void nearMeMapShowsTheChosenFiltersAndThePopupOfATappedMarker() {
		position(37.9838, 23.7275);
		// The same extras Beaches' "near me" button puts: filter 64, zoom 12 and autolocate on.
		Activity map = open(home(), "filter", 64, "zoom_level", 12, "autolocate", true);
		fetched(map);
		assertEquals(0, markers(map)); // no beach near the centre of Athens
		host.tap("pois_footer_image_filters");
		host.tap("pois_image_filter2"); // sightseeing
		until(() -> markers(map) == 1);
		// 68 is 64 | 4, so switching sightseeing on adds bit 4 to the starting filter 64 and
		// stores the result.
		assertEquals(68, map.getSharedPreferences("gogreeece_prefs", Context.MODE_PRIVATE).getInt("pois_layer_filter", 0));

		tapMap(map(map), 37.9715, 23.7257);
		popupShown(map);
		host.tap("pois_popup_init");
		List<String> texts = AppHost.texts(map);
		// The popup's text that follows the name must hold the phone number, so the assertion
		// depends on the order of the texts.
		assertTrue(texts.toString(), texts.get(texts.indexOf("Acropolis") + 1).contains("2103214172"));
		assertEquals("tel:2103214172", click(map, R.id.pois_popup_image_telephone).getDataString());
		assertEquals("http://www.example.org/acropolis", click(map, R.id.pois_popup_image_web).getDataString());
		// INVISIBLE keeps the mail button's space for a point with no address, while the booking
		// row is removed entirely with GONE.
		assertEquals(View.INVISIBLE, map.findViewById(R.id.pois_popup_image_mail).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.pois_popup_booking).getVisibility());

		host.tap("pois_popup_image_favorite");
		// get(0) expects this to be the only favourite; type 5 and item 2 are what the popup of
		// POI 2 saves.
		Favorite f = new Database(map).getFavorites().get(0);
		assertEquals(5, f.getType());
		assertEquals(2, f.getItemID());
		assertEquals("Acropolis", f.getName());
		assertEquals(FavoritesActivity.class.getName(), click(map, R.id.pois_footer_image_favorites).getComponent().getClassName());
	}

	@Test
	public void hotelTappedAfterAPointWithoutDetailsShowsCallMailWebAndBooking() {
		Activity home = home();
		position(37.968, 23.724); // at the hotel
		Activity map = open(home, "poi_id", 1); // Syntagma station: no phone, mail or website
		popupShown(map);
		// 37975500 is the first point's latitude in microdegrees, so the map centres on poi_id 1
		// at zoom 18.
		assertEquals(37975500, map(map).getMapCenter().getLatitudeE6());
		assertEquals(18, map(map).getZoomLevel());
		// The same three views are checked first as INVISIBLE and then as VISIBLE, which shows
		// that the popup resets its buttons for every point it shows.
		int[] buttons = { R.id.pois_popup_image_telephone, R.id.pois_popup_image_mail, R.id.pois_popup_image_web };
		for (int id : buttons)
			assertEquals(View.INVISIBLE, map.findViewById(id).getVisibility());

		host.tap("pois_footer_image_locateme");
		fetched(map);
		tapMap(map(map), 37.968, 23.724);
		// popupShown would pass at once because the station's popup is still visible, so the test
		// waits for the name to change to the hotel's.
		until(() -> ((TextView) map.findViewById(R.id.pois_popup_init_name)).getText().toString().contains("Hotel"));
		for (int id : buttons)
			assertEquals(View.VISIBLE, map.findViewById(id).getVisibility());
		host.tap("pois_popup_init");
		String text = ((TextView) map.findViewById(R.id.pois_popup_text)).getText().toString();
		assertTrue(text, text.contains("Price from 120") && text.contains("Rating 8.9"));

		assertEquals("http://hotels.example/widgets/vgg/book.asp?hotel=1", click(map, R.id.pois_popup_booking).getDataString());
		// The mail button starts a chooser, and the send intent sits in its EXTRA_INTENT.
		Intent mail = click(map, R.id.pois_popup_image_mail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@acropolisview.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void filterTurnedOffStaysOffWhenTheMapOpensAgain() {
		Activity home = home();
		position(37.9715, 23.7257); // at the Acropolis
		Activity map = open(home, "poi_id", 2);
		popupShown(map);
		host.tap("pois_footer_image_locateme");
		fetched(map);
		assertEquals(1, markers(map));
		host.tap("pois_footer_image_filters");
		host.tap("pois_image_filter2");
		until(() -> markers(map) == 0);
		// Bit 4, sightseeing, must be cleared, while bit 1024 stays set, so toggling changes only
		// its own bit.
		int saved = map.getSharedPreferences("gogreeece_prefs", Context.MODE_PRIVATE).getInt("pois_layer_filter", 0);
		assertEquals(0, saved & 4);
		assertEquals(1024, saved & 1024);

		host.tap("back");
		// Opened again from the same home screen, the screen has to read the saved filter from
		// preferences; the icon's drawable and an empty overlay both show that it does.
		Activity again = open(home, "poi_id", 2);
		popupShown(again);
		ImageView sightseeing = (ImageView) again.findViewById(R.id.pois_image_filter2);
		assertEquals(R.drawable.pois_filter2, shadowOf(sightseeing.getDrawable()).getCreatedFromResId());
		host.tap("pois_footer_image_locateme");
		fetched(again);
		assertEquals(0, markers(again));
	}

	@Test
	public void popupWithoutNetworkShowsTheErrorAndCloses() {
		Activity home = home();
		// Stopping the server before the screen opens makes the popup's load fail; the screen then
		// closes and leaves home on top with the network error toast.
		StubServer.stop();
		open(home, "poi_id", 2);
		until(() -> host.top() == home);
		assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}
}
