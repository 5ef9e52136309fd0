/*
 * Drives the events screen, opened at a given position, through its city and category strips and
 * its search box, then the page of one event. Strip entries and list rows are found by text with
 * the deals tests' row helper. A strip entry counts as chosen when its text has the SELECTED
 * colour. The page tests check the details, a tap on the phone number, the map flip and the video
 * link, and what is hidden when an event lacks those parts.
 */
package com.lorlerex.gogreece;

import static com.lorlerex.gogreece.DealsActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import apphost.AppHost;

/** The events list with its city and category strips and search, and the event page. */
public class EventsActivity2Test extends AppRun {

	/**
	 * Text colour of the chosen strip entry, as the ARGB int that getCurrentTextColor returns.
	 */
	private static final int SELECTED = 0xff128fde;

	/** The events screen, opened at that position. */
	private Activity events(double lat, double lng) {
		position(lat, lng);
		home();
		return host.tap("grid_menu_events");
	}

	private Activity search(Activity a, String text) {
		EditText search = (EditText) a.findViewById(R.id.events_text_search);
		search.setText(text);
		// Fires the keyboard's search action on the box, then returns the screen on top once the
		// host has settled.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return host.settle();
	}

	private static int color(Activity a, int strip, String name) {
		return ((TextView) row(a, strip, name)).getCurrentTextColor();
	}

	@Test
	public void nearestCityFirstThenStripsSearchAndARow() {
		// At this position the nearest city, Thessaloniki, and the Concerts category are chosen on
		// opening.
		Activity a = events(40.63, 22.94);
		assertEquals(SELECTED, color(a, R.id.events_locations_container, "Thessaloniki"));
		assertEquals(SELECTED, color(a, R.id.events_types_container, "Concerts"));
		assertTrue(AppHost.texts(a).contains("Jazz at the port"));

		host.tap(row(a, R.id.events_locations_container, "Athens"));
		assertEquals(SELECTED, color(a, R.id.events_locations_container, "Athens"));
		host.tap(row(a, R.id.events_types_container, "Theatre"));
		List<String> texts = AppHost.texts(a);
		assertTrue(texts.toString(), texts.contains("Antigone") && !texts.contains("Concert at the Odeon"));

		// The search finds a concert while Theatre is the chosen category, so it is not limited to
		// that category.
		search(a, "odeon");
		Activity info = host.tap(row(a, R.id.listview, "Concert at the Odeon"));
		assertEquals(EventInfoActivity.class, info.getClass());
		assertEquals("Concert at the Odeon", ((TextView) info.findViewById(R.id.eventinfo_text_name)).getText().toString());
	}

	@Test
	public void aSeasonWithoutEventsShowsTheEmptyList() throws Exception {
		// (?s) lets .* cross lines, and because it is greedy it runs to the last ']' in the file,
		// so everything from the events array on becomes an empty array.
		startServer("events.json", events -> events.replaceAll("(?s)\"events\": \\[.*\\]", "\"events\": []"));
		Activity a = events(37.97, 23.72);
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_list).getVisibility());
		// The latest dialog is the loading one, which must be dismissed even when there is nothing
		// to list.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
	}

	@Test
	public void aSearchThatMatchesNothingShowsTheEmptyList() {
		Activity a = search(events(37.97, 23.72), "opera");
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty_list).getVisibility());
		assertEquals(0, ((android.widget.ListView) a.findViewById(R.id.listview)).getCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured, so a finger finds the number
	public void eventPageShowsItsDetailsVideosAndMap() {
		Activity a = host.tap(row(search(events(37.97, 23.72), "concert"), R.id.listview, "Concert at the Odeon"));
		List<String> texts = AppHost.texts(a);
		assertTrue(texts.toString(), texts.containsAll(List.of("Odeon of Herodes Atticus\nDionysiou Areopagitou", "A symphony orchestra.",
				"Videos", "Trailer", "30-60 €", "◉ 10/07/2026 : 21:00 - 23:30\n\n◉ 11/07/2026 : 21:00", "☏ 2103241807")));
		TextView phones = a.findViewById(R.id.eventinfo_phones_info); // a finger on the number
		Layout layout = phones.getLayout();
		// x and y sit 2 pixels inside the first character of the number, counted from the view's
		// edge plus its padding, so the touch lands on the number's link.
		int at = phones.getText().toString().indexOf("2103241807");
		float x = phones.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at) + 2;
		float y = phones.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(at)) + 2;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a tap, which must start a tel:
		// intent.
		phones.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		phones.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals("tel:2103241807", started().getDataString());

		host.tap("eventinfo_layout_tabs");
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.eventinfo_viewflipper);
		assertEquals(R.id.eventinfo_mapview, flipper.getCurrentView().getId());
		assertEquals(37970800, ((MapView) flipper.getCurrentView()).getMapCenter().getLatitudeE6());
		host.tap("eventinfo_layout_tabs");
		assertEquals(0, flipper.getDisplayedChild());

		Intent video = click(a, R.id.events_youtube_row);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://media.example/widgets/vgg/videos/trailer.mp4", video.getDataString());
	}

	@Test
	public void eventWithoutPlacePricesPhonesOrVideosShowsLess() {
		Activity a = host.tap(row(search(events(37.97, 23.72), "antigone"), R.id.listview, "Antigone"));
		List<String> texts = AppHost.texts(a);
		assertTrue(texts.toString(), texts.containsAll(List.of("Plaka", "◉ 01/08/2026 : TBA")));
		// Parts with no data are left out: no videos, ticket prices or phones, and no arrow on the
		// tabs.
		assertFalse(texts.toString(), texts.contains("Videos") || texts.contains("Tickets") || texts.contains("Phones"));
		assertEquals(View.GONE, a.findViewById(R.id.eventinfo_image_arrow).getVisibility());
		host.tap("eventinfo_layout_tabs");
		// With no place, the tabs do not flip to a map.
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.eventinfo_viewflipper)).getDisplayedChild());
	}
}
