/*
 * Exercises the settings screen. The language spinner fills from the server and its choice is
 * saved to preferences, the about text and the push web id are shown, the Facebook toggle logs in
 * and out through its own preferences file, and the rate button opens the store page. A second
 * test stops the server before the screen opens and checks the error toast, the empty spinner and
 * the closed loading dialog.
 */
package com.lorlerex.gogreece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.lorlerex.gogreece.classes.Language;
import com.lorlerex.push.PushPlatform;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The settings screen. */
public class SettingsTest extends HomeRun {

	@Test
	public void settingsSaveTheLanguageToggleFacebookAndRate() {
		Context app = RuntimeEnvironment.getApplication();
		// the web id as the push registration saves it
		PushPlatform.getInstance().loadModel(app).setWebId("web-7");
		PushPlatform.getInstance().saveModel(app);
		home();
		Activity s = host.tap("settings_button");
		Spinner spinner = (Spinner) s.findViewById(R.id.settings_spinner);
		// The four languages arrive asynchronously from the server, so the test waits before
		// reading the selection.
		until(() -> spinner.getCount() == 4);
		assertEquals("English", ((Language) spinner.getSelectedItem()).getName());
		spinner.setSelection(2);
		host.settle();
		// Choosing spinner position 2 saves language id 3 and locale "de", so position and id
		// differ by one.
		assertEquals(3, prefs().getInt("language_id", 0));
		assertEquals("de", prefs().getString("locale", null));
		assertTrue(text(s, R.id.settings_text_about).contains("travel guide"));
		// the saved model's web id: ours, or the one the home screen's registration saved since
		assertEquals("Web-id:" + PushPlatform.getInstance().loadModel(app).getWebId(), text(s, R.id.settings_push_webid));

		SharedPreferences fb = app.getSharedPreferences("gogreeece_prefs_facebook", Context.MODE_PRIVATE);
		ToggleButton toggle = (ToggleButton) s.findViewById(R.id.settings_button_facebook);
		assertEquals(false, toggle.isChecked());
		host.tap(toggle);
		// Logging in writes facebookUsername to the Facebook preferences file; the second tap logs
		// out, which must uncheck the toggle and remove that key.
		until(() -> fb.contains("facebookUsername"));
		assertTrue(toggle.isChecked());
		host.tap(toggle);
		assertEquals(false, toggle.isChecked() || fb.contains("facebookUsername"));

		Intent rate = click(s, R.id.settings_button_rate);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.lorlerex.gogreece", rate.getDataString());
	}

	@Test
	public void languagesThatCannotBeLoadedShowTheError() {
		// The cities load while the server still runs, so stopping it afterwards makes only the
		// languages request fail.
		homeWithCities();
		StubServer.stop();
		Activity s = host.tap("settings_button");
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error:"));
		assertEquals(0, ((Spinner) s.findViewById(R.id.settings_spinner)).getCount());
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
	}
}
