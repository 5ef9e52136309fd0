/*
 * Drives the g4a screens: the city and category spinners, the list of points a search gives, and
 * one point's details with their accessibility, photo and map tabs. Loading runs in the
 * background, so open, fromHome, list and details each wait until the screen they lead to has its
 * data. The search button's selected state marks the first screen as still loading. The city and
 * language lists are cached in the app's singleton, which newProcess empties before each test, and
 * one test relies on that cache surviving a stopped server.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import apphost.AppHost;
import stubserver.StubServer;

/** Greece4all: cities and categories, the list of a category, a point's details. */
public class Greece4allTest extends AppRun {

	@Before
	public void newProcess() {
		// Static state outlasts a test as no app process would: each test starts with nothing cached
		GoGreeceSingleton.getInstance().getG4aCities().clear();
		GoGreeceSingleton.getInstance().getG4aLanguages().clear();
	}

	@Test
	public void citiesWithTheirCategoriesAndTheWebsite() {
		Activity a = open();
		assertEquals(Arrays.asList("Greece4all", a.getString(R.string.g4a_main_top_text), "Athens", "Accommodation", "Search",
				"Visit greece4all.eu"), AppHost.texts(a));
		assertEquals(3, spinner(R.id.g4a_city_spinner).getCount());
		// Athens, the first city, offers two categories, and choosing the second city leaves one.
		assertEquals(2, spinner(R.id.g4a_category_spinner).getCount());
		choose(R.id.g4a_city_spinner, 1);
		assertEquals(1, spinner(R.id.g4a_category_spinner).getCount());
		Intent web = click(a, R.id.g4a_visit);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.greece4all.eu/", web.getDataString());
	}

	@Test
	public void germanUsersReachTheCities() {
		host.launch();
		host.tap("language_image_de");
		// A user who picks German on the language screen still reaches the same screen and city
		// list.
		assertEquals(Greece4allActivity.class, fromHome().getClass());
		assertEquals("Athens", spinner(R.id.g4a_city_spinner).getSelectedItem().toString());
	}

	@Test
	public void searchListsThePointsOfTheCategory() {
		open();
		choose(R.id.g4a_category_spinner, 1);
		Activity a = list();
		assertEquals(Arrays.asList("Greece4all", "Athens - Museums", "Acropolis Museum", "5.0(7)"), AppHost.texts(a));
		ViewGroup stars = a.findViewById(R.id.g4a_list_stars);
		// A rating of 5.0 fills all five stars.
		for (int i = 0; i < 5; i++)
			assertEquals(R.drawable.g4a_star, shadowOf(((ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aRowOpensItsDetails() {
		open();
		list();
		Activity a = details();
		assertEquals("Accessible Hotel", text(R.id.g4a_details_title));
		assertEquals("Fully accessible.", text(R.id.g4a_details_description));
		assertEquals("Phone: 2100000000\nE-mail: info@example.org", text(R.id.g4a_details_contact));
		assertEquals("Address: Athinas 1", text(R.id.g4a_details_location));
		// Accessibility first, two to a row in key order
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.g4a_details_group_viewflipper)).getDisplayedChild());
		assertTrue(a.findViewById(R.id.g4a_details_access).isSelected());
		View rows = a.findViewById(R.id.g4a_details_group_access_wrapper);
		assertEquals(Arrays.asList("Parking", "Access", "WC"), AppHost.texts(a).subList(2, 5));
		// Three labels at two to a row leave the second row's right item without a label, so that
		// label is hidden.
		assertEquals(View.INVISIBLE, ((ViewGroup) rows).getChildAt(1).findViewById(R.id.g4a_right_item)
				.findViewById(R.id.g4a_accessibility_label).getVisibility());
		host.tap("g4a_details_map");
		assertEquals(2, ((ViewFlipper) a.findViewById(R.id.g4a_details_group_viewflipper)).getDisplayedChild());
		MapView map = a.findViewById(R.id.g4a_details_group_mapview);
		// The map shows a single overlay for the point and is centred on it.
		assertEquals(1, map.getOverlays().size());
		GeoPoint pin = map.getMapCenter();
		assertEquals(37978000, pin.getLatitudeE6(), 10);
		assertEquals(23726000, pin.getLongitudeE6(), 10);
		Intent web = click(a, R.id.g4a_add_review);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.greece4all.eu/", web.getDataString());
	}

	@Test
	public void aPointWithoutAccessibilityOpensOnThePhoto() {
		open();
		choose(R.id.g4a_city_spinner, 1);
		assertEquals(Arrays.asList("Port Hotel", "0.0(0)"), AppHost.texts(list()).subList(2, 4));
		Activity a = details();
		// With no accessibility data the details open on the photo tab, child 0, and the contact
		// header is hidden.
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.g4a_details_group_viewflipper)).getDisplayedChild());
		assertTrue(a.findViewById(R.id.g4a_details_photo).isSelected());
		assertEquals(View.GONE, a.findViewById(R.id.g4a_details_contact_header).getVisibility());
	}

	@Test
	public void aCityWithoutCategoriesOffersNone() {
		Activity a = open();
		choose(R.id.g4a_city_spinner, 2);
		assertEquals("Patras", spinner(R.id.g4a_city_spinner).getSelectedItem().toString());
		assertEquals(0, spinner(R.id.g4a_category_spinner).getCount());
		// With no category the search does nothing, and the same screen stays on top.
		assertEquals(a, host.tap("g4a_search"));
	}

	@Test
	public void citiesAreKeptForTheLanguage() {
		open();
		host.tap("back");
		StubServer.stop();
		// The server is down, so the cities can only come from the cache filled by the first
		// visit, and the search button is not left in its loading state.
		Activity a = host.tap("grid_menu_g4a");
		assertEquals("Athens", spinner(R.id.g4a_city_spinner).getSelectedItem().toString());
		assertFalse(a.findViewById(R.id.g4a_search).isSelected());
	}

	@Test
	public void noCitiesShowsTheErrorAndCloses() {
		Activity home = home();
		StubServer.stop();
		Intent intent = click(home, R.id.grid_menu_g4a);
		// The screen is built from the intent home would send instead of being tapped open, so the
		// test holds it and can read it before it finishes.
		Activity a = Robolectric.buildActivity(Greece4allActivity.class, intent).setup().get();
		// Without cities, the category spinner still shows its prompt entry.
		assertEquals("Choose a category", ((Spinner) a.findViewById(R.id.g4a_category_spinner)).getSelectedItem().toString());
		until(a::isFinishing);
		assertEquals(a.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	/** Home, then the Greece4all screen once its cities are in. */
	private Activity open() {
		home();
		return fromHome();
	}

	/** The Greece4all screen opened from home once its cities are in, or home when it closes. */
	private Activity fromHome() {
		host.tap("grid_menu_g4a");
		// The screen counts as ready once the search button is no longer selected; if the screen
		// closed instead, home is on top and the wait ends too.
		return until(() -> !(host.top() instanceof Greece4allActivity) || !host.top().findViewById(R.id.g4a_search).isSelected());
	}

	private Activity list() {
		host.tap("g4a_search");
		// Waits for both the list screen and its first rows, since the points fill the list only
		// after the screen opens.
		return until(() -> host.top() instanceof Greece4allListActivity
				&& ((ListView) host.top().findViewById(R.id.g4a_list)).getChildCount() > 0);
	}

	/** Taps the first row of the list. */
	private Activity details() {
		host.tap(((ListView) host.top().findViewById(R.id.g4a_list)).getChildAt(0));
		// A non-empty title means the point's details have arrived.
		return until(() -> host.top() instanceof Greece4allDetailsActivity && text(R.id.g4a_details_title).length() > 0);
	}

	private Spinner spinner(int id) {
		return host.top().findViewById(id);
	}

	/** The user picks an entry of the spinner's list. */
	private void choose(int id, int position) {
		spinner(id).setSelection(position);
		host.settle();
	}

	private String text(int id) {
		// Trimming drops the surrounding whitespace, so the checks can match the bare text.
		return ((TextView) host.top().findViewById(id)).getText().toString().trim();
	}
}
