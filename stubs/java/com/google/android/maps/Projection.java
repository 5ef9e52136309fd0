package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps v1 add-on's Projection: converts between map points and view
 * pixels. MapView's is linear around its centre (see MapView).
 */
public interface Projection {

	/** Fills out (or a new Point when out is null) with the pixel of in, and returns it. */
	public Point toPixels(GeoPoint in, Point out);

	/**
	 * Lacks the add-on's metersToEquatorPixels.
	 */
	public GeoPoint fromPixels(int x, int y);
}
