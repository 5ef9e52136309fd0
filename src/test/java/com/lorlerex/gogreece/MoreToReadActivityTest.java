package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apphost.AppHost;
import com.lorlerex.gogreece.classes.Database;
import stubserver.StubServer;

/**
 * Tests of the More to Read screens. A category button opens a page whose view flipper holds up to
 * three pages (subcategories, main text, articles) with a dot image tracking the current one.
 * Articles and category pages can be made favourites under different types in Database. swipeLeft
 * sends raw touch events to move between flipper pages, and imageRes reads which drawable an image
 * shows.
 */
public class MoreToReadActivityTest extends AppRun {

	/** A category button, a page of articles only, an article and its favourite (type 3). */
	@Test
	public void categoryOpensAnArticleThatBecomesAFavourite() {
		home();
		host.tap("grid_menu_more2read");
		Activity festivals = host.tap("moretoread_button_greece");
		assertTrue(AppHost.texts(festivals).containsAll(Arrays.asList("Festivals", "Easter", "The greatest feast.", "Carnival")));
		ViewFlipper flipper = (ViewFlipper) festivals.findViewById(R.id.moretoread2_viewflipper);
		// A category with only articles has a single flipper child, and that child is the article
		// list list2.
		assertEquals(1, flipper.getChildCount());
		ListView articles = (ListView) flipper.getChildAt(0);
		assertEquals(R.id.moretoread2_viewflipper_list2, articles.getId());

		Activity article = host.tap(articles.getChildAt(0));
		assertTrue(AppHost.texts(article).containsAll(Arrays.asList("Easter", "The greatest feast.")));
		host.tap("moretoread_image_favorite");
		// Favouring an article stores type 3 with the article id 40 and switches the icon to
		// pois_popup_favorites.
		assertTrue(new Database(article).isFavorite(3, 40));
		assertEquals(R.drawable.pois_popup_favorites, imageRes(article, R.id.moretoread_image_favorite));
	}

	/** Subcategories, main text and articles on one page; the swipe moves the dot; favourite of type 2. */
	@Test
	public void fullPageSwipesWithItsDotAndIsAFavourite() {
		home();
		host.tap("grid_menu_more2read");
		Activity islands = host.tap("moretoread_button_highlights");
		ViewFlipper flipper = (ViewFlipper) islands.findViewById(R.id.moretoread2_viewflipper);
		// A full page has three children, starting on list1 (subcategories) with the dot on
		// flipper_3_1.
		assertEquals(3, flipper.getChildCount());
		assertEquals(R.drawable.flipper_3_1, imageRes(islands, R.id.moretoread2_image_flipper));
		assertTrue(AppHost.texts(islands).containsAll(Arrays.asList("Islands", "Cyclades")));

		// One swipe moves to the text scroller and the dot to flipper_3_2. A second swipe reaches
		// the article list.
		swipeLeft(islands.findViewById(R.id.moretoread2_viewflipper_list1));
		assertEquals(R.id.moretoread2_viewflipper_textview_scroller, flipper.getCurrentView().getId());
		assertEquals(R.drawable.flipper_3_2, imageRes(islands, R.id.moretoread2_image_flipper));
		assertTrue(AppHost.texts(islands).contains("More than six thousand islands."));
		swipeLeft(flipper.getCurrentView());
		assertTrue(AppHost.texts(islands).contains("Island hopping"));

		// The favourite button toggles. The first tap adds type 2, id 149, named "Islands". The
		// second tap removes it and restores pois_popup_favorites_t.
		host.tap("moretoread_image_favorite");
		assertTrue(new Database(islands).isFavorite(2, 149));
		assertEquals("Islands", new Database(islands).getFavorites().get(0).getName());
		host.tap("moretoread_image_favorite");
		assertFalse(new Database(islands).isFavorite(2, 149));
		assertEquals(R.drawable.pois_popup_favorites_t, imageRes(islands, R.id.moretoread_image_favorite));

		ListView subcategories = (ListView) islands.findViewById(R.id.moretoread2_viewflipper_list1);
		Activity cyclades = host.tap(subcategories.getChildAt(0));
		assertTrue(AppHost.texts(cyclades).containsAll(Arrays.asList("Cyclades", "Santorini")));
	}

	@Test
	public void withoutNetworkThePageClosesWithTheNetworkError() {
		home();
		host.tap("grid_menu_more2read");
		// The server is stopped after the menu opens, so only the category page's own load fails.
		// It still starts with category_level 1 and shows exactly one network_error toast.
		StubServer.stop();
		Activity top = host.tap("moretoread_button_explore");
		assertEquals(1, top.getIntent().getIntExtra("com.lorlerex.gogreece.category_level", 0));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	private static int imageRes(Activity activity, int id) {
		// Returns the resource id the drawable was created from, so drawables can be compared by
		// resource.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void swipeLeft(View v) {
		// The gesture goes down at x=300, moves to 200 after 20 ms and lifts at 20 after 40 ms,
		// all at y=100. That is a quick 280-pixel leftward drag. settle then lets the page change
		// finish.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 100, 0));
		host.settle();
	}
}
