/*
 * Shows a map of points of interest for the visible area, filtered by a bitmask of categories,
 * with a popup for the selected point. onCreate reads the intent extras, sets the mask from an
 * explicit request or the saved preference, and then setupMap installs the overlays and a gesture
 * listener that calls doFetch on every zoom or scroll. doFetch sends the visible bounding box and
 * the mask to PoiFetcher2 on its own thread, and its callback repopulates PoisOverlay. Tapping a
 * pin calls fetchAndPopulatePOIInfo, which loads that point's JSON and fills the popup and its
 * buttons. The fields layerFilter, fetchingPois and selectedPoi are shared by the listeners, the
 * fetch callbacks and the overlays.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.City;
import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.Favorite;
import com.lorlerex.gogreece.classes.MyLocation;
import com.lorlerex.gogreece.classes.POI;
import com.lorlerex.gogreece.threads.PoiFetcher2;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayGestureDetector;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.OverlayManager;
import de.android1.overlaymanager.ZoomEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PoisMapActivity3 extends CustomMapActivity {

	private MapView mapView = null;
	private MapController mapController = null;
	private ImageView loader = null;
	/**
	 * Set before a fetch thread starts and cleared in its callback or onError, so doFetch ignores
	 * requests while one is running.
	 */
	private boolean fetchingPois = false;

	private PoisOverlay poisOverlay = null;
	private MyLocationOverlay myLocationOverlay = null;
	private Database db;

	/**
	 * Filter i occupies bit 2^i, so filter buttons 1..10 map to FILTER_TRAVEL..FILTER_HOTELS, and
	 * bit 0 belongs to no button.
	 */
	public final static int FILTER_TRAVEL = 2;
	public final static int FILTER_SIGHTSEEING = 4;
	public final static int FILTER_RESTAURANTS = 8;
	public final static int FILTER_NIGHTLIFE = 16;
	public final static int FILTER_ARTS = 32;
	public final static int FILTER_BEACHES_LEISURE = 64;
	public final static int FILTER_EMERGENCY = 128;
	public final static int FILTER_BANKS_ATMS = 256;
	public final static int FILTER_AUTO = 512;
	public final static int FILTER_HOTELS = 1024;
	
	private int layerFilter = 0x0000_07ff; // accomodates 11 bits = 11 filters
	/**
	 * A nonzero value from the intent replaces the saved mask for this screen; zero means use the
	 * preference.
	 */
	private int requestedFilters = 0;
	private int zoomLevel = 16; 

	/**
	 * True while the filter panel is shown; FilterHide resets it when the timed hide runs.
	 */
	private boolean layerPopped = false;
	private Handler filterHandler = new Handler();
	private Runnable filterHideRunnable = null;
	private LinearLayout poisFilterLayout = null; 

	private POI selectedPoi = null;
	private boolean selectedPoiIsFavorite = false;
	private boolean popupExpanded = false;
	private Handler popupHandler = new Handler();
	private Runnable popupHideRunnable = null;
	private LinearLayout poisPopupInitLayout = null;
	private RelativeLayout poisPopupInfoLayout = null;

	/**
	 * A nonzero cityId centres on a stored city and takes precedence over poiId in setupMap.
	 */
	private int cityId = 0;
	private int poiId = 0;
	private boolean drawMyLocation = false;
	private double myLatitude = 0;
	private double myLongitude = 0;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		extras = getIntent().getExtras();

		// The extras are read after init(), so this assumes the intent carries a bundle; missing
		// int keys give 0, except the zoom, which defaults to 16.
		init();

		cityId = extras.getInt("com.lorlerex.gogreece.city_id");

		poiId = extras.getInt("com.lorlerex.gogreece.poi_id");

		zoomLevel = extras.getInt("com.lorlerex.gogreece.zoom_level", 16);
		
		requestedFilters = extras.getInt("com.lorlerex.gogreece.filter");

		boolean autolocate = extras.getBoolean("com.lorlerex.gogreece.autolocate");

		setContentView(R.layout.pois2);

		mapView = (MapView)findViewById(R.id.pois_mapview_map);
		mapView.setBuiltInZoomControls(true);


		mapController = mapView.getController();
		poisFilterLayout = (LinearLayout) findViewById(R.id.pois_filters);
		filterHideRunnable = new FilterHide();

		poisPopupInitLayout = (LinearLayout) findViewById(R.id.pois_popup_init);
		poisPopupInfoLayout = (RelativeLayout) findViewById(R.id.pois_popup_info);
		popupHideRunnable = new PopupInitHide();

		loader = (ImageView) findViewById(R.id.pois_image_loader);
		loader.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_right));


		// Listeners must exist before the autolocate performClick below, which only fires an
		// attached listener.
		setupListeners();
		
		if (requestedFilters != 0) {
			layerFilter = requestedFilters;
		} else {
			layerFilter = preferences.loadInt("pois_layer_filter", 0x0000_07ff);
		}
		// With -1 the call only paints the button icons for the current mask: it does not toggle a
		// bit, save a preference or fetch, which matters because poisOverlay does not exist until
		// setupMap.
		applyFilters(-1);

		setupMap();

		// This runs after setupMap because the locate callback uses myLocationOverlay and
		// mapController.
		if (autolocate) {
			View v = findViewById(R.id.pois_footer_image_locateme);
			v.performClick();
		}
	}

	protected void setupListeners() {
		super.setupListeners();

		// Buttons are looked up by name, pois_image_filter1 to pois_image_filter10, so button i
		// toggles bit 2^i (for example, button 3 toggles 8, FILTER_RESTAURANTS).
		for (int i = 1; i <= 10; i++) {
			final int num = i;
			View v = findViewById(getResources().getIdentifier("pois_image_filter" + i, "id", "com.lorlerex.gogreece"));
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					applyFilters(num);
				}
			});
		}
		View v = findViewById(R.id.pois_popup_init);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				togglePopupInfo();
			}
		});

		v = findViewById(R.id.pois_footer_image_filters);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleFilters();
			}
		});

		v = findViewById(R.id.pois_footer_image_favorites);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, FavoritesActivity.class);
				startActivity(intent);
			}
		});

		v = findViewById(R.id.pois_footer_image_locateme);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is closed in the location callback or in the catch block; a null
				// location there means no fix, and the user is told GPS failed.
				displayLoading(getString(R.string.locating), true);
				MyLocation myLocation = null;
				try {
					myLocation = new MyLocation();
					myLocation.getLocation(context, new MyLocation.LocationResult() {
						public void gotLocation(Location location) {
							closeDialog();
							if (location == null) {
								runOnUiToast(R.string.gps_failed, Toast.LENGTH_LONG);
							} else {
								myLongitude = location.getLongitude();
								myLatitude = location.getLatitude();
								drawMyLocation = true;
								myLocationOverlay.refreshLocation();
								// Degrees become integer microdegrees, the unit GeoPoint uses; for
								// example, latitude 37.9838 becomes 37983800.
								GeoPoint gpLoc = new GeoPoint((int) (myLatitude * 1e6), (int) (myLongitude * 1e6));
								mapController.animateTo(gpLoc);				
								
								// give it time to go there
								new Handler().postDelayed(new Runnable() {
									public void run() { doFetch(); }
								}, 1000);
							}
						}
					});
				} catch (Exception e) {
					closeDialog();
					Toast.makeText(context, R.string.gps_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		v = findViewById(R.id.pois_popup_image_favorite);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedPoiIsFavorite) {
					// Favorites are keyed by the value 5 and the POI id; the favorite is saved
					// under the name in the current language (languageId 1 uses getNameGr, any
					// other value getNameEn).
					db.deleteFavorite(5, selectedPoi.getId());
					Toast.makeText(context, R.string.favorite_removed, Toast.LENGTH_SHORT).show();
				} else {
					db.saveFavorite(new Favorite(5, selectedPoi.getId(), (languageId == 1 ? selectedPoi.getNameGr() : selectedPoi.getNameEn())));
					Toast.makeText(context, R.string.favorite_added, Toast.LENGTH_SHORT).show();
				}
				// Re-reads the database so the flag and icon reflect what was actually stored.
				applyFavorite();
			}
		});
	}


	/**
	 * Requires selectedPoi to be set; it creates the database on first use and switches the star
	 * icon between its two states.
	 */
	private void applyFavorite() {
		if (db == null) { db = new Database(context); }
		selectedPoiIsFavorite = db.isFavorite(5, selectedPoi.getId());
		ImageView iv = (ImageView) findViewById(R.id.pois_popup_image_favorite);
		if (selectedPoiIsFavorite) {
			iv.setImageResource(R.drawable.pois_popup_favorites_t);
		} else {
			iv.setImageResource(R.drawable.pois_popup_favorites);
		}
	}

	/**
	 * Showing restarts the 3 second auto-hide timer, so repeated taps keep the popup up; hiding
	 * cancels any pending hide.
	 */
	private void togglePopupInit(boolean show) {
		if (show == false) {
			debug("hiding");
			popupHandler.removeCallbacks(popupHideRunnable);
			poisPopupInitLayout.setVisibility(View.GONE);
		} else {
			debug("showing");
			popupHandler.removeCallbacks(popupHideRunnable);
			popupHandler.postDelayed(popupHideRunnable, 3000);
			poisPopupInitLayout.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * While expanded, the auto-hide is cancelled and the map stops taking clicks; collapsing
	 * schedules the hide of the whole popup 1 second later.
	 */
	private void togglePopupInfo() {
		if (popupExpanded) {
			popupHandler.postDelayed(popupHideRunnable, 1000);
			poisPopupInfoLayout.setVisibility(View.GONE);
			popupExpanded = false;
			mapView.setClickable(true);
		} else {
			popupHandler.removeCallbacks(popupHideRunnable);
			poisPopupInfoLayout.setVisibility(View.VISIBLE);
			popupExpanded = true;
			mapView.setClickable(false);
		}
		LinearLayout ll = (LinearLayout) findViewById(R.id.pois_popup_init);
		ll.setBackgroundResource(popupExpanded ? R.drawable.pois_popup_expanded : R.drawable.pois_popup_collapsed);
	}

	/**
	 * Opening the panel schedules its auto-hide after 3 seconds; closing it by hand removes that
	 * pending hide so it does not fire later.
	 */
	private void toggleFilters() {
		if (layerPopped) {
			filterHandler.removeCallbacks(filterHideRunnable);
			poisFilterLayout.setVisibility(View.GONE);
			layerPopped = false;
		} else {
			filterHandler.postDelayed(filterHideRunnable, 3000);
			poisFilterLayout.setVisibility(View.VISIBLE);
			layerPopped = true;
		}
		ImageView v = (ImageView) findViewById(R.id.pois_footer_image_filters);
		v.setImageResource(layerPopped ? R.drawable.pois_arrow_expanded : R.drawable.pois_arrow_collapsed);
		mapView.postInvalidate();
	}

	/**
	 * filter is a button number from 1 to 10 or -1. A number flips bit 2^filter: for example,
	 * filter 5 XORs 32, so arts is turned off if it was on and on if it was off. The new mask is
	 * then saved and a fetch is started.
	 */
	private void applyFilters(int filter) {
		if (filter != -1) {
			int mask = (int) Math.pow(2, filter);
			layerFilter = layerFilter ^ mask;
			preferences.savePreference("pois_layer_filter", layerFilter);
		}

		// When PoiFetcher2.showExodus() is false, the restaurant and nightlife bits are forced off
		// after any toggle, so those two categories are never requested or drawn.
		if (!PoiFetcher2.showExodus()) {
			layerFilter = layerFilter & ~(FILTER_RESTAURANTS);
			layerFilter = layerFilter & ~(FILTER_NIGHTLIFE);
		}
		
		for (int i = 1; i <= 10; i++) {
			int mask = (int) Math.pow(2, i);
			ImageView v = (ImageView) findViewById(getResources().getIdentifier("pois_image_filter" + i, "id", "com.lorlerex.gogreece"));
			int on = getResources().getIdentifier("pois_filter" + i + "_t", "drawable", "com.lorlerex.gogreece");
			int off = getResources().getIdentifier("pois_filter" + i, "drawable", "com.lorlerex.gogreece");
			// A button shows its "_t" drawable only when its bit is set in the mask.
			int res = ((layerFilter & mask) == mask) ? on : off;
			v.setImageResource(res);
		}

		// Any filter change restarts the panel's 2 second auto-hide.
		filterHandler.removeCallbacks(filterHideRunnable);
		filterHandler.postDelayed(filterHideRunnable, 2000);
		if (filter != -1) doFetch();
		mapView.postInvalidate();
	}

	/**
	 * It posts to the UI thread so that it can be called from anywhere, including fetch callbacks.
	 */
	private void startLoadingAnimation() {
		runOnUiThread(new Runnable() {
			public void run() {
				loader = (ImageView) findViewById(R.id.pois_image_loader);
				loader.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate_right));
				loader.setVisibility(View.VISIBLE);
				debug("anim start");
			}
		});
	}

	private void stopLoadingAnimation() {
		runOnUiThread(new Runnable() {
			public void run() {
				loader = (ImageView) findViewById(R.id.pois_image_loader);
				loader.clearAnimation();
				loader.setVisibility(View.GONE);
				debug("anim stop");
			}
		});
	}

	/**
	 * There are three outcomes: skip if a fetch is running; clear the pins if no filter bit from 1
	 * up is set (a mask below 2 can only be 0 or the unused bit 0); otherwise fetch the visible
	 * box.
	 */
	private void doFetch() {

		if (fetchingPois) { debug("already fetching"); }

		else if (layerFilter < 2) {
			poisOverlay.refresh(new ArrayList<POI>()); 
			mapView.postInvalidate();
			debug("no filter, no pois");

		} else {

			fetchingPois = true;
			int latSpan = mapView.getLatitudeSpan();
			int lonSpan = mapView.getLongitudeSpan();
			GeoPoint centerGP = mapView.getMapCenter();
			// The box is the map centre plus or minus half of each span, in microdegrees; for
			// example, centre latitude 37983800 with span 20000 gives 37973800 to 37993800.
			int latFrom = centerGP.getLatitudeE6() - (int) (latSpan * 0.5);
			int latTo = centerGP.getLatitudeE6() + (int) (latSpan * 0.5);
			int lonFrom = centerGP.getLongitudeE6() - (int) (lonSpan * 0.5);
			int lonTo = centerGP.getLongitudeE6() + (int) (lonSpan * 0.5);
			Thread t = new Thread(new PoiFetcher2(this, latFrom, latTo, lonFrom, lonTo, layerFilter, 100) {
				public void callback() {
					debug("thread finished");
					// Cleared first, so a later zoom or scroll can start a new fetch even while
					// this callback updates the views.
					fetchingPois = false;

					//update pois filter images, hide the Exodus filters
					View filterRestaurantView = findViewById(R.id.pois_image_filter3);
					View filterNightLifeView = findViewById(R.id.pois_image_filter4);
					if (PoiFetcher2.showExodus()) {
						filterRestaurantView.setVisibility(View.VISIBLE);
						filterNightLifeView.setVisibility(View.VISIBLE);						
					} else {
						filterRestaurantView.setVisibility(View.GONE);
						filterNightLifeView.setVisibility(View.GONE);						
					}
					
					// PoisOverlay filters the fetcher's results again against the current mask, so
					// a filter changed during the fetch still applies.
					poisOverlay.refresh(getPois());
					stopLoadingAnimation();
					mapView.postInvalidate();
				}
				public void onError(int code, String details) {
					switch (code) {
					case ERROR_NO_NETWORK:
						runOnUiToast(R.string.network_error, Toast.LENGTH_LONG); break;
					case ERROR_NO_JSON:
						runOnUiToast(R.string.error_loading_pois, Toast.LENGTH_LONG); break;
					case ERROR_IN_PARSING:
						runOnUiToast(details, Toast.LENGTH_LONG); break;
					default: break;
					}
					// On any error the pins are cleared rather than left stale, and the fetch flag
					// is reset so the next gesture can retry.
					poisOverlay.refresh(new ArrayList<POI>());
					fetchingPois = false;
					stopLoadingAnimation();
					mapView.postInvalidate();
				}
			});
			t.start();
			debug("thread started");
			// The spinner starts after the thread, and the callbacks stop it through
			// runOnUiThread.
			startLoadingAnimation();
		}
	}

	private void setupMap() {

		mapController = mapView.getController();
		mapController.setZoom(zoomLevel);

		// The overlays start empty; the location overlay is added first, so the POI pins are drawn
		// above it.
		poisOverlay = new PoisOverlay(new ArrayList<POI>());
		myLocationOverlay = new MyLocationOverlay();
		mapView.getOverlays().clear();
		mapView.getOverlays().add(myLocationOverlay);
		mapView.getOverlays().add(poisOverlay);

		if (cityId != 0) {			
			if (db == null) { db = new Database(context); }
			City c = db.getCity(cityId);
			mapController.setCenter(new GeoPoint((int) (c.getLatitude() * 1e6), (int)(c.getLongitude() * 1e6)));
		} else if (poiId != 0) {
			// The POI is loaded with focus set, so its callback centres the map on it at zoom 18.
			fetchAndPopulatePOIInfo(poiId, 0, true, true); // get the data and center to it
		}


		OverlayManager mgr = new OverlayManager (context, mapView); 

		// Only zoom and scroll gestures trigger a fetch; the other gesture handlers do nothing
		// here.
		mgr.createOverlay().setOnOverlayGestureListener(new ManagedOverlayGestureDetector.OnOverlayGestureListener() {
			public boolean onZoom(ZoomEvent zoom, ManagedOverlay overlay) {
				doFetch();
				return true;
			}
			public boolean onSingleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item) {
				return false;
			} 
			public boolean onScrolled(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, ManagedOverlay overlay) {
				doFetch();
				return true;
			}
			public void onLongPressFinished(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item) {}
			public void onLongPress(MotionEvent e, ManagedOverlay overlay) {}
			public boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item) {
				return false;
			}
		} );

		mgr.populate();

		if (cityId != 0) {
			// fetch once the map has settled on the city
			new Handler().postDelayed(new Runnable() {
				public void run() {
					doFetch();
				}
			}, 500); 
		}
	}

	/**
	 * It holds only the POIs whose filter bit is set in layerFilter and turns a tap into a request
	 * for that POI's details.
	 */
	private class PoisOverlay extends ItemizedOverlay<PoiItem> {

		private List<PoiItem> pois = new ArrayList<PoiItem>();

		public PoisOverlay(ArrayList<POI> poiList) {
			// A null default marker works because each PoiItem supplies its own marker in
			// getMarker.
			super(null);

			for (POI p : poiList) {
				// For example, filterId 5 gives mask 32, so the point is kept only while
				// FILTER_ARTS is on.
				int mask = (int) Math.pow(2, p.getFilterId());
				if ((layerFilter & mask) == mask) {
					pois.add(new PoiItem(p));
				}
			}

			// ItemizedOverlay reads size and createItem only after populate, so this must follow
			// every change to pois.
			populate();
		}

		protected PoiItem createItem(int i) { 
			return pois.get(i); 
		}

		public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
		}

		protected boolean onTap(int i) {
			// The tapped POI is shown in the popup without moving the map (focus false).
			fetchAndPopulatePOIInfo(pois.get(i).getPoiId(), pois.get(i).getFilterId(), false, false);
			return true;
		}

		public int size() {
			return pois.size();
		}

		public void refresh(ArrayList<POI> poiList){
			pois.clear();
			for (POI p : poiList) {
				int mask = (int) Math.pow(2, p.getFilterId());
				if ((layerFilter & mask) == mask) {
					pois.add(new PoiItem(p));
				}
			}
			// Resetting the focus stops it pointing past the end of a list that may now be
			// shorter.
			setLastFocusedIndex(-1);
			populate();

		}

	}

	// our poi instance
	private class PoiItem extends OverlayItem {
		private int poiId = 0;
		private int filterId = 0;
		public PoiItem(POI poi) {
			// The POI id, as text, is used as the item title.
			super(new GeoPoint(poi.getLatitudeE6(), poi.getLongitudeE6()), String.valueOf(poi.getId()), "");
			poiId = poi.getId();
			filterId = poi.getFilterId();
		}
		public Drawable getMarker(int stateBitset) {
			// The pin drawable is found by name, "pin" plus the filter id, so each filter id needs
			// a matching drawable.
			Drawable d = getResources().getDrawable(getResources().getIdentifier("pin" + filterId, "drawable", "com.lorlerex.gogreece"));
			// The bounds place the bottom centre of the image on the point; for a 40 by 60 image
			// they are (-20, -60, 20, 0).
			d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
			return d;
		}
		public int getPoiId() {
			return poiId;
		}
		public int getFilterId() {
			return filterId;
		}
	}


	private class MyLocationItem extends OverlayItem {
		public MyLocationItem(GeoPoint g) {
			super(g, "me", "");
		}
		public Drawable getMarker(int stateBitset) {
			Drawable d = getResources().getDrawable(R.drawable.pinyou);
			d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
			return d;
		}
	}


	// our location overlay instance
	private class MyLocationOverlay extends ItemizedOverlay<OverlayItem> {
		OverlayItem oi = null;
		public MyLocationOverlay() {
			super(null);	
			GeoPoint g = new GeoPoint((int) (myLatitude * 1e6), (int) (myLongitude * 1e6));
			oi = new MyLocationItem(g);
			populate();
		}
		public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
			if (drawMyLocation) super.draw(canvas, mapView, shadow);
		}
		public boolean onTap(int i) {
			Toast.makeText(context, "You are here", Toast.LENGTH_LONG).show();
			return true;
		}
		protected OverlayItem createItem(int i) { 
			return oi;
		}
		public int size() {
			return 1;
		}
		public void refreshLocation() {
			// It rebuilds the item from the latest myLatitude and myLongitude and repopulates,
			// since an OverlayItem's point is fixed when the item is built.
			GeoPoint g = new GeoPoint((int) (myLatitude * 1e6), (int) (myLongitude * 1e6));
			oi = new MyLocationItem(g);
			populate();
		}
	}


	// filter hide
	private final class FilterHide implements Runnable {
		/**
		 * The timed counterpart of toggleFilters closing: it hides the panel, resets the flag and
		 * collapses the arrow icon.
		 */
		public void run() {
			poisFilterLayout.setVisibility(View.GONE);
			layerPopped = false;
			ImageView v = (ImageView) findViewById(R.id.pois_footer_image_filters);
			v.setImageResource(R.drawable.pois_arrow_collapsed);
		}
	}

	// popup init hide
	private final class PopupInitHide implements Runnable {
		/**
		 * It hides the popup header and resets its background to collapsed, but it does not change
		 * popupExpanded.
		 */
		public void run() {
			poisPopupInitLayout.setVisibility(View.GONE);
			LinearLayout ll = (LinearLayout) findViewById(R.id.pois_popup_init);
			ll.setBackgroundResource(R.drawable.pois_popup_collapsed);
		}
	}

	// =================== json

	private POI JSONParser(JSONObject json) {
		POI poi = null;
		try {
			debug(json.toString(2));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The POI is created before the fields are read, so if a required key is missing
			// (getString, getInt and getDouble throw), a partly filled POI is returned, not null.
			JSONObject jo = json.getJSONObject("poi");
			poi = new POI();
			poi.setId(jo.getInt("id"));
			poi.setCategory(jo.getInt("category"));
			poi.setSubCategory(jo.getInt("subcategory"));
			poi.setNameGr(jo.getString("name_gr"));
			poi.setNameEn(jo.getString("name_en"));
			poi.setAddressGr(jo.getString("address_gr"));
			poi.setAddressEn(jo.getString("address_en"));
			poi.setAreaGr(jo.getString("area_gr"));
			poi.setAreaEn(jo.getString("area_en"));
			poi.setZipcode(jo.getString("zipcode"));
			// Telephone uses optString, so a missing value becomes an empty string, and the
			// telephone length checks later treat it as absent.
			poi.setTelephone(jo.optString("telephone"));
			poi.setFax(jo.getString("fax"));
			poi.setWebsite(jo.getString("website"));
			poi.setEmail(jo.getString("email"));
			poi.setLatitude(jo.getDouble("latitude"));
			poi.setLongitude(jo.getDouble("longitude"));
			poi.setFilterId(jo.getInt("filter_id"));
			// The hotel fields are optional; when they are absent the POI keeps its default
			// values, which the popup text treats as 0 and leaves out.
			if (jo.has("hotel_min_rate")) {
				poi.setHotelMinRate(jo.getInt("hotel_min_rate"));
			}
			if (jo.has("hotel_review_score")){
				poi.setHotelReviewScore((float)jo.getDouble("hotel_review_score"));
			}
			poi.setRelatedArticle(jo.getInt("related_article"));
		} catch(Exception e) {
			e.printStackTrace();
			debug("Error parsing poi");
		}
		return poi;
	}

	/**
	 * It fetches one POI's JSON asynchronously and fills the popup on success; focus also centres
	 * the map on the point at zoom 18. The request URL carries the POI id and the package version.
	 */
	protected void fetchAndPopulatePOIInfo(int id, int filter_id, boolean focus, boolean popup) {
		String url = "http://widgets.example/widgets/vgg/json.asp?action=poi&id=" + id;
		url += "&v=" + getPackageVersion();
		AQuery aq = new AQuery(PoisMapActivity3.this);
		AQUtility.setDebug(false);
		debug("fetching :" + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A code of -101 is handled as a network failure: the error is shown and the
				// activity is finished.
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_LONG).show();
					finish();
				}

				// a reply without its point (an error) leaves the popup as it was
				if (json != null && json.optJSONObject("poi") != null) {

					// selectedPoi is replaced before applyFavorite, which reads it, and the
					// favorite button then acts on this POI.
					selectedPoi = JSONParser(json);
					final POI p = selectedPoi;

					applyFavorite();

					TextView tv = (TextView) findViewById(R.id.pois_popup_init_name);
					tv.setText(languageId == 1 ? p.getNameGr() : p.getNameEn());

					tv = (TextView) findViewById(R.id.pois_popup_text);
					String txt = parsePoiInfoText(p);
					tv.setText(Html.fromHtml(txt));
					
					// bookingButton
					View bookingButton = findViewById(R.id.pois_popup_booking);
					// For hotels the booking button opens the POI's website through webUri.
					if (p.isHotel()) {
						bookingButton.setVisibility(View.VISIBLE);
						bookingButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW, webUri(p.getWebsite()));
								startActivity(i);
							}
						});
					} else{
						bookingButton.setVisibility(View.GONE);
					}

					// text popup image
					int res_id = getResources().getIdentifier("popup" + p.getFilterId(), "drawable", "com.lorlerex.gogreece");
					Bitmap popupBitmap = BitmapFactory.decodeResource(getResources(), res_id);
					ImageView img = (ImageView) findViewById(R.id.pois_popup_init_image);
					img.setImageBitmap(popupBitmap);


					// telephone button
					ImageView buttonImage = (ImageView) findViewById(R.id.pois_popup_image_telephone);
					res_id = 0;
					// Numbers shorter than 10 characters hide the call button; setting resource 0
					// clears any icon left from the previous POI.
					if(p.getTelephone().length()<10){
						buttonImage.setVisibility(View.INVISIBLE);
					} else {
						buttonImage.setVisibility(View.VISIBLE);
						res_id = R.drawable.pois_popup_telephone_t;
						buttonImage.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + p.getTelephone()));
								startActivity(i);
							}
						});
					}
					buttonImage.setImageResource(res_id);


					// mail button
					buttonImage = (ImageView) findViewById(R.id.pois_popup_image_mail);
					res_id = 0;
					if (p.getEmail().equals("") || p.getEmail()==null){
						buttonImage.setVisibility(View.INVISIBLE);
					} else {
						buttonImage.setVisibility(View.VISIBLE);
						res_id = R.drawable.pois_popup_email_t;
						buttonImage.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_SEND); 
								i.setType("plain/text"); 
								i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{p.getEmail()}); 
								startActivity(Intent.createChooser(i, getString(R.string.send_mail)));
							}
						});
					}

					buttonImage.setImageResource(res_id);


					// web button
					buttonImage = (ImageView) findViewById(R.id.pois_popup_image_web);
					res_id = 0;
					if (p.getWebsite().equals("") || p.getWebsite()==null){
						buttonImage.setVisibility(View.INVISIBLE);
					} else {
						buttonImage.setVisibility(View.VISIBLE);
						res_id = R.drawable.pois_popup_web_t;
						buttonImage.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW, webUri(p.getWebsite()));
								startActivity(i);
							}
						});
					}
					buttonImage.setImageResource(res_id);

					if (focus) {
						mapController.setCenter(new GeoPoint((int) (selectedPoi.getLatitude() * 1e6), (int) (selectedPoi.getLongitude() * 1e6)));
						mapController.setZoom(18);
					}
					
					// Showing the header starts its 3 second auto-hide, unless the user expands it
					// first.
					togglePopupInit(true);
				}
			}

			// It builds the HTML for the info text. Each value is passed through htmlText, so
			// markup in the data is shown as text, not rendered by Html.fromHtml. The name comes
			// first, then the telephone, email, address and zipcode with area; after that, the
			// website for other POIs, or the price and rating for hotels.
			private String parsePoiInfoText(final POI p) {
				String txt = "";

				if (p.getNameGr() == null && p.getNameEn() == null) {
					txt = "";
				} else {
					txt += "<b>" + htmlText( languageId == 1 ? p.getNameGr() : p.getNameEn() ) + "</b><br/>"; 
					if (p.getTelephone().length() >= 10) {
						txt += "<br/><br/>" + htmlText(p.getTelephone());
					}
					if (p.getEmail().length() > 0) {
						txt += "<br/>" + htmlText(p.getEmail());
					}

					txt += "<br/>" + htmlText( languageId == 1 ? p.getAddressGr() : p.getAddressEn() ); 
					txt += "<br/>" + htmlText(p.getZipcode()) + ", " + htmlText( languageId == 1 ? p.getAreaGr() : p.getAreaEn() );
					if (!p.isHotel()) {    // non-hotel path
						if (p.getWebsite().length() > 0) {
							txt += "<br/>" + htmlText(p.getWebsite());
						}
					} else {
						if (p.getHotelMinRate() != 0){
							txt += "<br />" + getString(R.string.hotel_price_from) + " " + p.getHotelMinRate();
						}
						if (p.getHotelReviewScore() != 0){
							txt += "<br />" + getString(R.string.hotel_rating) + " " + p.getHotelReviewScore();
						}
					}
				}

				return txt;
			}

		});
	}

	/**
	 * String.valueOf turns null into the text "null" instead of throwing; for example, "A & B"
	 * becomes "A &amp; B".
	 */
	private static String htmlText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	private static Uri webUri(String webString) {
		String scheme = Uri.parse(webString).getScheme();
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) webString = "http://" + webString;
		return Uri.parse(webString);
	}
}
