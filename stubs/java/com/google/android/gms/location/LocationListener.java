package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Play Services' location LocationListener.
 */
public interface LocationListener {
	public void onLocationChanged(Location location);
}
