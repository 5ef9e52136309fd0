/*
 * Gives every screen that is not a map its shared setup and helpers. A subclass sets its extras,
 * calls init() to load the preferences and apply the saved locale, sets its content view, and then
 * calls setupListeners(), which needs the header views to exist. The static applySavedLocale,
 * setupHomeButton and getPackageVersion are reused by CustomMapActivity, so both bases behave
 * alike. The loading dialog lives in the volatile dialog field. displayLoading closes the old
 * dialog before showing a new one, and closeDialog clears the field at once and dismisses on the
 * UI thread, so background code may call it.
 */
package com.lorlerex.gogreece;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lorlerex.gogreece.classes.MyPreferences;
import com.melrotia.common.DebugHelper;
import com.melrotia.common.android.CustomDialogFragment;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate only makes the context and the handler: each screen sets
 * its extras, calls init() and sets its content view itself.
 */
public class CustomActivity extends FragmentActivity {

	/**
	 * The application context, set in onCreate. Toasts and animations are loaded through it.
	 */
	protected Context context;
	/**
	 * The launching intent's extras, set by each subclass; it may be null when the intent carried
	 * none.
	 */
	protected Bundle extras;
	/**
	 * Set by init(), so it stays null until a subclass calls it.
	 */
	protected MyPreferences preferences;
	/** 1 el, 2 en, 3 de, 4 it; 0 while no language is saved. */
	protected int languageId;
	/**
	 * The saved locale text as applySavedLocale returns it, or null when none is saved.
	 */
	protected String locale;
	/**
	 * Made in onCreate, which runs on the UI thread, so the handler posts to the main looper.
	 */
	protected Handler handler;
	/** The loading dialog on screen, null when none. */
	protected volatile DialogFragment dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		handler = new Handler();
	}

	/**
	 * Reads the saved language and applies its locale to the resources. With no saved language
	 * the language screen is started.
	 */
	protected void init() {
		preferences = new MyPreferences(getSharedPreferences("gogreeece_prefs", Context.MODE_PRIVATE));
		languageId = preferences.loadInt("language_id");
		// When no language is saved, the language screen is started, but this screen still goes
		// on, with a locale that may be null.
		locale = applySavedLocale(this, languageId);
	}

	/**
	 * Applies the saved locale to the activity's and the application's resources (screens show
	 * many texts through the application context) and returns it; with no saved language it
	 * starts the language screen instead.
	 */
	static String applySavedLocale(Activity activity, int languageId) {
		// The locale text is stored apart from languageId, and both must be present or the
		// language screen is shown.
		String locale = activity.getSharedPreferences("gogreeece_prefs", Context.MODE_PRIVATE).getString("locale", null);
		if (languageId == 0 || locale == null) {
			// The current screen is not finished, so it stays below the language screen.
			activity.startActivity(new Intent(activity, LanguageActivity.class));
			return locale;
		}
		// "el_gr" is the language el of the country GR
		String[] parts = locale.split("_");
		// For example, el_gr splits into el and gr and gives Locale(el, GR); a text without an
		// underscore, such as en, gives Locale(en).
		Locale l = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase()) : new Locale(parts[0]);
		for (Resources resources : new Resources[] { activity.getResources(),
				activity.getApplicationContext().getResources() }) {
			// A copy is changed rather than the live configuration, so the change takes effect
			// only through updateConfiguration.
			Configuration config = new Configuration(resources.getConfiguration());
			config.locale = l;
			// Both sets of resources are updated, because texts read through the application
			// context would otherwise keep the device language.
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		}
		return locale;
	}

	/**
	 * The header's home button, when the layout has one, goes back to the home screen.
	 */
	protected void setupListeners() {
		setupHomeButton(this);
	}

	static void setupHomeButton(final Activity activity) {
		// Layouts without this header give null here, and no listener is set.
		View home = activity.findViewById(R.id.header_image_home);
		if (home != null) {
			home.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, MainActivity2.class);
					// CLEAR_TOP closes the screens above an existing home screen in the task
					// instead of stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
			});
		}
	}

	protected void debug(String msg) {
		DebugHelper.d(msg);
	}

	protected void error(String msg) {
		Log.e(getClass().getName(), msg);
	}

	protected void displayLoading(int messageId) {
		displayLoading(getString(messageId));
	}

	protected void displayLoading(String message) {
		displayLoading(message, true);
	}

	/**
	 * Shows the loading dialog in place of any one already shown; a cancelable one closes on back.
	 */
	protected void displayLoading(String message, boolean cancelable) {
		// Closing first keeps at most one dialog referenced. A dialog replaced without this call
		// could no longer be dismissed.
		closeDialog();
		dialog = CustomDialogFragment.showLoadingDialog(this, message, null);
		// When showLoadingDialog returns null, the field stays null and a later closeDialog does
		// nothing.
		if (dialog != null) {
			dialog.setCancelable(cancelable);
		}
	}

	/**
	 * Closes the loading dialog shown when this is called; may be called from any thread.
	 */
	protected void closeDialog() {
		// The field is read and cleared before the dismiss is posted. A second call therefore
		// finds null, and a displayLoading right after this one keeps its new dialog.
		final DialogFragment d = dialog;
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

	/**
	 * Shows the message with an OK button that closes it.
	 */
	protected void displayDialog(int messageId) {
		CustomDialogFragment.showRegularDialog(this, null, getString(messageId),
				new CustomDialogFragment.OnClickListener() {
					@Override
					public void onClick(DialogFragment fragment, int which) {
					}
				}, null);
	}

	protected boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and that counts as offline.
		return info != null && info.isConnected();
	}

	protected void initHandlerIfNeeded() {
		// An existing handler is kept, so callbacks already posted to it still run.
		if (handler == null) {
			handler = new Handler();
		}
	}

	/**
	 * Hides the soft keyboard shown for the view, and keeps it hidden when the screen opens.
	 */
	protected void hideKeyboard(View view) {
		// Setting the window mode also keeps the keyboard from opening on its own later.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Shows the soft keyboard for the focused view.
	 */
	protected void showKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_IMPLICIT only asks for the keyboard; the system may decline to show it.
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	protected void runOnUiToast(final int messageId, final int duration) {
		runOnUiToast(getString(messageId), duration);
	}

	protected void runOnUiToast(final String message, final int duration) {
		// Toast is posted to the UI thread, so worker threads may call this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CustomActivity.this, message, duration).show();
			}
		});
	}

	/**
	 * The manifest's versionCode, which the content API gets as v=.
	 */
	public int getPackageVersion() {
		return getPackageVersion(this);
	}

	static int getPackageVersion(Context context) {
		try {
			// Any failure, such as an unknown package, is logged and gives 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			DebugHelper.e(e);
			return 0;
		}
	}
}
