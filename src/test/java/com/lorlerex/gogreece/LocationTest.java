/*
 * Tests of the locations list and the city page. Locate-me is driven through the shadowed
 * LocationManager, and the city page is checked for its cover flow, favourite, buttons, weather
 * page and the picture kept for each city. The weather test replays the flipper animation by hand
 * before waiting for the web view to load.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.lorlerex.gogreece.classes.Database;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import pl.polidea.coverflow.CoverFlow;

/** The locations list and the city page. */
public class LocationTest extends HomeRun {

	/**
	 * A shadow of the app's LocationManager, through which tests enable providers and set the last
	 * known fix.
	 */
	static ShadowLocationManager gps() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	@Test
	public void locationsSearchAndLocateMeOpensTheNearestCity() {
		homeWithCities();
		host.tap("slider_handle");
		Activity list = host.tap("grid_menu_locations");
		assertEquals(4, ((ListView) list.findViewById(R.id.locations_listview)).getCount());
		// Of the four cities, only one matches "m".
		assertEquals(1, search(R.id.locations_text_search, R.id.locations_listview, "m").getCount());
		// A GPS fix at 35.4, 24.2 with a nonzero time is set as the last known location while GPS
		// is enabled. Locate-me then opens city 3, Chania, with the autolocate extra set.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.4);
		here.setLongitude(24.2);
		here.setTime(1);
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Activity city = host.tap("header_image_locateme");
		assertEquals(3, extra(city.getIntent(), "city_id"));
		assertTrue(city.getIntent().getBooleanExtra(X + "autolocate", false));
		assertEquals("Chania", text(city, R.id.coverflow_location_text_title));
	}

	@Test
	public void locateMeWithoutAPositionEndsOnTheList() {
		homeWithCities();
		host.tap("grid_menu_locations");
		// With location turned off, locate-me stays on SearchLocationsActivity and shows the
		// error_loading_images toast.
		gps().setLocationEnabled(false);
		assertTrue(host.tap("header_image_locateme") instanceof SearchLocationsActivity);
		assertEquals(host.top().getString(R.string.error_loading_images), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cityPageShowsItsPicturesAndOpensItsScreens() {
		Activity city = openCity("ath");
		// Athens has three pictures, and the first one's description is shown.
		assertEquals(3, ((CoverFlow) city.findViewById(R.id.coverflow_location_coverflow)).getCount());
		assertEquals("The Acropolis", text(city, R.id.coverflow_location_text_description));
		host.tap("coverflow_location_button_favorite");
		// The favourite button stores type 4 with the city id, which is 1 for Athens.
		assertTrue(new Database(city).isFavorite(4, 1));
		// The hotels button passes the city name, the location button passes city_id 1, and the
		// culture button passes filter 36.
		assertEquals("Athens", click(city, R.id.coverflow_image_hotels).getStringExtra(X + "cityName"));
		assertEquals(1, extra(click(city, R.id.coverflow_location_button_location), "city_id"));
		assertEquals(36, extra(click(city, R.id.coverflow_image_culture), "filter"));

		ViewFlipper flipper = (ViewFlipper) city.findViewById(R.id.coverflow_location_viewflipper);
		host.tap("coverflow_image_weather");
		assertEquals(1, flipper.getDisplayedChild());
		// Robolectric's ViewFlipper changes pages without their animation: play it as the device does
		flipper.getCurrentView().startAnimation(flipper.getInAnimation());
		WebView weather = (WebView) city.findViewById(R.id.location_weather_webview);
		// The weather data is set only after the page's in-animation, which is why it is started
		// by hand above.
		until(() -> shadowOf(weather).getLastLoadData() != null);
		assertEquals(View.VISIBLE, city.findViewById(R.id.location_weather_layout).getVisibility());
		assertTrue(shadowOf(weather).getLastLoadData().data.contains("Athens</b>: sunny"));
		// Back returns the flipper to its first page instead of leaving the screen.
		host.tap("back");
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void cityWithoutPicturesOrWeather() {
		Activity city = openCity("myk");
		ViewFlipper flipper = (ViewFlipper) city.findViewById(R.id.coverflow_location_viewflipper);
		// A city without pictures has no cover flow on its first page and a hidden info button.
		// The weather tap shows the no_weather_data toast without flipping.
		assertNull(flipper.getCurrentView().findViewById(R.id.coverflow_location_coverflow));
		assertEquals(View.INVISIBLE, city.findViewById(R.id.coverflow_location_button_info).getVisibility());
		host.tap("coverflow_image_weather");
		assertEquals(city.getString(R.string.no_weather_data), ShadowToast.getTextOfLatestToast());
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void aCityShownAgainKeepsAPictureOfItsOwn() {
		CoverFlow covers = (CoverFlow) openCity("ath").findViewById(R.id.coverflow_location_coverflow);
		// Tapping the last Athens cover saves location_selected as 1.
		host.tap(covers.getChildAt(covers.getChildCount() - 1));
		assertEquals(1, prefs().getInt("location_selected", 0));
		host.tap("back");
		host.tap("header_image_home");
		Activity city = host.tap(search("th").getChildAt(0));
		host.tap("coverflow_location_button_info");
		host.tap("back");
		// Thessaloniki, opened afterwards from the home search, starts at position 0 with its own
		// description. Athens' saved index is not applied to it.
		assertEquals(0, ((CoverFlow) city.findViewById(R.id.coverflow_location_coverflow)).getSelectedItemPosition());
		assertEquals("The White Tower", text(city, R.id.coverflow_location_text_description));
	}
}
