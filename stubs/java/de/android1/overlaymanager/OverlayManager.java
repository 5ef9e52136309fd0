package de.android1.overlaymanager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the overlaymanager library's OverlayManager: creates ManagedOverlays on top of a
 * MapView's overlays, and populate() renders their items and redraws the map.
 */
public class OverlayManager {

	private final Context context;
	private final MapView mapView;
	private final List<ManagedOverlay> overlays = new ArrayList<ManagedOverlay>();

	public OverlayManager(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	public ManagedOverlay createOverlay() {
		return createOverlay(null, null);
	}

	/** The name is not kept by this stand-in; the default marker serves items without a renderer. */
	public ManagedOverlay createOverlay(String name, Drawable defaultMarker) {
		ManagedOverlay overlay = new ManagedOverlay(context, defaultMarker);
		overlays.add(overlay);
		mapView.getOverlays().add(overlay);
		return overlay;
	}

	public void populate() {
		for (ManagedOverlay overlay : overlays) {
			overlay.populateItems();
		}
		mapView.postInvalidate();
	}
}
