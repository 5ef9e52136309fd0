/*
 * Checks a first launch: the language screen comes first, then the home menu after English is
 * tapped, with the stored language_id, sixteen menu items and a Hotels label.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import org.junit.Test;

import apphost.AppHost;

public class AppStartTest extends AppRun {

	@Test
	public void firstStartAsksTheLanguageThenShowsTheHomeMenu() {
		assertTrue(host.launch() instanceof LanguageActivity);

		Activity home = host.tap("language_image_english");

		assertTrue(home instanceof MainActivity2);
		assertEquals(2, home.getSharedPreferences("gogreeece_prefs", Context.MODE_PRIVATE).getInt("language_id", 0));
		ViewGroup grid = (ViewGroup) home.findViewById(R.id.slider_content);
		int items = 0;
		// The menu items are the children of each group inside slider_content, summed over all the
		// groups.
		for (int i = 0; i < grid.getChildCount(); i++) {
			items += ((ViewGroup) grid.getChildAt(i)).getChildCount();
		}
		assertEquals(16, items);
		assertTrue(AppHost.texts(home).contains("Hotels"));
	}
}
