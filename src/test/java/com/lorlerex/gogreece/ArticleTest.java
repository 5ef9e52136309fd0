/*
 * Tests the article screen and the picture viewers through HomeRun's helpers. It covers a city
 * article reached from the city screen, articles opened directly by mode and article id, and beach
 * pictures with blue-flag marks, a map link and reuse of saved files.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlerex.gogreece.classes.Database;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import apphost.AppHost;

/** The article page and the full-screen pictures. */
public class ArticleTest extends HomeRun {

	@Test
	public void cityArticleShowsItsTextPhoneLinksAndPictures() {
		openCity("ath");
		Activity a = host.tap("coverflow_location_button_info");
		assertEquals("Top A-Z", text(a, R.id.header_text_activity_title));
		assertEquals("Athens", text(a, R.id.slider_more_info_title));
		TextView body = (TextView) a.findViewById(R.id.slider_more_info_text);
		assertTrue(body.getText().toString().startsWith("The capital of Greece"));
		// The first link span in the body must be the phone link, given as a tel: URL.
		assertEquals("tel:+30210 3310392", ((Spanned) body.getText()).getSpans(0, 99, URLSpan.class)[0].getURL());
		assertEquals(View.GONE, a.findViewById(R.id.slider_more_info_button_location).getVisibility());
		host.tap("slider_more_info_button_favorite");
		// Tapping the star must store the favourite in the database, checked here with the values
		// 8 and 1.
		assertTrue(new Database(a).isFavorite(8, 1));

		Gallery thumbs = (Gallery) a.findViewById(R.id.gallery);
		assertEquals(3, thumbs.getCount());
		// The last laid-out thumbnail is tapped. The zoom screen must receive position 2 and show
		// that picture's caption, without the locate and blue-flag controls.
		Activity zoom = host.tap(thumbs.getChildAt(thumbs.getChildCount() - 1));
		assertEquals(2, extra(zoom.getIntent(), "position"));
		assertTrue(AppHost.texts(zoom).contains("Syntagma Square"));
		assertEquals(View.GONE, zoom.findViewById(R.id.locate).getVisibility());
		assertEquals(View.GONE, zoom.findViewById(R.id.blue_flag).getVisibility());

		host.tap("back");
		host.tap("back");
		// After two backs, the star must show the stored state, which proves the favourite
		// outlived the screen.
		Activity again = host.tap("coverflow_location_button_info"); // opened with the city only
		ImageView star = (ImageView) again.findViewById(R.id.slider_more_info_button_favorite);
		assertEquals(R.drawable.button_favorite_t, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void sliderArticlesOfHistoryAndTopAz() {
		homeWithCities();
		Activity a = start(intent(SliderMoreInfoActivity.class).putExtra(X + "mode", 2).putExtra(X + "article_id", 30));
		assertEquals("History", text(a, R.id.header_text_activity_title));
		assertEquals("The Parthenon", text(a, R.id.slider_more_info_title));
		// A History article keeps the location button's space with INVISIBLE, where the city
		// article uses GONE.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.slider_more_info_button_location).getVisibility());
		host.tap("slider_more_info_button_favorite");
		assertTrue(new Database(a).isFavorite(7, 30));
		host.tap("back");
		a = start(intent(SliderMoreInfoActivity.class).putExtra(X + "mode", 1).putExtra(X + "article_id", 10));
		assertEquals("Mykonos", text(a, R.id.slider_more_info_title)); // Top A-Z is by city
		assertEquals("Mykonos", text(host.tap("slider_more_info_button_location"), R.id.coverflow_location_text_title));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the device's decoder leaves the stream open
	public void beachPicturesShowBlueFlagsAndLocateOnTheMap() throws Exception {
		home();
		String url = "http://beachdata.example/widgets/vgg/images/beaches/";
		Intent pictures = intent(PictureZoomActivity2.class).putExtra(X + "blueflags", new boolean[] { true, false })
				.putExtra(X + "image_ids", new ArrayList<Integer>(Arrays.asList(6, 11)))
				.putExtra(X + "image_urls", new ArrayList<String>(Arrays.asList(url + "6.jpg", url + "11.jpg")))
				.putExtra(X + "type", 1).putExtra(X + "position", 0);
		// A copy is started, so pictures stays unchanged for the second start below.
		Activity zoom = start(new Intent(pictures));
		ViewGroup pager = (ViewGroup) zoom.findViewById(R.id.viewPager);
		assertEquals(2, pager.getChildCount());
		View first = null;
		// Pages are matched by caption, not by child order, and only the blue-flag page shows its
		// flag.
		for (int i = 0; i < 2; i++) {
			View page = pager.getChildAt(i);
			boolean blue = text(page, R.id.caption).equals("Vouliagmeni lake");
			assertEquals(blue ? View.VISIBLE : View.GONE, page.findViewById(R.id.blue_flag).getVisibility());
			if (blue) {
				first = page;
			} else {
				assertEquals("Paradise beach", text(page, R.id.caption));
			}
		}
		Intent map = click(first.findViewById(R.id.locate));
		assertEquals(6, extra(map, "poi_id"));
		// The locate intent carries the tapped picture's id from image_ids, together with the
		// filter value 64.
		assertEquals(64, extra(map, "filter"));

		host.tap("back");
		start(pictures); // now from the device's files
		// The second opening reads the saved file, and no descriptor may remain open on it after
		// decoding.
		assertEquals(0, openFiles("beach_6_big.jpg"));
	}
}
