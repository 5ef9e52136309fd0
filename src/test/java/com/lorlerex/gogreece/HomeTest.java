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
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import apphost.AppHost;
import stubserver.StubServer;

/** Jobs 1 to 4: language choice, home screen, home city search, custom URLs. */
public class HomeTest extends HomeRun {

	@Test
	public void firstStartSavesTheChosenLanguage() {
		assertTrue(host.launch() instanceof LanguageActivity);
		host.tap("back");
		assertTrue(host.tap("language_image_greek") instanceof MainActivity2);
		until(() -> prefs().getLong("cities_cache", 0) != 0);
		assertEquals(1, prefs().getInt("language_id", 0));
		assertEquals("el_gr", prefs().getString("locale", null));
		ListView lv = search(R.id.main_locations_text_search, R.id.main_locations_listview, "θεσ");
		assertEquals(1, lv.getCount());
		assertEquals("Θεσσαλονίκη", ((TextView) lv.getChildAt(0).findViewById(R.id.listrow_text_name)).getText().toString());
	}

	@Test
	public void homeRemembersItsPageAndOpensTheDrawer() {
		Activity home = homeWithCities();
		ImageView dot = (ImageView) home.findViewById(R.id.explore_image_flipper_position);
		assertEquals(R.drawable.flipper_3_1, shadowOf(dot.getDrawable()).getCreatedFromResId());
		((ViewPager) home.findViewById(R.id.explore_viewPager)).setCurrentItem(2);
		host.settle();
		assertEquals(R.drawable.flipper_3_3, shadowOf(dot.getDrawable()).getCreatedFromResId());
		host.tap("slider_handle");
		assertEquals(View.INVISIBLE, home.findViewById(R.id.powered_by).getVisibility());
		assertEquals(View.INVISIBLE, dot.getVisibility());
		host.tap("slider_handle");
		assertEquals(View.VISIBLE, dot.getVisibility());

		Activity again = new AppHost().launch();
		assertEquals(2, ((ViewPager) again.findViewById(R.id.explore_viewPager)).getCurrentItem());
	}

	@Test
	public void menuGridAndButtonsOpenTheirScreens() {
		Activity home = home();
		Object[][] items = { { R.id.grid_main_menu_top_az, TopAZIntermediateActivity.class, null, 0 },
				{ R.id.grid_menu_history, CoverflowSliderActivity.class, "mode", 2 },
				{ R.id.grid_menu_beaches, BeachesActivity2.class, null, 0 },
				{ R.id.grid_menu_locations, SearchLocationsActivity.class, null, 0 },
				{ R.id.grid_menu_deals, DealsActivity.class, "mode", 1 },
				{ R.id.grid_menu_greektaste, CoverflowSliderActivity.class, "mode", 3 },
				{ R.id.grid_menu_favorites, FavoritesActivity.class, null, 0 },
				{ R.id.grid_menu_events, EventsActivity2.class, null, 0 },
				{ R.id.grid_menu_mygreece, MyGreeceActivity2.class, null, 0 },
				{ R.id.grid_menu_more2read, MoreToReadActivity.class, "category_level", 1 },
				{ R.id.grid_menu_hotels, HotelsActivity.class, null, 0 },
				{ R.id.grid_menu_infopoint, InfoPointActivity.class, null, 0 },
				{ R.id.grid_menu_videos, VideosActivity.class, null, 0 },
				{ R.id.grid_menu_postcards, PostcardActivity.class, null, 0 },
				{ R.id.grid_menu_speakgreek, SpeakGreekActivity.class, null, 0 },
				{ R.id.grid_menu_g4a, Greece4allActivity.class, null, 0 },
				{ R.id.settings_button, SettingsActivity.class, null, 0 },
				{ R.id.inbox_button, PushInboxActivity.class, null, 0 } };
		for (Object[] item : items) {
			Intent intent = click(home, (Integer) item[0]);
			assertEquals(((Class<?>) item[1]).getName(), intent.getComponent().getClassName());
			if (item[2] != null) {
				assertEquals(item[3], intent.getIntExtra("com.lorlerex.gogreece." + item[2], -1));
			}
		}
	}

	@Test
	public void offlineHomeShowsTheNetworkDialog() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity home = home();
		assertTrue(home instanceof MainActivity2);
		assertNull(home.findViewById(R.id.explore_viewPager));
		assertEquals(home.getString(R.string.network_required),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void citySearchFiltersByPrefixAndOpensTheCity() {
		homeWithCities();
		ListView lv = search(R.id.main_locations_text_search, R.id.main_locations_listview, "th");
		assertEquals(1, lv.getCount());
		Activity city = host.tap(lv.getChildAt(0));
		assertEquals(2, city.getIntent().getIntExtra("com.lorlerex.gogreece.city_id", 0));
		assertEquals("Thessaloniki", ((TextView) city.findViewById(R.id.coverflow_location_text_title)).getText().toString());
	}

	@Test
	public void searchWithNoMatchShowsNoRowsAndCloseClearsIt() {
		homeWithCities();
		ListView lv = search(R.id.main_locations_text_search, R.id.main_locations_listview, "xyz");
		assertEquals(0, lv.getCount());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.main_locations_close_search).getVisibility());
		host.tap("main_locations_close_search");
		assertEquals("", ((EditText) host.top().findViewById(R.id.main_locations_text_search)).getText().toString());
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.main_locations_close_search).getVisibility());
		assertEquals(0, lv.getCount());
	}

	@Test
	public void searchBeforeTheCitiesArriveShowsNoRows() throws Exception {
		StubServer.stop();
		home();
		assertEquals(0, search(R.id.main_locations_text_search, R.id.main_locations_listview, "a").getCount());
		// the server is back: the Locations screen downloads the cities and searches them
		AppHost.startServer(new File(Files.createTempDirectory("app-data").toFile(), "data"));
		host.tap("grid_menu_locations");
		until(() -> ((ListView) host.top().findViewById(R.id.locations_listview)).getCount() == 4);
		assertEquals(1, search(R.id.locations_text_search, R.id.locations_listview, "ath").getCount());
	}

	@Test
	public void customUrlsOpenTheirScreens() {
		home();
		Object[][] urls = { { "deals://", DealsActivity.class, 1, -1 }, { "deal://7", DealsActivity.class, 3, 7 },
				{ "events://", EventsActivity2.class, -1, -1 }, { "topaz://", TopAZIntermediateActivity.class, -1, -1 },
				{ "deal://seven", null, 0, 0 }, { "weather://", null, 0, 0 } };
		for (Object[] url : urls) {
			Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity2.class)
					.putExtra("com.lorlerex.gogreece.custom-url", (String) url[0]);
			MainActivity2 main = Robolectric.buildActivity(MainActivity2.class, push).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (url[1] == null) {
				assertNull(started);
				continue;
			}
			assertEquals(((Class<?>) url[1]).getName(), started.getComponent().getClassName());
			assertEquals(url[2], started.getIntExtra("com.lorlerex.gogreece.mode", -1));
			assertEquals(url[3], started.getIntExtra("com.lorlerex.gogreece.deal_id", -1));
			assertNull(main.getIntent().getStringExtra("com.lorlerex.gogreece.custom-url"));
		}
	}
}
