/*
 * Tests of the hotel page, reached by searching the hotels list for a name and tapping that row.
 * The page shows text fields, a star image, a photo pager, and a flipper that switches between
 * photos and a map. It also has a booking link that opens a web intent.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.MapView;

import org.junit.Test;

/** The hotel page opened from the hotels list. */
public class HotelInfoTest extends HotelsRun {

	/**
	 * Searches the hotels screen for the name, then taps the row whose texts contain it. Returns
	 * the activity the tap leads to.
	 */
	Activity open(String name) {
		Activity list = search(hotels(), name);
		return host.tap(row((ListView) list.findViewById(R.id.hotels_listview), name));
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int stars(Activity a) {
		// Returns the resource id the star drawable was created from, for example hotels_stars_5
		// for a five-star hotel.
		return shadowOf(((ImageView) a.findViewById(R.id.hotelinfo_image_stars)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsDetailsPhotosMapAndBookingLink() {
		Activity a = open("Acropolis View Hotel");
		assertEquals("Acropolis View Hotel", shown(a, R.id.hotelinfo_text_name));
		assertEquals("Makrygianni\nRovertou Galli 10", shown(a, R.id.hotelinfo_text_address));
		assertEquals("8.9", shown(a, R.id.hotel_booking_rating));
		assertEquals("120€", shown(a, R.id.hotel_price_from));
		assertEquals("Overlooking the Acropolis.", shown(a, R.id.hotelinfo_text_miscinfo));
		assertEquals(R.drawable.hotels_stars_5, stars(a));
		// This hotel has two photos. On the first one, the left arrow is gone and the right arrow
		// is shown.
		assertEquals(2, ((ViewPager) a.findViewById(R.id.hotelinfo_photos_viewpager)).getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.hotelinfo_photos_left_arrow).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.hotelinfo_photos_right_arrow).getVisibility());

		// The map image flips to child 1. The map centre is in microdegrees, so 37968000 is
		// 37.968°. The photo image flips back to child 0.
		host.tap("hotelinfo_image_map");
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.hotelinfo_viewflipper)).getDisplayedChild());
		MapView map = a.findViewById(R.id.hotelinfo_mapview);
		assertEquals(1, map.getOverlays().size());
		assertEquals(37968000, map.getMapCenter().getLatitudeE6());
		assertEquals(23724000, map.getMapCenter().getLongitudeE6());
		host.tap("hotelinfo_image_photo");
		assertEquals(0, ((ViewFlipper) a.findViewById(R.id.hotelinfo_viewflipper)).getDisplayedChild());

		// The booking link starts an ACTION_VIEW intent carrying the booking URL with the hotel
		// id.
		Intent web = click(a, R.id.hotel_booking_link);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://hotels.example/widgets/vgg/book.asp?hotel=1", web.getDataString());
	}

	@Test
	public void hotelWithNoRatingOrPriceShowsADashAndNoPrice() {
		Activity a = open("Harbour Inn");
		// A missing rating shows "-", and a missing price shows an empty string rather than a
		// currency sign.
		assertEquals("-", shown(a, R.id.hotel_booking_rating));
		assertEquals("", shown(a, R.id.hotel_price_from));
		assertEquals(R.drawable.hotels_stars_2, stars(a));
	}
}
