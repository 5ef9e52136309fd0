package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Stand-in for the Google Maps v1 add-on's Overlay: a layer that MapView draws (shadow pass, then
 * normal pass) and offers touches and taps to, top overlay first.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true to be drawn again at once (an animation); by default draws once. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** Returns true when the tap is handled; overlays below then do not see it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** Returns true when the touch is consumed; the map then neither pans nor taps. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
