package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on's MapView: draws no tiles, only a plain ground and its
 * overlays. It keeps a centre and a zoom level; the projection is linear around the centre, with
 * 256 * 2^zoom pixels for 360 degrees on both axes, so the spans follow from the view size. When
 * clickable, touches go to the overlays (top first), then a drag pans and a tap is offered to
 * the overlays' onTap (top first). The built-in zoom controls sit at the bottom centre.
 */
public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private int centerLatE6 = 0;
	private int centerLonE6 = 0;
	private int zoom = MIN_ZOOM;
	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController controller = new MapController(this);
	private final GestureDetector gestures;
	private ZoomControls zoomControls;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				GeoPoint p = getProjection().fromPixels((int) e.getX(), (int) e.getY());
				for (Overlay o : topFirst()) {
					if (o.onTap(p, MapView.this)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				double step = microDegreesPerPixel();
				moveTo((int) (centerLatE6 - distanceY * step), (int) (centerLonE6 + distanceX * step));
				return true;
			}
		});
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(centerLatE6, centerLonE6);
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** The latitude span of the view in microdegrees. */
	public int getLatitudeSpan() {
		return (int) Math.round(getHeight() * microDegreesPerPixel());
	}

	/** The longitude span of the view in microdegrees. */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * microDegreesPerPixel());
	}

	/**
	 * Unlike the add-on's Mercator projection, which stretches latitude away from the equator,
	 * this one keeps pixels evenly spaced in latitude, so positions and latitude spans far from
	 * the equator differ from the real map.
	 */
	public Projection getProjection() {
		final int lat = centerLatE6;
		final int lon = centerLonE6;
		final double step = microDegreesPerPixel();
		final double halfWidth = getWidth() / 2.0;
		final double halfHeight = getHeight() / 2.0;
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) {
					out = new Point();
				}
				out.x = (int) Math.round(halfWidth + (in.getLongitudeE6() - lon) / step);
				out.y = (int) Math.round(halfHeight - (in.getLatitudeE6() - lat) / step);
				return out;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				return new GeoPoint((int) Math.round(lat - (y - halfHeight) * step),
						(int) Math.round(lon + (x - halfWidth) * step));
			}
		};
	}

	/**
	 * The add-on's built-in zoom controls appear on touch and hide again by themselves, but these
	 * stay visible for as long as they are turned on.
	 */
	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomTo(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomTo(zoom - 1);
				}
			});
			addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		if (zoomControls != null) {
			zoomControls.setVisibility(on ? View.VISIBLE : View.GONE);
		}
	}

	void moveTo(int latE6, int lonE6) {
		centerLatE6 = Math.max(-90000000, Math.min(90000000, latE6));
		centerLonE6 = Math.max(-180000000, Math.min(180000000, lonE6));
		postInvalidate();
	}

	int zoomTo(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		postInvalidate();
		return zoom;
	}

	private double microDegreesPerPixel() {
		return 360e6 / (256.0 * (1 << zoom));
	}

	private List<Overlay> topFirst() {
		List<Overlay> list;
		synchronized (overlays) {
			list = new ArrayList<Overlay>(overlays);
		}
		Collections.reverse(list);
		return list;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!isClickable()) {
			return false;
		}
		for (Overlay o : topFirst()) {
			if (o.onTouchEvent(e, this)) {
				return true;
			}
		}
		return gestures.onTouchEvent(e);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffe8e4da);
		List<Overlay> list = topFirst();
		Collections.reverse(list);
		long when = getDrawingTime();
		boolean again = false;
		for (Overlay o : list) {
			o.draw(canvas, this, true, when);
			again |= o.draw(canvas, this, false, when);
		}
		if (again) {
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = (r - l - w) / 2;
			child.layout(left, b - t - h, left + w, b - t);
		}
	}
}
