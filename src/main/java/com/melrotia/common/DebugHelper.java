/*
 * The tag and the on/off switch live in static fields, so one setTag or setDebug call governs
 * every later log line.
 */
package com.melrotia.common;

import android.util.Log;

/**
 * Debug logging for the whole app under one tag; every call is silent while debug is off.
 */
public class DebugHelper {

	public static boolean debug = false;

	private static String tag = "DebugHelper";

	public static void setTag(String newTag) {
		tag = newTag;
	}

	public static void setDebug(boolean show) {
		debug = show;
	}

	public static void d(String message) {
		if (debug) {
			// String.valueOf logs a null message as the text null.
			Log.d(tag, String.valueOf(message));
		}
	}

	public static void e(Throwable t) {
		if (debug) {
			Log.e(tag, String.valueOf(t), t);
		}
	}
}
