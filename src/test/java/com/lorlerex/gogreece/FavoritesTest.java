/*
 * Checks the favourites list: saving a hotel from its page, the icon each type gets, and the
 * screen each row opens. Besides saving through the hotel page, the tests write favourites
 * straight into the app's Database. The first argument of Favorite picks the screen and the second
 * is the id passed to it. The last tests cover an empty list and entries whose item the server no
 * longer has.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.Favorite;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The saved favourites, each opening its screen by its type. */
public class FavoritesTest extends HotelsRun {

	ListView favorites() {
		return host.tap("grid_menu_favorites").findViewById(R.id.listview);
	}

	static int icon(ListView list, String name) {
		// Reads back the drawable resource the row's icon was created from, through its
		// Robolectric shadow.
		return shadowOf(((ImageView) row(list, name).findViewById(R.id.listrow_image)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the row and gives the screen it asks for, outside the host. */
	static Intent open(ListView list, String name) {
		View v = row(list, name);
		// The click goes through the list so its item listener runs; the started intent is read
		// instead of the screen being opened.
		list.performItemClick(v, list.getPositionForView(v), 0);
		return started();
	}

	@Test
	public void hotelSavedOnItsPageOpensFromFavorites() {
		Activity hotels = search(hotels(), "Harbour");
		host.tap(row((ListView) hotels.findViewById(R.id.hotels_listview), "Harbour Inn"));
		// The star on the hotel page saves it, and home is then tapped to reach the menu.
		host.tap("header_image_favorite");
		host.tap("header_image_home");
		ListView list = favorites();
		assertEquals(R.drawable.favorites_hotel, icon(list, "Harbour Inn"));

		Activity info = host.tap(row(list, "Harbour Inn"));
		assertTrue(info instanceof HotelInfoActivity);
		assertEquals(4, info.getIntent().getIntExtra("com.lorlerex.gogreece.hotel_id", 0));
		// The star on the reopened page shows the saved state.
		assertEquals(R.drawable.pois_popup_favorites,
				shadowOf(((ImageView) info.findViewById(R.id.header_image_favorite)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void otherTypesOpenTheirScreens() {
		Activity home = home();
		Database db = new Database(home);
		// Type 4 opens a city page and type 8 a top A-Z article, as the checks below show.
		db.saveFavorite(new Favorite(4, 3, "Chania"));
		db.saveFavorite(new Favorite(8, 21, "Mykonos"));
		ListView list = favorites();
		assertEquals(R.drawable.favorites_location, icon(list, "Chania"));
		assertEquals(R.drawable.favorites_top_az, icon(list, "Mykonos"));

		Intent city = open(list, "Chania");
		assertEquals(LocationActivity.class.getName(), city.getComponent().getClassName());
		assertEquals(3, city.getIntExtra("com.lorlerex.gogreece.city_id", 0));
		Intent topAz = open(list, "Mykonos");
		assertEquals(SliderMoreInfoActivity.class.getName(), topAz.getComponent().getClassName());
		assertEquals(1, topAz.getIntExtra("com.lorlerex.gogreece.mode", 0));
		assertEquals(21, topAz.getIntExtra("com.lorlerex.gogreece.article_id", 0));
		// The article screen is told that it came from the favourites.
		assertEquals("FavoritesActivity", topAz.getStringExtra("com.lorlerex.gogreece.from"));
	}

	@Test
	public void noFavoritesSaysSoAndStaysHome() {
		Activity home = home();
		host.tap("grid_menu_favorites");
		assertEquals(home, host.top());
		assertEquals(home.getString(R.string.no_favorites_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anArticleTheServerNoLongerHasStaysAFavourite() {
		Activity home = home();
		Database db = new Database(home);
		db.saveFavorite(new Favorite(3, 99, "Gone article"));
		Activity article = host.tap(row(favorites(), "Gone article"));
		assertTrue(article instanceof MoreToReadActivity);
		host.tap("moretoread_image_favorite");
		// The server has no article 99, so the star has nothing to toggle and the favourite stays
		// saved.
		assertTrue(db.isFavorite(3, 99)); // nothing to change
	}

	@Test
	public void hotelTheServerNoLongerHasClosesItsPage() {
		Activity home = home();
		new Database(home).saveFavorite(new Favorite(10, 99, "Closed hotel"));
		ListView list = favorites();
		Activity favorites = host.top();
		host.tap(row(list, "Closed hotel"));
		// The hotel page closes at once, leaving the favourites list on top with the loading
		// error.
		assertEquals(favorites, host.top());
		assertEquals(home.getString(R.string.error_loading_hotel_info), ShadowToast.getTextOfLatestToast());
	}
}
