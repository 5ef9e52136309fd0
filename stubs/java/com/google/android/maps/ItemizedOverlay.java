package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on's ItemizedOverlay: populate() takes the items from
 * createItem; draw puts each item's marker (or the default marker) at its point, its bounds taken
 * relative to the point; a tap inside a marker's bounds calls onTap(index), top item first.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> fresh = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			fresh.add(createItem(i));
		}
		synchronized (items) {
			items.clear();
			items.addAll(fresh);
		}
	}

	protected final Item getItem(int position) {
		synchronized (items) {
			return items.get(position);
		}
	}

	/** This stand-in keeps no focus, so there is nothing to reset. */
	protected void setLastFocusedIndex(int lastFocusedIndex) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing here, where the add-on draws each marker's shadow.
		if (shadow) {
			return;
		}
		Point p = new Point();
		// Items are drawn in index order here, while the add-on by default draws them north to
		// south through getIndexToDraw.
		for (Item item : snapshot()) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		int i = indexAt(p, mapView);
		return i >= 0 && onTap(i);
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** The index of the top item whose marker holds the point, or -1. */
	protected int indexAt(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		Point at = new Point();
		List<Item> list = snapshot();
		for (int i = list.size() - 1; i >= 0; i--) {
			Drawable marker = markerOf(list.get(i));
			if (marker == null) {
				continue;
			}
			mapView.getProjection().toPixels(list.get(i).getPoint(), at);
			if (marker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
				return i;
			}
		}
		return -1;
	}

	private List<Item> snapshot() {
		synchronized (items) {
			return new ArrayList<Item>(items);
		}
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}
}
