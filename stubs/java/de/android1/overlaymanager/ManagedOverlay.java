package de.android1.overlaymanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the overlaymanager library's ManagedOverlay: an item overlay whose items are
 * added and removed as lists. When its OverlayManager populates, each item gets its marker from
 * the custom MarkerRenderer (or the default marker, anchored at its bottom centre). A tap calls
 * the listener's onSingleTap with the item hit (or null), a zoom change seen while drawing calls
 * onZoom, and the other gestures come through ManagedOverlayGestureDetector.
 */
public class ManagedOverlay extends ItemizedOverlay<ManagedOverlayItem> {

	private final Drawable defaultMarker;
	private final List<ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
	private final ManagedOverlayGestureDetector detector;
	private ManagedOverlayGestureDetector.OnOverlayGestureListener listener;
	private MarkerRenderer renderer;
	private MotionEvent lastEvent;
	private int lastZoom = -1;

	ManagedOverlay(Context context, Drawable defaultMarker) {
		// Each item carries its own marker, so nothing falls back to a default in the base class.
		super(null);
		if (defaultMarker != null && defaultMarker.getBounds().isEmpty()) {
			int w = defaultMarker.getIntrinsicWidth();
			defaultMarker.setBounds(-w / 2, -defaultMarker.getIntrinsicHeight(), w - w / 2, 0);
		}
		this.defaultMarker = defaultMarker;
		detector = new ManagedOverlayGestureDetector(context, this);
	}

	public void setOnOverlayGestureListener(ManagedOverlayGestureDetector.OnOverlayGestureListener listener) {
		this.listener = listener;
		detector.setListener(listener);
	}

	public void setCustomMarkerRenderer(MarkerRenderer renderer) {
		this.renderer = renderer;
	}

	public void addAll(List<ManagedOverlayItem> newItems) {
		synchronized (items) {
			items.addAll(newItems);
		}
	}

	public void removeAll() {
		synchronized (items) {
			items.clear();
		}
	}

	@Override
	protected ManagedOverlayItem createItem(int i) {
		synchronized (items) {
			return items.get(i);
		}
	}

	@Override
	public int size() {
		synchronized (items) {
			return items.size();
		}
	}

	/** Renders every item's marker and takes the items into the map's drawing. */
	void populateItems() {
		synchronized (items) {
			for (ManagedOverlayItem item : items) {
				item.marker = renderer != null ? renderer.render(item, defaultMarker, 0) : defaultMarker;
			}
			populate();
		}
	}

	ManagedOverlayItem itemAt(GeoPoint p, MapView mapView) {
		int i = indexAt(p, mapView);
		return i < 0 ? null : getItem(i);
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		final int zoom = mapView.getZoomLevel();
		if (!shadow && zoom != lastZoom) {
			if (lastZoom != -1 && listener != null) {
				mapView.post(new Runnable() {
					@Override
					public void run() {
						listener.onZoom(new ZoomEvent(zoom), ManagedOverlay.this);
					}
				});
			}
			lastZoom = zoom;
		}
		return super.draw(canvas, mapView, shadow, when);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		if (lastEvent != null) {
			lastEvent.recycle();
		}
		lastEvent = MotionEvent.obtain(e);
		detector.onTouchEvent(e, mapView);
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (listener == null) {
			return false;
		}
		return listener.onSingleTap(lastEvent, this, p, itemAt(p, mapView));
	}
}
