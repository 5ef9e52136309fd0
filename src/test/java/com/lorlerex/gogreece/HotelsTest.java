/*
 * Tests of the hotels list: text search, city rows that expand into their hotels, the cityName
 * extra from a city page, and the near-me button. Results are compared as the flattened list text,
 * where section headers such as "Cities" and "Hotels" come before their rows.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import apphost.AppHost;

/** Hotels by text search, city row, city name (the city page's extra) and position. */
public class HotelsTest extends HotelsRun {

	@Test
	public void searchWithASpaceListsTheHotelWithStarsAndOpensIt() {
		Activity a = search(hotels(), "Plaka Rooms");
		// The row texts are the name, the kind, and then the area and street joined by a newline.
		assertEquals("Hotels|Plaka Rooms|Rooms|Plaka\nKydathineon 5|", list(a));
		View row = row((ListView) a.findViewById(R.id.hotels_listview), "Plaka Rooms");
		ImageView stars = row.findViewById(R.id.listrow_image_stars);
		assertEquals(R.drawable.hotels_stars_3, shadowOf(stars.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, a.findViewById(R.id.hotels_text_nohotels).getVisibility());
		// The thumbnail is stored in the app's files as hotel_thumb_ followed by the hotel id,
		// here 2.
		assertTrue(a.getFileStreamPath("hotel_thumb_2").exists());

		Activity info = host.tap(row);
		assertTrue(info instanceof HotelInfoActivity);
		assertEquals(2, info.getIntent().getIntExtra("com.lorlerex.gogreece.hotel_id", 0));
	}

	@Test
	public void searchWithAnAmpersandFindsThatHotel() {
		// An ampersand in the query still matches the hotel name that contains it.
		assertEquals("Hotels|Windmill B&B|Rooms|Chora\nMatogianni 8|", list(search(hotels(), "B&B")));
	}

	@Test
	public void cityRowListsTheHotelsOfThatCity() {
		// A partial Greek city name lists the city under "Cities" with its hotel count, then the
		// matching hotels. "athens" shows the plural form, "2 hotels".
		Activity a = search(hotels(), "Θεσσαλ");
		assertEquals("Cities|Thessaloniki|1 hotel|Hotels|White Tower Suites|Hotel|Centre\nNikis 12|", list(a));
		search(a, "athens");
		assertTrue(list(a).startsWith("Cities|Athens|2 hotels|Hotels|"));

		// Tapping a city row replaces the list on the same screen with that city's hotels.
		host.tap(row((ListView) a.findViewById(R.id.hotels_listview), "2 hotels"));
		assertEquals("Hotels|Acropolis View Hotel|Hotel|Makrygianni\nRovertou Galli 10|Plaka Rooms|Rooms|Plaka\nKydathineon 5|", list(a));
	}

	@Test
	public void cityPageExtraListsTheCityHotels() {
		Activity a = home();
		// The cityName extra both fills the search field and runs the search for that city.
		a.startActivity(new Intent(a, HotelsActivity.class).putExtra("com.lorlerex.gogreece.cityName", "Chania"));
		a = host.settle();
		assertEquals("Chania", ((EditText) a.findViewById(R.id.hotels_text_search)).getText().toString());
		assertEquals("Hotels|Harbour Inn|Hotel|Old Town\nAkti Koundourioti 3|", list(a));
	}

	@Test
	public void nearMeListsNearbyHotelsNearestFirst() {
		// This position is nearer Plaka Rooms than Acropolis View Hotel, so Plaka Rooms is listed
		// first.
		position(37.9838, 23.7275);
		Activity a = hotels();
		host.tap("hotels_image_nearme");
		assertEquals("Hotels|Plaka Rooms|Rooms|Plaka\nKydathineon 5|Acropolis View Hotel|Hotel|Makrygianni\nRovertou Galli 10|", list(a));
	}

	@Test
	public void nearMeWithoutAPositionSaysSo() {
		// Without a position fix, near-me stays on the same screen and shows the gps_failed toast.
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
		// When nothing matches, the "Hotels" header is missing as well as the rows.
		assertFalse(AppHost.texts(a).contains("Hotels"));
	}
}
