/*
 * Gives the map screens the same setup as CustomActivity, reusing its static locale, home-button
 * and version helpers. A subclass calls init(), sets its content view and then calls
 * setupListeners(). The loading dialog is an AlertDialog built from the progress_dialog layout and
 * held in the volatile dialog field. displayLoading replaces any dialog already shown, and
 * closeDialog clears the field and dismisses on the UI thread. Unlike CustomActivity, it keeps no
 * locale field and no Handler.
 */
package com.lorlerex.gogreece;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.lorlerex.gogreece.classes.MyPreferences;
import com.melrotia.common.DebugHelper;

/**
 * Base of the map screens: what CustomActivity gives the other screens, on a MapActivity. Being
 * no FragmentActivity, it shows its loading dialog as a plain Dialog.
 */
public class CustomMapActivity extends MapActivity {

	protected Context context;
	protected Bundle extras;
	protected MyPreferences preferences;
	/** 1 el, 2 en, 3 de, 4 it; 0 while no language is saved. */
	protected int languageId;
	/** The loading dialog on screen, null when none. */
	private volatile Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this answer, and these screens report that no route is shown.
		return false;
	}

	/**
	 * Reads the saved language and applies its locale to the resources. With no saved language
	 * the language screen is started.
	 */
	protected void init() {
		preferences = new MyPreferences(getSharedPreferences("gogreeece_prefs", Context.MODE_PRIVATE));
		languageId = preferences.loadInt("language_id");
		// The locale that applySavedLocale returns is not kept on the map screens.
		CustomActivity.applySavedLocale(this, languageId);
	}

	/**
	 * The header's home button, when the layout has one, goes back to the home screen.
	 */
	protected void setupListeners() {
		CustomActivity.setupHomeButton(this);
	}

	protected void debug(String msg) {
		DebugHelper.d(msg);
	}

	protected void error(String msg) {
		Log.e(getClass().getName(), msg);
	}

	protected void displayLoading(String message) {
		displayLoading(message, true);
	}

	/**
	 * Shows the loading dialog in place of any one already shown; a cancelable one closes on back.
	 */
	protected void displayLoading(String message, boolean cancelable) {
		closeDialog();
		// It is inflated with no parent, so this layout is the root of the dialog's view.
		View layout = getLayoutInflater().inflate(R.layout.progress_dialog, null);
		((TextView) layout.findViewById(R.id.progress_text)).setText(message);
		Dialog d = new AlertDialog.Builder(this).setView(layout).setCancelable(cancelable).create();
		// Touches outside never close it; only back does, and only when it is cancelable.
		d.setCanceledOnTouchOutside(false);
		// show() runs on the calling thread, so displayLoading must be called from the UI thread,
		// unlike closeDialog.
		d.show();
		dialog = d;
	}

	/**
	 * Closes the loading dialog shown when this is called; may be called from any thread.
	 */
	protected void closeDialog() {
		// The field is read and cleared first, so a displayLoading that follows keeps its new
		// dialog.
		final Dialog d = dialog;
		dialog = null;
		if (d != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// dismiss() throws once the dialog is gone with its activity
					try {
						d.dismiss();
					} catch (Exception e) {
					}
				}
			});
		}
	}

	protected void runOnUiToast(final int messageId, final int duration) {
		runOnUiToast(getString(messageId), duration);
	}

	protected void runOnUiToast(final String message, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CustomMapActivity.this, message, duration).show();
			}
		});
	}

	/**
	 * The manifest's versionCode, which the content API gets as v=.
	 */
	public int getPackageVersion() {
		return CustomActivity.getPackageVersion(this);
	}
}
