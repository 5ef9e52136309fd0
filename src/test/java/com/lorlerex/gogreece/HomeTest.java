/*
 * Robolectric tests that drive the app through the host: the first-start language choice, the home
 * pager and drawer, the menu grid and its buttons, the offline dialog, the home city search and
 * custom URLs. Each test starts from the home screen or the language screen and checks views,
 * saved preferences or the intent a tap starts. Several tests stop StubServer partway through, so
 * that the later checks can only pass on data the app already saved. They rely on helpers
 * inherited from HomeRun, such as search, openCity and homeWithCities.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import apphost.AppHost;
import stubserver.StubServer;

/** Language choice, home screen, home city search, custom URLs. */
public class HomeTest extends HomeRun {

	@Test
	public void firstStartSavesTheChosenLanguage() {
		// On the first launch the language screen comes up. Back does not leave it, because the
		// next tap still finds the Greek image there.
		assertTrue(host.launch() instanceof LanguageActivity);
		host.tap("back");
		assertTrue(host.tap("language_image_greek") instanceof MainActivity2);
		// Choosing Greek stores language id 1 and locale "el_gr". Both are read with defaults (0
		// and null) that would make these asserts fail if nothing were saved.
		assertEquals(1, prefs().getInt("language_id", 0));
		assertEquals("el_gr", prefs().getString("locale", null));
		// The search waits until cities_cache holds a nonzero value, so the city list has arrived
		// before anything is typed.
		until(() -> prefs().getLong("cities_cache", 0) != 0);
		// The Greek prefix "θεσ" matches one row, shown by its Greek name, so the list follows the
		// chosen language.
		ListView lv = search("θεσ");
		assertEquals(1, lv.getCount());
		assertEquals("Θεσσαλονίκη", text(lv.getChildAt(0), R.id.listrow_text_name));
	}

	@Test
	public void homeRemembersItsPageAndOpensTheDrawer() {
		Activity home = homeWithCities();
		ImageView dot = (ImageView) home.findViewById(R.id.explore_image_flipper_position);
		// The dot image shows the page: flipper_3_1 on page 0 of three, and flipper_3_3 after
		// moving to item 2.
		assertEquals(R.drawable.flipper_3_1, shadowOf(dot.getDrawable()).getCreatedFromResId());
		((ViewPager) home.findViewById(R.id.explore_viewPager)).setCurrentItem(2);
		host.settle();
		assertEquals(R.drawable.flipper_3_3, shadowOf(dot.getDrawable()).getCreatedFromResId());
		// The first tap on the handle hides powered_by and the dot. The second tap shows the dot
		// again.
		host.tap("slider_handle");
		assertEquals(View.INVISIBLE, home.findViewById(R.id.powered_by).getVisibility());
		assertEquals(View.INVISIBLE, dot.getVisibility());
		host.tap("slider_handle");
		assertEquals(View.VISIBLE, dot.getVisibility());
		// the next start shows that page, and searches the cities downloaded once
		StubServer.stop();
		Activity again = new AppHost().launch();
		assertEquals(2, ((ViewPager) again.findViewById(R.id.explore_viewPager)).getCurrentItem());
		((EditText) again.findViewById(R.id.main_locations_text_search)).setText("th");
		assertEquals(1, ((ListView) again.findViewById(R.id.main_locations_listview)).getCount());
	}

	@Test
	public void menuGridAndButtonsOpenTheirScreens() {
		Activity home = home();
		// view id, screen, extra=value
		String[] items = { "grid_main_menu_top_az TopAZIntermediateActivity", "grid_menu_history CoverflowSliderActivity mode=2",
				"grid_menu_beaches BeachesActivity2", "grid_menu_locations SearchLocationsActivity",
				"grid_menu_deals DealsActivity mode=1", "grid_menu_greektaste CoverflowSliderActivity mode=3",
				"grid_menu_favorites FavoritesActivity", "grid_menu_events EventsActivity2",
				"grid_menu_mygreece MyGreeceActivity2", "grid_menu_more2read MoreToReadActivity category_level=1",
				"grid_menu_hotels HotelsActivity", "grid_menu_infopoint InfoPointActivity",
				"grid_menu_videos VideosActivity", "grid_menu_postcards PostcardActivity",
				"grid_menu_speakgreek SpeakGreekActivity", "grid_menu_g4a Greece4allActivity",
				"settings_button SettingsActivity", "inbox_button PushInboxActivity" };
		for (String item : items) {
			// Splitting on a space or "=" turns "grid_menu_history CoverflowSliderActivity mode=2"
			// into four fields: view id, screen, extra name and value. Entries without an extra
			// give two fields, hence the f.length > 2 check.
			String[] f = item.split("[ =]");
			Intent started = click(home, home.getResources().getIdentifier(f[0], "id", home.getPackageName()));
			// The expected component is X joined to the simple class name from the table.
			assertEquals(X + f[1], started.getComponent().getClassName());
			if (f.length > 2) {
				assertEquals(Integer.parseInt(f[3]), extra(started, f[2]));
			}
		}
	}

	@Test
	public void offlineHomeShowsTheNetworkDialog() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the device look offline. The home screen then never inflates
		// its pager and shows the network_required alert instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity home = home();
		assertTrue(home instanceof MainActivity2);
		assertNull(home.findViewById(R.id.explore_viewPager));
		assertEquals(app.getString(R.string.network_required),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void citySearchFiltersByPrefixAndOpensTheCity() {
		// "th" matches only Thessaloniki, whose city page gets city_id 2.
		Activity city = openCity("th");
		assertEquals(2, extra(city.getIntent(), "city_id"));
		assertEquals("Thessaloniki", text(city, R.id.coverflow_location_text_title));
	}

	@Test
	public void searchWithNoMatchShowsNoRowsAndCloseClearsIt() {
		homeWithCities();
		ListView lv = search("xyz");
		assertEquals(0, lv.getCount());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.main_locations_close_search).getVisibility());
		host.tap("main_locations_close_search");
		// Close empties the field and hides itself, and the list stays at zero rows.
		assertEquals("", text(host.top(), R.id.main_locations_text_search));
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.main_locations_close_search).getVisibility());
		assertEquals(0, lv.getCount());
	}

	@Test
	public void searchBeforeTheCitiesArriveShowsNoRows() throws Exception {
		// With the server stopped before home starts, the cities never arrive, so "a" matches
		// nothing.
		StubServer.stop();
		home();
		assertEquals(0, search("a").getCount());
		// the server is back: the Locations screen downloads the cities and searches them
		AppHost.startServer(new File(Files.createTempDirectory("app-data").toFile(), "data"));
		host.tap("grid_menu_locations");
		until(() -> ((ListView) host.top().findViewById(R.id.locations_listview)).getCount() == 4);
		assertEquals(1, search(R.id.locations_text_search, R.id.locations_listview, "ath").getCount());
	}

	@Test
	public void customUrlsOpenTheirScreens() {
		home();
		// URL, screen, mode, deal id
		String[] urls = { "deals:// DealsActivity 1 -1", "deal://7 DealsActivity 3 7", "events:// EventsActivity2 -1 -1",
				"topaz:// TopAZIntermediateActivity -1 -1", "deal://seven", "weather://" };
		for (String url : urls) {
			String[] f = url.split(" ");
			// Each URL gets a fresh MainActivity2, so one URL's result cannot leak into the next.
			MainActivity2 main = Robolectric.buildActivity(MainActivity2.class,
					intent(MainActivity2.class).putExtra(X + "custom-url", f[0])).setup().get();
			// Idling the main looper for 300 ms lets a delayed start run before started() is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			Intent started = started();
			// The custom-url extra is removed from the intent once handled.
			assertNull(main.getIntent().getStringExtra(X + "custom-url"));
			if (f.length == 1) {
				assertNull(started);
			} else {
				assertEquals(X + f[1], started.getComponent().getClassName());
				assertEquals(Integer.parseInt(f[2]), extra(started, "mode"));
				assertEquals(Integer.parseInt(f[3]), extra(started, "deal_id"));
			}
		}
	}
}
