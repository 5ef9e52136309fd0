/*
 * Downloads a JSON list of user photos, plots them as icons on a map and also shows them in a
 * three-column image grid on a second tab. onCreate inflates the layout and starts the AQuery
 * fetch; when the response arrives, the parsed photos fill the shared photos list and cacheNodes
 * downloads each photo's map icon on a two-thread executor, calling postInvalidate after each so
 * the overlay redraws. Each draw pass rebuilds displayed_photos from the photos inside the visible
 * map span, and onTap searches only that list. The list tab builds its adapter over the same
 * photos list and fetches missing thumbnails on the executor, applying them on the UI thread.
 * Tapping a photo in the grid or on the map opens PictureZoomActivity2 with single-element id and
 * URL lists.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.BitmapFromUrl;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.classes.MyGreecePhoto;
import com.lorlerex.gogreece.classes.MyLocation;
import com.lorlerex.gogreece.widgets.CustomMapView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * context, extras, init, displayLoading, closeDialog, debug, error and runOnUiToast are used here
 * but not declared, so they come from CustomMapActivity.
 */
public class MyGreeceActivity2 extends CustomMapActivity {
	private MGPhotosAdapter adapter;
	/**
	 * Fixed pool of two threads, shared by map-icon and grid-thumbnail downloads, so at most two
	 * downloads run at once and the rest wait in its queue.
	 */
	private Executor executor;

	// currently selected tab (1 = map, 2 = list)
	private int current_tab = 1;

	// child view holders
	private ViewFlipper view_flipper = null;
	private CustomMapView map_view = null;
	/**
	 * Assigned in setupMap; the locate-me, grid locate and map listeners all use it and rely on
	 * setupMap having run at the end of onCreate.
	 */
	private MapController map_controller = null;

	protected double latitude;
	protected double longitude;

	// photo file
	protected Uri file = null;

	// all fetched photos
	private ArrayList<MyGreecePhoto> photos = new ArrayList<MyGreecePhoto>();

	// only displayed _on map_ photos
	private ArrayList<MyGreecePhoto> displayed_photos = new ArrayList<MyGreecePhoto>();

	// minimum distance between a photo and the tap
	private static final int MIN_DISTANCE = 53;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before init and the listeners because the callbacks, DataCacher calls and the
		// adapter all read this field.
		context = getApplicationContext();

		this.extras = getIntent().getExtras();

		this.init();

		setContentView(R.layout.mygreece2);

		view_flipper = (ViewFlipper) findViewById(R.id.mygreece_viewflipper);

		map_view = (CustomMapView) findViewById(R.id.mygreece_mapview);

		// Must exist before the ajax callback reaches cacheNodes, which submits downloads to it;
		// the fetch is asynchronous, so its result only arrives after onCreate returns.
		executor = Executors.newFixedThreadPool(2);

		fetchAndDisplayNodes();
		setupListeners();
		setupMap();
	}

	private void setupMap() {
		map_controller = map_view.getController();
		// GeoPoint takes latitude and longitude in microdegrees (degrees times 1e6), so these
		// integers are the start centre, shown at zoom level 7.
		map_controller.setCenter(new GeoPoint(38634036, 24938965));
		map_controller.setZoom(7);

		// Until the fetch fills photos, the overlay's draw finds nothing to plot.
		map_view.getOverlays().add(new VGPhotoOverlay());
		map_view.invalidate();
	}

	@Override
	protected void setupListeners() {
		// Parent listeners are registered first; the blocks below add this screen's tab, upload
		// and locate-me handlers.
		super.setupListeners();

		{
			View v = findViewById(R.id.mygreece_text_tab1);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateTabs(1);
				}
			});
		}

		{
			View v = findViewById(R.id.mygreece_text_tab2);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateTabs(2);
					// The adapter is rebuilt on every tap of tab 2, even when that tab is already
					// shown, so the grid always reflects the current photos list.
					createList();
				}
			});
		}

		{
			View v = findViewById(R.id.mygreece_upload);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					final Intent intent = new Intent(context,
							MyGreeceUploadActivity.class);
					startActivity(intent);
				}
			});
		}

		{
			View v = findViewById(R.id.header_image_locateme);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The loading dialog is closed both in the location callback and in the catch,
					// so it cannot stay open whichever way the request ends.
					displayLoading(getString(R.string.getting_gps_coordinates));

					try {
						new MyLocation().getLocation(context,
								new MyLocation.LocationResult() {
									@Override
									public void gotLocation(Location location) {

										closeDialog();

										// A null location means no fix was obtained; the map is
										// left unchanged.
										if (location == null) {
											runOnUiToast(R.string.gps_failed,
													Toast.LENGTH_LONG);
										} else {
											// Switches back to the map tab first so the animation
											// below is visible.
											if (current_tab == 2) {
												updateTabs(1);
											}

											// Degrees are scaled to microdegrees and truncated,
											// e.g. 37.98381 becomes 37983810.
											map_controller
													.animateTo(new GeoPoint(
															(int) (location
																	.getLatitude() * 1e6),
															(int) (location
																	.getLongitude() * 1e6)));
											map_controller.setZoom(14);
										}
									}
								});
					} catch (Exception e) {
						closeDialog();
						Toast.makeText(context, R.string.gps_failed,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	private void fetchAndDisplayNodes() {
		final String url = "http://photos.example/widgets/vgg/json.asp?action=mygreece";

		displayLoading(getString(R.string.loading_data));
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A network error shows a message and closes the screen, since there is nothing to
				// display.
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Toast.makeText(context, R.string.network_error,
							Toast.LENGTH_LONG).show();
					closeDialog();
					finish();
				} else {
					if (json != null) {
						// Parsing must finish before cacheNodes, which iterates the freshly filled
						// photos list.
						JSONParser(json);
						closeDialog();

						// pre-cache thumbnail photos to the local storage
						// device
						cacheNodes();
					} else {
						Toast.makeText(aq.getContext(),
								"Error:" + status.getMessage(),
								Toast.LENGTH_LONG).show();
						error("Error:" + status.getCode());
						closeDialog();
						finish();
					}
				}
			}

			// If the response has an "error" key its value is logged and no photos are read; the
			// photo array is parsed only when getString throws because that key is absent.
			private void JSONParser(JSONObject json) {
				// For debugging purposes only
				try {
					debug(json.toString(2));
				} catch (Exception e) {
					e.printStackTrace();
				}

				JSONObject jo;
				JSONArray ja;

				// look for errors
				try {
					String error = json.getString("error");
					error(error);
				} catch (Exception e) {
					debug("No error message found");

					// look for photos
					try {
						// Every entry must carry all nine keys with matching types; if any entry
						// lacks one, the getter throws and the catch clears photos, so the map and
						// grid show nothing.
						ja = json.getJSONArray("vg_photos");
						for (int i = 0; i < ja.length(); i++) {
							jo = ja.getJSONObject(i);

							MyGreecePhoto photo = new MyGreecePhoto();
							photo.setId(jo.getInt("id"));
							photo.setPhoto(jo.getString("photo"));
							photo.setThumb(jo.getString("thumb"));
							photo.setMapIcon(jo.getString("mapicon"));
							photo.setCaption(jo.getString("caption"));
							photo.setLatitude(jo.getDouble("latitude"));
							photo.setUsername(jo.getString("username"));
							photo.setLongitude(jo.getDouble("longitude"));
							photo.setTimestamp(jo.getString("timestamp"));

							// Appends to the shared list that both the overlay and the adapter
							// read.
							photos.add(photo);
						}

						debug("got: " + photos.size() + " photos");
					} catch (Exception e2) {
						photos.clear();
						e2.printStackTrace();
						debug("No photos found");
					}
				}
			}
		});
	}

	/**
	 * Downloads each photo's map icon into local storage as mg_thumb_<id>.png, the same name draw
	 * reads back; photos whose file already exists are skipped.
	 */
	private void cacheNodes() {
		for (MyGreecePhoto photo : photos) {
			final String local_filename = "mg_thumb_" + photo.getId() + ".png";

			if (!DataCacher.pictureFileExists(context, local_filename)) {
				// if file does not exist enqueue the image to be fetched in a
				// background thread
				executor.execute(new BitmapFromUrl(photo.getMapIcon()) {
					@Override
					public void callback() {

						try {
							DataCacher.cacheBitmapToFile(context,
									local_filename, getBitmap());
							// postInvalidate may be called from a worker thread; it schedules a
							// redraw so the overlay can pick up the newly cached icon.
							map_view.postInvalidate();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	private void updateTabs(int new_tab) {
		// Re-selecting the current tab does nothing, so the flipper never advances past its two
		// children.
		if (current_tab != new_tab) {
			final TextView tab1 = (TextView) findViewById(R.id.mygreece_text_tab1);
			final TextView tab2 = (TextView) findViewById(R.id.mygreece_text_tab2);

			final int selected = R.drawable.picviewer_image_tab_selected;
			final int not_selected = R.drawable.picviewer_image_tab;

			// Moving to a higher tab number slides left and shows the next child, so the flipper's
			// children must be ordered map first, list second.
			if (new_tab > current_tab) {
				this.view_flipper.setInAnimation(AnimationUtils.loadAnimation(
						this.context, R.anim.flipper_slide_left_in));
				this.view_flipper.setOutAnimation(AnimationUtils.loadAnimation(
						this.context, R.anim.flipper_slide_left_out));
				this.view_flipper.showNext();
			} else {
				this.view_flipper.setInAnimation(AnimationUtils.loadAnimation(
						this.context, R.anim.flipper_slide_right_in));
				this.view_flipper.setOutAnimation(AnimationUtils.loadAnimation(
						this.context, R.anim.flipper_slide_right_out));
				this.view_flipper.showPrevious();
			}

			// The new tab is recorded before the backgrounds are set, so exactly one tab shows the
			// selected drawable.
			this.current_tab = new_tab;
			tab1.setBackgroundResource((this.current_tab == 1) ? selected
					: not_selected);
			tab2.setBackgroundResource((this.current_tab == 2) ? selected
					: not_selected);
		}
	}

	private void createList() {
		final ListView lv = (ListView) findViewById(R.id.listView);

		adapter = new MGPhotosAdapter(context, photos);
		lv.setAdapter(adapter);
	}

	private void enqueueForFetching(ImageView fiv, String url, int image_id) {
		final ImageView iv = fiv;
		// Grid thumbnails are cached as mg_<id>.jpg, separate from the map icons; when the file
		// already exists nothing is queued, because getView has already loaded it.
		final String local_filename = "mg_" + image_id + ".jpg";

		if (!DataCacher.pictureFileExists(context, local_filename)) {
			// if file does not exist enqueue the image to be fetched in a
			// background thread
			executor.execute(new BitmapFromUrl(url) {
				@Override
				public void callback() {

					// bounce back to UI thread so we can update views
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// The bitmap is written to file first and then decoded back from
								// that file, so the view shows exactly what later getView calls
								// will load.
								DataCacher.cacheBitmapToFile(context,
										local_filename, getBitmap());
								FileInputStream fis = new FileInputStream(
										context.getFileStreamPath(local_filename));
								iv.setImageBitmap(BitmapFactory
										.decodeFileDescriptor(fis.getFD()));
								fis.close();

								// Redraws the rows; getView now finds the cached file and loads it
								// directly. Any failure above leaves the noimage drawable in this
								// cell.
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
								iv.setImageResource(R.drawable.noimage);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Each row holds three photos from the shared list, laid out in the cells named cell_image1 to
	 * cell_image3 of table_list_row.
	 */
	private class MGPhotosAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<MyGreecePhoto> photos = new ArrayList<MyGreecePhoto>();

		/**
		 * MGPhotosAdapter class constructor.
		 * 
		 * @param context
		 *            Context used to inflate the rows
		 * @param photos
		 *            Photos to put in the photo browser
		 */
		public MGPhotosAdapter(Context context, ArrayList<MyGreecePhoto> photos) {
			this.context = context;
			this.photos = photos;
		}

		public int getCount() {
			// Row count is the photo count divided by three, rounded up: 7 photos give 2 full rows
			// plus 1 partial, so 3; an empty list gives 0.
			int c = photos.size() / 3;

			if (photos.size() % 3 > 0) {
				c++;
			}

			return c;
		}

		/**
		 * The list never asks for items; getView reads the photos straight from the list by row
		 * position.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(this.context);
				convertView = inflater.inflate(R.layout.table_list_row, null);
			}

			// Each cell is a square a third of the list's width, e.g. 720 px wide gives 240 by 240
			// cells.
			final int picWidth = parent.getWidth() / 3;
			MyGreecePhoto photo = null;

			// Index of the row's first photo: row 2 starts at photo 6 and covers 6, 7 and 8.
			final int cur = (position * 3);
			for (int i = 1; i <= 3; i++) {
				// Cell views are found by building their id names with the cell number and
				// resolving them through getIdentifier in this package.
				ImageView image = (ImageView) convertView
						.findViewById(getResources().getIdentifier(
								"cell_image" + i, "id",
								"com.lorlerex.gogreece"));
				// Create resized image
				FrameLayout.LayoutParams imgLayoutParams = new FrameLayout.LayoutParams(
						picWidth, picWidth);
				image.setLayoutParams(imgLayoutParams);

				ImageView locate = (ImageView) convertView
						.findViewById(getResources().getIdentifier(
								"cell_image_locate" + i, "id",
								"com.lorlerex.gogreece"));
				locate.setImageResource(R.drawable.beaches_locate);

				ImageView enlarge = (ImageView) convertView
						.findViewById(getResources().getIdentifier(
								"cell_image_enlarge" + i, "id",
								"com.lorlerex.gogreece"));

				// try to retrieve the photo
				try {
					// An index past the end throws IndexOutOfBoundsException; that cell's three
					// views are hidden (INVISIBLE keeps the spacing). With 7 photos, row 2 shows
					// photo 6 and hides cells 2 and 3.
					photo = this.photos.get(cur + i - 1);
				} catch (Exception e) {
					e.printStackTrace();

					image.setVisibility(View.INVISIBLE);
					locate.setVisibility(View.INVISIBLE);
					enlarge.setVisibility(View.INVISIBLE);

					continue;
				}

				// Made visible again because a recycled row may have had these cells hidden for a
				// shorter last row.
				image.setVisibility(View.VISIBLE);
				locate.setVisibility(View.VISIBLE);
				enlarge.setVisibility(View.VISIBLE);

				// photo is reassigned on every loop pass, so each cell's listeners capture this
				// final copy.
				final MyGreecePhoto fphoto = photo;
				final String local_filename = "mg_" + photo.getId() + ".jpg";

				if (DataCacher.pictureFileExists(context, local_filename)) {
					// the image file already exists so just load it rather than
					// download it again
					try {
						FileInputStream fis = new FileInputStream(
								context.getFileStreamPath(local_filename));
						image.setImageBitmap(BitmapFactory
								.decodeFileDescriptor(fis.getFD()));
						fis.close();
					} catch (Exception e) {
						image.setImageResource(R.drawable.noimage);
					}
				} else {
					// put placeholder loading image
					image.setImageResource(R.drawable.loading_158x158);
					// queue the photo for downloading
					enqueueForFetching(image, photo.getThumb(), photo.getId());
				}

				// Switches to the map tab and centres on this photo at zoom 14.
				locate.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						updateTabs(1);
						map_controller.animateTo(new GeoPoint((int) (fphoto
								.getLatitude() * 1e6), (int) (fphoto
								.getLongitude() * 1e6)));
						map_controller.setZoom(14);
					}
				});

				image.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final ArrayList<Integer> image_ids = new ArrayList<Integer>();
						image_ids.add(fphoto.getId());

						final ArrayList<String> image_urls = new ArrayList<String>();
						image_urls.add(fphoto.getPhoto());

						final Intent intent = new Intent(MGPhotosAdapter.this.context,
								PictureZoomActivity2.class);
						intent.putExtra("com.lorlerex.gogreece.image_urls",
								image_urls);
						intent.putExtra("com.lorlerex.gogreece.image_ids",
								image_ids);
						intent.putExtra("com.lorlerex.gogreece.type", PictureZoomActivity2.PICTURE_TYPE_MYGREECE);
						intent.putExtra("com.lorlerex.gogreece.position", 0);

						startActivity(intent);
					}
				});
			}

			return convertView;
		}
	}

	// ////////////////////// Custom Overlay class
	// ///////////////////////////////////////////////
	protected class VGPhotoOverlay extends Overlay {
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {

			if (displayed_photos.size() == 0) {
				return true;
			}

			// the coordinates of the spot tapped
			final double cur_lng = (double) p.getLongitudeE6() / 1E6;
			final double cur_lat = (double) p.getLatitudeE6() / 1E6;

			// find the closest photo
			double min_distance = Double.MAX_VALUE;
			double distance = Double.MAX_VALUE;
			int position = -1;

			for (int i = 0; i < displayed_photos.size(); i++) {
				final MyGreecePhoto cur = displayed_photos.get(i);
				distance = calculateDistance(cur_lng, cur.getLongitude(),
						cur_lat, cur.getLatitude());

				if (distance < min_distance) {
					min_distance = distance;
					position = i;
				}
			}

			Point pnt = new Point();
			// Converts the tap to screen pixels for the icon-radius test below.
			mapView.getProjection().toPixels(p, pnt);

			// position is valid here because the list is non-empty. Both tests must pass: the
			// photo's screen point lies within MIN_DISTANCE pixels of the tap, and its
			// great-circle distance in km is at most MIN_DISTANCE.
			if (!isCloseEnough(pnt, displayed_photos.get(position))
					|| min_distance > MIN_DISTANCE) {
				return true;
			}

			/* Anything clicked here is the closest photo to the tap */
			final MyGreecePhoto cur = displayed_photos.get(position);

			final ArrayList<Integer> image_ids = new ArrayList<Integer>();
			image_ids.add(cur.getId());

			final ArrayList<String> image_urls = new ArrayList<String>();
			image_urls.add(cur.getPhoto());

			final Intent intent = new Intent(context, PictureZoomActivity2.class);
			intent.putExtra("com.lorlerex.gogreece.image_urls", image_urls);
			intent.putExtra("com.lorlerex.gogreece.image_ids", image_ids);
			intent.putExtra("com.lorlerex.gogreece.type", PictureZoomActivity2.PICTURE_TYPE_MYGREECE);
			intent.putExtra("com.lorlerex.gogreece.position", 0);

			startActivity(intent);

			return true;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			// Only the non-shadow pass plots icons and rebuilds displayed_photos, so the shadow
			// pass leaves that list unchanged.
			super.draw(canvas, mapView, shadow);

			// translate the GeoPoint to screen pix
			if (!shadow) {
				final int lat_span = mapView.getLatitudeSpan();
				final int lng_span = mapView.getLongitudeSpan();
				final GeoPoint center = mapView.getMapCenter();

				// Visible bounds are the centre plus or minus half the span in microdegrees, e.g.
				// centre 38634036 with span 2000000 gives 37634036 to 39634036.
				final int lat_from = center.getLatitudeE6()
						- (int) (lat_span * 0.5);
				final int lat_to = center.getLatitudeE6()
						+ (int) (lat_span * 0.5);
				final int lng_from = center.getLongitudeE6()
						- (int) (lng_span * 0.5);
				final int lng_to = center.getLongitudeE6()
						+ (int) (lng_span * 0.5);

				Paint paint = new Paint();
				paint.setARGB(0xff, 0xff, 0xff, 0xff);
				// Cleared on every pass so onTap only ever searches photos inside the current
				// view.
				displayed_photos.clear();

				for (int i = 0; i < photos.size(); i++) {
					final MyGreecePhoto photo = photos.get(i);

					if (photo.getLatitude() < (double) lat_from / 1E6
							|| photo.getLatitude() > (double) lat_to / 1E6
							|| photo.getLongitude() < (double) lng_from / 1E6
							|| photo.getLongitude() > (double) lng_to / 1E6) {
						// Photos outside the visible rectangle are neither drawn nor tappable.
						continue;
					}

					final GeoPoint point = new GeoPoint(
							(int) (photo.getLatitude() * 1E6),
							(int) (photo.getLongitude() * 1E6));
					Point coords = new Point();
					mapView.getProjection().toPixels(point, coords);

					// Added before the icon loads, so a photo whose icon is not cached yet still
					// responds to taps even though nothing is drawn for it.
					displayed_photos.add(photo);

					try {
						final String local_filename = "mg_thumb_"
								+ photo.getId() + ".png";

						FileInputStream fis = new FileInputStream(
								context.getFileStreamPath(local_filename));
						Bitmap icon = BitmapFactory.decodeFileDescriptor(fis
								.getFD());
						fis.close();

						// Centres the icon on the photo's point: a 32-pixel icon at x = 100 gets
						// its left edge at 84.
						float c_x = (float) (coords.x - icon.getWidth() * 0.5);
						float c_y = (float) (coords.y - icon.getHeight() * 0.5);
						canvas.drawBitmap(icon, c_x, c_y, paint);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				debug("displayed photos: " + displayed_photos.size());
			}

			// Returning false tells the map that no further immediate redraw is needed.
			return false;
		}

		/**
		 * Tests the straight-line pixel distance between the tap and the photo's projected point,
		 * e.g. dx 30 and dy 40 give 50, which is under 53.
		 */
		private boolean isCloseEnough(Point p1, MyGreecePhoto node) {
			final GeoPoint gp = new GeoPoint((int) (node.getLatitude() * 1E6),
					(int) (node.getLongitude() * 1E6));

			Point p2 = new Point();
			map_view.getProjection().toPixels(gp, p2);

			if (Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y)
					* (p2.y - p1.y)) < MIN_DISTANCE) {
				return true;
			}

			return false;
		}

		/**
		 * Haversine great-circle distance in kilometres; note the argument order is both
		 * longitudes, then both latitudes, which onTap follows.
		 */
		private double calculateDistance(double lng1, double lng2, double lat1,
				double lat2) {
			final int R = 6371;
			final double dLat = toRad(lat2 - lat1);
			final double dLon = toRad(lng2 - lng1);
			final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
					+ Math.cos(toRad(lat1)) * Math.cos(toRad(lat2))
					* Math.sin(dLon / 2) * Math.sin(dLon / 2);
			// Central angle in radians; multiplied by the earth radius of 6371 it gives
			// kilometres, e.g. one degree of latitude gives about 111.
			final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			return R * c; // In km
		}

		private double toRad(double e) {
			// Degrees to radians, e.g. 180 gives π.
			return e * Math.PI / 180;
		}

	}

}
