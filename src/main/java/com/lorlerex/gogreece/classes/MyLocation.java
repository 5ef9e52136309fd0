package com.lorlerex.gogreece.classes;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Finds where the device is: the newest last known fix of the enabled providers, else the next
 * fix any of them gives. The result reaches the LocationResult once, on the main thread; null
 * when no provider is enabled or no fix comes in time. What is known at once (a last fix, or no
 * provider) is given before getLocation returns, so a failure there reaches the caller's catch.
 */
public class MyLocation {

	private static final long TIMEOUT = 30000;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private LocationManager locationManager;
	private LocationResult result;
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean delivered;

	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	private Runnable timeout = new Runnable() {
		@Override
		public void run() {
			deliver(null);
		}
	};

	public void getLocation(Context context, LocationResult result) {
		this.result = result;
		delivered = false;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		Location last = null;
		for (String provider : providers) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (last == null || l.getTime() > last.getTime())) {
				last = l;
			}
		}
		if (last != null || providers.isEmpty()) {
			deliver(last);
			return;
		}
		for (String provider : providers) {
			locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		}
		handler.postDelayed(timeout, TIMEOUT);
	}

	/** Runs on the main thread. */
	private void deliver(Location location) {
		if (delivered) {
			return;
		}
		delivered = true;
		handler.removeCallbacks(timeout);
		locationManager.removeUpdates(listener);
		result.gotLocation(location);
	}
}
