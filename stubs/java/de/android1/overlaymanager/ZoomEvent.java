package de.android1.overlaymanager;

/**
 * Stand-in for the overlaymanager library's ZoomEvent: tells a managed overlay's listener that the
 * map's zoom level changed, and to which level.
 */
public class ZoomEvent {

	private final int zoomLevel;

	ZoomEvent(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}
}
