package com.lorlerex.gogreece.classes;

import android.content.SharedPreferences;

/**
 * The app's settings (the "gogreeece_prefs" SharedPreferences). A missing number loads as 0
 * unless a default is given; every save is committed at once.
 */
public class MyPreferences {

	private SharedPreferences prefs;

	public MyPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public int loadInt(String key) {
		return prefs.getInt(key, 0);
	}

	public int loadInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public long loadLong(String key) {
		return prefs.getLong(key, 0);
	}

	public void savePreference(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void savePreference(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void savePreference(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	/**
	 * For several values at once; the caller commits.
	 */
	public SharedPreferences.Editor getEditor() {
		return prefs.edit();
	}
}
