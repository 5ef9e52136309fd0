/*
 * Checks that each Info Point button opens the dialer with the number printed on it.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;

/** Info point: each number's button opens the dialer with that number. */
public class InfoPointTest extends AppRun {

	@Test
	public void eachButtonDialsItsNumber() {
		home();
		Activity a = host.tap("grid_menu_infopoint");
		int[] ids = { R.id.info_button_european_emergency, R.id.info_button_police, R.id.info_button_fire,
				R.id.info_button_first_aid, R.id.info_button_coast_guard, R.id.info_button_dea, R.id.info_button_poison_center,
				R.id.info_button_tourist_police, R.id.info_button_pharmacies, R.id.info_button_doctors,
				R.id.info_button_drug_addiction };
		// The number dialled is the button's own text after "tel:", so a label and its number
		// always agree.
		for (int id : ids) {
			Button button = a.findViewById(id);
			Intent dial = click(button);
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:" + button.getText(), dial.getDataString());
		}
		// The loop passes whatever the labels say, so one label is checked against its known
		// number.
		assertEquals("100", ((Button) a.findViewById(R.id.info_button_police)).getText().toString());
	}
}
