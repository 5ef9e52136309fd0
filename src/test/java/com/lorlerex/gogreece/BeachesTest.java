/*
 * Drives the beach photo grid from the home menu against the stub server, using the shared run
 * steps of its base class. One test checks the single grid row, the picture file kept on the
 * device and the intents sent to the zoom and map screens. The other two rewrite the served points
 * so that none is a beach, and stop the server before the screen loads, to see how the screen ends
 * in each case.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.StubServer;

/** The beach photo grid from the home menu. */
public class BeachesTest extends HotelsRun {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the device's decoder leaves the stream open
	public void gridShowsBlueFlagsAndOpensPicturesAndTheMap() throws Exception {
		home();
		Activity a = host.tap("grid_menu_beaches");
		ListView list = a.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.cell_image_locate1).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.cell_image2).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.cell_image_locate2).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.cell_image3).getVisibility());
		assertTrue(a.getFileStreamPath("beach_11.jpg").exists());
		// No stream on the saved picture may stay open once the grid has drawn it; the native
		// graphics mode is what makes the decoder hold one.
		assertEquals(0, openFiles("beach_11.jpg"));

		Intent zoom = click(row.findViewById(R.id.cell_image2));
		assertEquals(PictureZoomActivity2.class.getName(), zoom.getComponent().getClassName());
		assertEquals(1, zoom.getIntExtra("com.lorlerex.gogreece.type", 0));
		// The second cell was tapped, so the zoom screen opens at index 1 of the two pictures
		// listed in image_ids.
		assertEquals(1, zoom.getIntExtra("com.lorlerex.gogreece.position", -1));
		assertEquals(Arrays.asList(6, 11), zoom.getIntegerArrayListExtra("com.lorlerex.gogreece.image_ids"));
		assertEquals("http://beachdata.example/widgets/vgg/images/beaches/11.jpg",
				zoom.getStringArrayListExtra("com.lorlerex.gogreece.image_urls").get(1));
		assertArrayEquals(new boolean[] { true, false }, zoom.getBooleanArrayExtra("com.lorlerex.gogreece.blueflags"));

		Intent map = click(a, R.id.beaches_near_beaches);
		assertEquals(PoisMapActivity3.class.getName(), map.getComponent().getClassName());
		assertEquals(64, map.getIntExtra("com.lorlerex.gogreece.filter", 0));
		assertTrue(map.getBooleanExtra("com.lorlerex.gogreece.autolocate", false));
	}

	@Test
	public void noBeachesShowsTheNoBeachesText() throws Exception {
		// Every filter_id 6 in the served points becomes 7, which leaves the beach screen nothing
		// to list.
		startServer("pois.json", pois -> pois.replace("\"filter_id\": 6", "\"filter_id\": 7"));
		home();
		Activity a = host.tap("grid_menu_beaches");
		assertEquals(View.VISIBLE, a.findViewById(R.id.beaches_text_nobeaches).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.listView).getVisibility());
	}

	@Test
	public void offlineClosesTheScreen() {
		Activity home = home();
		StubServer.stop();
		host.tap("grid_menu_beaches");
		// The beach screen does not stay on the stack, so home is on top again with the loading
		// error shown.
		assertEquals(home, host.top());
		assertTrue(ShadowToast.showedToast(home.getString(R.string.error_loading_images)));
	}
}
