package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apphost.AppHost;

/** Job 17: hotels by text search, city row, city name (the city page's extra) and position. */
public class HotelsTest extends AppRun {

	/** The device's last known position; null turns every location provider off. */
	static void position(Double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		if (lat == null) {
			for (String p : lm.getAllProviders()) {
				shadowOf(lm).setProviderEnabled(p, false);
			}
			return;
		}
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** The texts of a view and its children, each followed by "|". */
	static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += text(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	/** The shown row of the list whose texts hold that text. */
	static View row(ListView list, String part) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(part)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + part + " in " + text(list));
	}

	/** From home to the hotels screen. */
	Activity hotels() {
		home();
		return host.tap("grid_menu_hotels");
	}

	/** A search for the text as the keyboard's search key sends it. */
	Activity search(Activity a, String text) {
		EditText field = a.findViewById(R.id.hotels_text_search);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return host.settle();
	}

	static String list(Activity a) {
		return text(a.findViewById(R.id.hotels_listview));
	}

	@Test
	public void searchWithASpaceListsTheHotelWithStarsAndOpensIt() {
		Activity a = search(hotels(), "Plaka Rooms");
		assertEquals("Hotels|Plaka Rooms|Rooms|Plaka\nKydathineon 5|", list(a));
		View row = row((ListView) a.findViewById(R.id.hotels_listview), "Plaka Rooms");
		ImageView stars = row.findViewById(R.id.listrow_image_stars);
		assertEquals(R.drawable.hotels_stars_3, shadowOf(stars.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, a.findViewById(R.id.hotels_text_nohotels).getVisibility());

		Activity info = host.tap(row);
		assertTrue(info instanceof HotelInfoActivity);
		assertEquals(2, info.getIntent().getIntExtra("com.lorlerex.gogreece.hotel_id", 0));
	}

	@Test
	public void cityRowListsTheHotelsOfThatCity() {
		Activity a = search(hotels(), "thessa");
		assertEquals("Cities|Thessaloniki|1 hotel|Hotels|White Tower Suites|Hotel|Centre\nNikis 12|", list(a));
		search(a, "athens");
		assertTrue(list(a).startsWith("Cities|Athens|2 hotels|Hotels|"));

		host.tap(row((ListView) a.findViewById(R.id.hotels_listview), "2 hotels"));
		assertEquals("Hotels|Acropolis View Hotel|Hotel|Makrygianni\nRovertou Galli 10|Plaka Rooms|Rooms|Plaka\nKydathineon 5|", list(a));
	}

	@Test
	public void cityPageExtraListsTheCityHotels() {
		home();
		Activity a = host.settle();
		a.startActivity(new android.content.Intent(a, HotelsActivity.class).putExtra("com.lorlerex.gogreece.cityName", "Chania"));
		a = host.settle();
		assertEquals("Chania", ((EditText) a.findViewById(R.id.hotels_text_search)).getText().toString());
		assertEquals("Hotels|Harbour Inn|Hotel|Old Town\nAkti Koundourioti 3|", list(a));
	}

	@Test
	public void nearMeListsNearbyHotelsNearestFirst() {
		position(37.9838, 23.7275);
		Activity a = hotels();
		host.tap("hotels_image_nearme");
		assertEquals("Hotels|Plaka Rooms|Rooms|Plaka\nKydathineon 5|Acropolis View Hotel|Hotel|Makrygianni\nRovertou Galli 10|", list(a));
	}

	@Test
	public void nearMeWithoutAPositionSaysSo() {
		position(null, 0);
		Activity a = hotels();
		host.tap("hotels_image_nearme");
		assertEquals(a, host.top());
		assertEquals(a.getString(R.string.gps_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchWithNoMatchShowsTheNoHotelsText() {
		Activity a = search(hotels(), "zzz");
		assertEquals(View.VISIBLE, a.findViewById(R.id.hotels_text_nohotels).getVisibility());
		assertFalse(AppHost.texts(a).contains("Hotels"));
	}
}
