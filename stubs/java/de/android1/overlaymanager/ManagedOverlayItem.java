package de.android1.overlaymanager;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Stand-in for the overlaymanager library's ManagedOverlayItem: an overlay item with a free tag,
 * whose marker its ManagedOverlay sets when it populates.
 */
public class ManagedOverlayItem extends OverlayItem {

	private Object tag;
	Drawable marker;

	public ManagedOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	@Override
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
