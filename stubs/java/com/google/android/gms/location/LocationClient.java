package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Stand-in for Play Services' LocationClient (the fused location provider): connect succeeds at
 * once and calls onConnected; the PendingIntent of requestLocationUpdates is kept (it outlives the
 * client, as with Play Services) and deliverLocation sends a fix through it under
 * KEY_LOCATION_CHANGED, the way the provider delivers one.
 */
public class LocationClient {

	public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

	private static PendingIntent updatesIntent;
	private static Context updatesContext;

	private Context context;
	private GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private boolean connected = false;

	/**
	 * The failure listener is dropped, because connect here never fails.
	 */
	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context.getApplicationContext();
		this.callbacks = callbacks;
	}

	/**
	 * Calls onConnected before returning, where Play Services connects asynchronously and calls
	 * back later.
	 */
	public void connect() {
		connected = true;
		callbacks.onConnected(null);
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return false;
	}

	/**
	 * Keeps the intent even when the client is not connected, where Play Services throws
	 * IllegalStateException; the request's values are ignored.
	 */
	public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
		synchronized (LocationClient.class) {
			updatesIntent = callbackIntent;
			updatesContext = context;
		}
	}

	public void removeLocationUpdates(PendingIntent callbackIntent) {
		synchronized (LocationClient.class) {
			if (callbackIntent.equals(updatesIntent)) {
				updatesIntent = null;
			}
		}
	}

	/**
	 * Sends the location through the PendingIntent that requested updates, as the extra
	 * KEY_LOCATION_CHANGED. Returns false when no updates are requested.
	 */
	public static synchronized boolean deliverLocation(Location location) {
		if (updatesIntent == null) {
			return false;
		}
		Intent fillIn = new Intent();
		fillIn.putExtra(KEY_LOCATION_CHANGED, location);
		try {
			updatesIntent.send(updatesContext, 0, fillIn);
		} catch (PendingIntent.CanceledException e) {
			updatesIntent = null;
			return false;
		}
		return true;
	}
}
