package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Play Services' GooglePlayServicesClient: only its two listener interfaces, which
 * the location client calls back.
 */
public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		public void onConnected(Bundle connectionHint);

		public void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		public void onConnectionFailed(ConnectionResult result);
	}
}
