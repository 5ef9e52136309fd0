/*
 * Drives the cover-flow slider that the history, top A-Z and Greek taste menus open, by moving its
 * seek bar, tapping its buttons and reading its text views. Each test starts at home, and the top
 * A-Z test passes through the season screen and returns to it. One test checks that the slider
 * keeps a separate selected cover for each mode across visits. Another checks that the slider
 * closes with a toast when the server is down.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apphost.AppHost;
import pl.polidea.coverflow.CoverFlow;
import stubserver.StubServer;

public class CoverflowSliderActivityTest extends AppRun {

	/** History: titles, dates and captions; the seek bar moves the covers and the balloon; info opens the article. */
	@Test
	public void historySliderOpensTheSelectedArticle() {
		home();
		Activity slider = host.tap("grid_menu_history");
		assertTrue(AppHost.texts(slider).containsAll(Arrays.asList("History", "The Parthenon", "447 BC", "The Acropolis", "1450")));

		// Moving the seek bar to 1 must also move the covers and the title, date and balloon texts
		// to the second entry.
		seekTo(slider, 1);
		assertEquals("The White Tower", text(slider, R.id.coverflow_slider_text_title));
		assertEquals("1450", text(slider, R.id.coverflow_slider_text_current));
		Intent info = click(slider.findViewById(R.id.coverflow_slider_button_info));
		assertEquals(SliderMoreInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(2, info.getIntExtra("com.lorlerex.gogreece.mode", 0));
		assertEquals(31, info.getIntExtra("com.lorlerex.gogreece.article_id", 0));
	}

	/** Each season opens the top A-Z slider with its subtype; location, pictures, back to the seasons. */
	@Test
	public void topAzSeasonsOpenTheSliderAndComeBack() {
		home();
		host.tap("grid_main_menu_top_az");
		Activity slider = host.tap("top_az_intermediate_summer");
		assertTrue(AppHost.texts(slider).containsAll(Arrays.asList("Top A-Z", "Chania", "The old harbour", "C", "M")));

		Intent location = click(slider.findViewById(R.id.coverflow_slider_button_location));
		assertEquals(LocationActivity.class.getName(), location.getComponent().getClassName());
		assertEquals(3, location.getIntExtra("com.lorlerex.gogreece.city_id", 0));
		assertEquals(1, location.getIntExtra("com.lorlerex.gogreece.mode", 0));

		CoverFlow covers = (CoverFlow) slider.findViewById(R.id.coverflow_slider_coverflow);
		// A click on the selected cover at position 0 asks for the zoom screen, which is checked
		// through the intent it would be started with.
		covers.performItemClick(covers.getSelectedView(), 0, 0);
		Intent zoom = started();
		assertEquals(PictureZoomActivity2.class.getName(), zoom.getComponent().getClassName());
		assertEquals("http://media.example/widgets/vgg/images/1000x667/image_6.jpg",
				zoom.getStringArrayListExtra("com.lorlerex.gogreece.image_urls").get(1));

		// The logo returns to the season screen, so each season can be opened in turn without
		// going home.
		assertTrue(host.tap("vodafone_logo") instanceof TopAZIntermediateActivity);
		slider = host.tap("top_az_intermediate_winter");
		assertTrue(AppHost.texts(slider).containsAll(Arrays.asList("Thessaloniki", "Winter in the city")));
		host.tap("vodafone_logo");
		slider = host.tap("top_az_intermediate_all");
		// Progress runs from 0 to the maximum, so a maximum of 2 means the all-seasons slider
		// holds three covers.
		assertEquals(2, ((SeekBar) slider.findViewById(R.id.coverflow_slider_seekbar)).getMax());
		assertEquals("T", text(slider, R.id.coverflow_slider_text_to));
	}

	/** Greek taste; each mode opens again on the cover chosen last in it. */
	@Test
	public void selectionIsRememberedPerMode() {
		home();
		Activity taste = host.tap("grid_menu_greektaste");
		assertTrue(AppHost.texts(taste).containsAll(Arrays.asList("Greek taste", "Baklava", "B", "M")));
		assertEquals(View.GONE, taste.findViewById(R.id.coverflow_slider_button_location).getVisibility());
		seekTo(taste, 1);
		assertEquals("Moussaka", text(taste, R.id.coverflow_slider_text_title));

		// Opening history in between checks that history keeps its own first cover and that Greek
		// taste still reopens on Moussaka at progress 1.
		host.tap("back");
		assertEquals("The Parthenon", text(host.tap("grid_menu_history"), R.id.coverflow_slider_text_title));
		host.tap("back");
		taste = host.tap("grid_menu_greektaste");
		assertEquals("Moussaka", text(taste, R.id.coverflow_slider_text_title));
		assertEquals(1, ((SeekBar) taste.findViewById(R.id.coverflow_slider_seekbar)).getProgress());
	}

	@Test
	public void withoutNetworkTheSliderCloses() {
		home();
		StubServer.stop();
		// With the server stopped the slider closes at once, so the tap ends on the home screen
		// with the network toast.
		assertTrue(host.tap("grid_menu_history") instanceof MainActivity2);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sets the seek bar as a drag would, then settles the host so the covers and texts have
	 * followed before the caller reads them.
	 */
	private void seekTo(Activity slider, int position) {
		((SeekBar) slider.findViewById(R.id.coverflow_slider_seekbar)).setProgress(position);
		host.settle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
