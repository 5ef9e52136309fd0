package de.android1.overlaymanager;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * Stand-in for the overlaymanager library's ManagedOverlayGestureDetector: turns the touches a
 * ManagedOverlay sees into its listener's double tap, scroll, long press and long press finished
 * calls (single taps and zooms come from the overlay itself).
 */
public class ManagedOverlayGestureDetector {

	public interface OnOverlayGestureListener {
		public boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay);

		public boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		public void onLongPress(MotionEvent e, ManagedOverlay overlay);

		public void onLongPressFinished(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		public boolean onScrolled(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, ManagedOverlay overlay);

		public boolean onSingleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);
	}

	private final ManagedOverlay overlay;
	private final GestureDetector detector;
	private OnOverlayGestureListener listener;
	private MapView mapView;
	private boolean longPressed = false;

	ManagedOverlayGestureDetector(Context context, ManagedOverlay overlay) {
		this.overlay = overlay;
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				GeoPoint p = pointOf(e);
				return listener.onDoubleTap(e, ManagedOverlayGestureDetector.this.overlay, p,
						ManagedOverlayGestureDetector.this.overlay.itemAt(p, mapView));
			}

			@Override
			public void onLongPress(MotionEvent e) {
				longPressed = true;
				listener.onLongPress(e, ManagedOverlayGestureDetector.this.overlay);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return listener.onScrolled(e1, e2, distanceX, distanceY, ManagedOverlayGestureDetector.this.overlay);
			}
		});
	}

	void setListener(OnOverlayGestureListener listener) {
		this.listener = listener;
	}

	/** Feeds one touch to the listener; the map still pans and taps as usual. */
	void onTouchEvent(MotionEvent e, MapView mapView) {
		if (listener == null) {
			return;
		}
		this.mapView = mapView;
		detector.onTouchEvent(e);
		if (longPressed && e.getAction() == MotionEvent.ACTION_UP) {
			longPressed = false;
			GeoPoint p = pointOf(e);
			listener.onLongPressFinished(e, overlay, p, overlay.itemAt(p, mapView));
		}
	}

	private GeoPoint pointOf(MotionEvent e) {
		return mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
	}
}
