/*
 * Base for the home, city, article and picture tests: it reads the app's preferences and the
 * extras of its intents, starts screens directly, and waits for the city list before searching it.
 * openCity chains the steps: home with its cities cached, a search in the home box, then a tap on
 * the first row found.
 */
package com.lorlerex.gogreece;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;


/** Steps that the tests of the home, city, article and picture screens share. */
abstract class HomeRun extends AppRun {
	/**
	 * Prefix of every extra key the app puts in its intents.
	 */
	static final String X = "com.lorlerex.gogreece.";

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gogreeece_prefs", Context.MODE_PRIVATE);
	}

	static int extra(Intent intent, String name) {
		// -1 stands for a missing extra, so an id of 0 can still be checked.
		return intent.getIntExtra(X + name, -1);
	}

	static Intent intent(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/** Starts a screen with the intent its caller puts (a screen of another part of the app). */
	Activity start(Intent intent) {
		// Starting from the application context rather than from an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return host.settle();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The home screen once its cities are downloaded. */
	Activity homeWithCities() {
		home();
		// A non-zero cities_cache time in the preferences marks the city list as downloaded.
		until(() -> prefs().getLong("cities_cache", 0) != 0);
		return host.top();
	}

	/** Types into the home search box and returns its list. */
	ListView search(String text) {
		return search(R.id.main_locations_text_search, R.id.main_locations_listview, text);
	}

	/** Types into a search box and returns its list. */
	ListView search(int box, int list, String text) {
		((EditText) host.top().findViewById(box)).setText(text);
		// Settling lets the list's filter run before the list is read.
		host.settle();
		return (ListView) host.top().findViewById(list);
	}

	/** The city page of the first city the home search finds for the text. */
	Activity openCity(String text) {
		homeWithCities();
		return host.tap(search(text).getChildAt(0));
	}
}
