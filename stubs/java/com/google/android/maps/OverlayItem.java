package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Maps v1 add-on's OverlayItem: a point of an ItemizedOverlay. Title and
 * snippet are not shown by this stand-in.
 */
public class OverlayItem {

	private final GeoPoint point;

	/**
	 * No getTitle or getSnippet here, unlike the add-on's item.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	/** The marker of this item, with its bounds around the point; null for the overlay's default. */
	public Drawable getMarker(int stateBitset) {
		return null;
	}
}
