package de.android1.overlaymanager;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the overlaymanager library's MarkerRenderer: makes the marker of an item, with its
 * bounds around the item's point, from the overlay's default marker. Null draws nothing.
 */
public interface MarkerRenderer {

	public Drawable render(ManagedOverlayItem item, Drawable defaultMarker, int bitState);
}
