/*
 * The UUID lives in a static field. After the first constructor reads or creates it, every
 * instance shares it without touching preferences again.
 */
package com.melrotia.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A UUID made once per installation and kept in preferences, so every later call returns the
 * same one.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_uuid";

	private static UUID uuid;

	public DeviceUuidFactory(Context context) {
		// Locking on the class stops two first constructions from each making and storing a
		// different UUID; commit writes the value before it is used.
		synchronized (DeviceUuidFactory.class) {
			if (uuid == null) {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				String id = prefs.getString(PREFS_DEVICE_ID, null);
				if (id == null) {
					id = UUID.randomUUID().toString();
					prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
				}
				uuid = UUID.fromString(id);
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
