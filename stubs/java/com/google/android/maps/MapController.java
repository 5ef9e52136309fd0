/*
 * Lacks the add-on's zoomIn, zoomOut, scrollBy and zoomToSpan.
 */
package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on's MapController: moves and zooms its MapView. There are
 * no animations: animateTo moves at once.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point.getLatitudeE6(), point.getLongitudeE6());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Returns the zoom level set, which is kept within the map's levels. */
	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}
}
