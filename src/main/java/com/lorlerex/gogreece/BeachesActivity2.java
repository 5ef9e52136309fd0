/*
 * Shows beaches from a JSON web service as a grid of square thumbnails, three per row, either all
 * beaches or those near the device's location. onCreate loads the full list. getContent can first
 * get a location fix, then fetchAndDisplayBeaches sends an AQuery request. Its callback parses the
 * results into the shared beaches list, replaces the two-thread executor and builds the adapter.
 * The adapter shows thumbnails already saved in app-private files and hands each missing one to
 * enqueueForFetching, which downloads it on the executor, caches it and sets it on the UI thread.
 * The executor is created before createList runs, so it exists by the time the rows can queue
 * downloads.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.Beach;
import com.lorlerex.gogreece.classes.BitmapFromUrl;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.classes.MyLocation;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeachesActivity2 extends CustomActivity {

	/**
	 * The adapter holds this same list object, so clearing or refilling it also changes what an
	 * existing adapter reads.
	 */
	private ArrayList<Beach> beaches = new ArrayList<Beach>();
	
	/**
	 * Replaced on each successful load; its two threads limit how many thumbnails download at
	 * once.
	 */
	private ExecutorService executor;
	private BeachesAdapter adapter;
	
	private double latitude;
	private double longitude;
	
	/**
	 * Read by updateTabs, where 1 means all beaches and any other value means near me. It starts
	 * at 0, so a first updateTabs(1) loads the full list again.
	 */
	private int currentTab;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);

		// These fields are inherited from CustomActivity; context is later used by the click
		// handlers and by the adapter.
		context = getApplicationContext();
		extras = getIntent().getExtras();
	
		init();
		
		// The layout must be set before setupListeners, which looks up views by id and would fail
		// on a null view.
		setContentView(R.layout.beaches2);
		setupListeners();
		
		getContent(false);
	}
	
	@Override
	protected void setupListeners() {
		
		super.setupListeners();
		
		View v = findViewById(R.id.beaches_near_beaches);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,PoisMapActivity3.class);
				// Opens the map filtered to beaches and leisure at zoom 12, centred on the
				// device's own location.
				intent.putExtra("com.lorlerex.gogreece.filter", PoisMapActivity3.FILTER_BEACHES_LEISURE);
				intent.putExtra("com.lorlerex.gogreece.zoom_level", 12);
				intent.putExtra("com.lorlerex.gogreece.autolocate", true);
				startActivity(intent);
			}
		});
		
	}

	private void updateTabs(int newTab) {
		
		if ( currentTab != newTab ) {			
			if ( newTab == 1 ) getContent(false); // all
			else getContent(true); // near me
			currentTab = newTab;
		}
		
	}
	
	/**
	 * With locate true, shows a locating dialog, gets a fix and then loads the beaches near it. A
	 * null fix only shows a toast and leaves the current list in place. With false, it loads all
	 * beaches directly.
	 */
	private void getContent(boolean locate) {
		if ( locate ) {
			displayLoading(getString(R.string.locating),true);
			try {
				MyLocation myLocation = new MyLocation();
				myLocation.getLocation(context, new MyLocation.LocationResult() {		
					@Override
					public void gotLocation(Location location) {		
						closeDialog();
						if ( location == null ) {
							// The toast is posted with runOnUiThread, so it works on whichever
							// thread delivers the location.
							runOnUiThread(new Runnable() {
								  @Override
								  public void run() {
									  Toast.makeText(context, R.string.gps_failed, Toast.LENGTH_LONG).show();
								  }
							});
						} else {
							latitude = location.getLatitude();
							longitude = location.getLongitude();
							fetchAndDisplayBeaches(true); // near me
						}
					}
				});
			} catch ( Exception e1 ) {
				// Reached only if starting the location request throws.
				closeDialog();
				Toast.makeText(context,R.string.gps_failed,Toast.LENGTH_SHORT).show();
			}
		} else {
			fetchAndDisplayBeaches(false); // all
		}
	}
	
	private void fetchAndDisplayBeaches(boolean near_me) {
		
		String url;
		
		if ( !near_me )	
			url = "http://beachdata.example/widgets/vgg/json.asp?action=beaches";
		else
			url = "http://beachdata.example/widgets/vgg/json.asp?action=beaches&location="+latitude+"_"+longitude;
		
		displayLoading(getString(R.string.loading_data));
		
		AQuery aq = new AQuery(this);
		
		AQUtility.setDebug(false);
		
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if ( status.getCode() == AjaxStatus.NETWORK_ERROR ) {
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					closeDialog();
					finish();
				}
				if ( json != null ) {
					// Cleared first so that a reload replaces the earlier results instead of
					// adding to them.
					beaches.clear();
					try {
						// If the response carries an "error" string, the parser adds no beaches,
						// and createList then shows the no-beaches text.
						JSONParser(json);
					} catch ( Exception e ) {
						beaches.clear();
						return;
					}
					// a reload's pool replaces the last one, whose queued downloads still run
					if (executor != null) executor.shutdown();
					executor = Executors.newFixedThreadPool(2);
					// Runs after the new executor exists, because drawing rows can queue downloads
					// on it.
					createList();
		            closeDialog();
					
				} else {
					Toast.makeText(context, R.string.error_loading_images, Toast.LENGTH_SHORT).show();
					beaches.clear();
					
					closeDialog();
					
					finish();
				}
			}
			// A response with an "error" string is reported and not parsed further; otherwise each
			// entry of "beaches" becomes a Beach. One missing or mistyped field empties the whole
			// list, not just that entry: for example, 10 entries where the fourth lacks blueflag
			// give no beaches at all.
			private void JSONParser(JSONObject json) {
				
				try { debug(json.toString(2)); } catch ( Exception e ) { e.printStackTrace(); }
				
				try {
					String error = json.getString("error");
					error(error);
				} catch ( Exception e ) {
					
					debug("No Error message found");
					
					try {
						JSONArray ja = json.getJSONArray("beaches");
						for ( int i=0; i<ja.length(); i++ ) {
							JSONObject jo = ja.getJSONObject(i);
							Beach beach = new Beach();
							beach.setId(jo.getInt("id"));
							beach.setLatitude(jo.getDouble("latitude"));
							beach.setLongitude(jo.getDouble("longitude"));
							beach.setBlueFlag(jo.getInt("blueflag"));
							beaches.add(beach);
						}
						debug("got: " + beaches.size() + " beaches");
					} catch ( Exception e1 ) {
						beaches.clear();
						e1.printStackTrace();
						debug("No beaches found");
					}
				}
			}
		});
	}
	
	private void createList() {
		
		debug("creating beach list");
		
		ListView lv = (ListView)findViewById(R.id.listView);
		
		View v = findViewById(R.id.beaches_text_nobeaches);
		
		if ( beaches.size() != 0 ) {
			lv.setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
			// A new adapter for each load keeps its per-position arrays the same size as the list.
			adapter = new BeachesAdapter(context,beaches);
			lv.setAdapter(adapter);
		} else {
			v.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing if the thumbnail file is already cached. The image view is captured when the
	 * download is queued, so the bitmap goes to the view that held this position at that moment.
	 */
	private void enqueueForFetching(int imageId, int position) {
		final String filename = imageId + ".jpg";
		final String localFilename = "beach_" + imageId + ".jpg";
		// The cached name adds a prefix to the remote one: id 42 downloads 42.jpg and stores
		// beach_42.jpg.
		if ( !DataCacher.pictureFileExists(context,localFilename) ) {
			final String url = "http://beachdata.example/widgets/vgg/images/beaches/158x158/"+filename;
			final ImageView imageView = adapter.getImageView(position);
			executor.execute(new BitmapFromUrl(url) {
				@Override
				public void callback() {
				      runOnUiThread(new Runnable() {
				          @Override
				          public void run() {
								try {
									// The bitmap is saved and then read back from the file, so it
									// matches what later redraws load; any failure shows the
									// noimage drawable instead.
									DataCacher.cacheBitmapToFile(BeachesActivity2.this.context,localFilename,getBitmap());
									FileInputStream fis = new FileInputStream(BeachesActivity2.this.context.getFileStreamPath(localFilename));
									imageView.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD()));
									fis.close();
									// Redrawing makes the rows find the new file and show it from
									// the cache.
									BeachesActivity2.this.adapter.notifyDataSetChanged();
								} catch ( Exception e ) {
									e.printStackTrace();
									imageView.setImageResource(R.drawable.noimage);
								}
				          }
				      });
				}
			});
		}
	}
	
	/** Custom adapter. It constructs table rows with images **/
	private class BeachesAdapter extends BaseAdapter {

		private Context context;
		/**
		 * Indexed by beach position, not by row, and filled in getView.
		 */
		private ImageView[] imageViews;
		/**
		 * Marks positions that are already cached or queued, so that redraws never queue the same
		 * download twice.
		 */
		private boolean[] fetching;
		
		private ArrayList<Beach> beaches = new ArrayList<Beach>();
		
		public BeachesAdapter(Context c, ArrayList<Beach> beaches) {
			
			this.context = c;
			this.beaches = beaches;
			
			imageViews = new ImageView[beaches.size()];
			fetching = new boolean[beaches.size()];
			for ( int i=0; i<fetching.length; i++ ) fetching[i] = false;
			
		}
		
		public ImageView getImageView(int position) {
			return imageViews[position];
		}
		
		@Override
		public int getCount() {
			// Rounds up to whole rows: 7 beaches give 7/3 = 2, plus 1 for the remainder, which is
			// 3 rows.
			int c = beaches.size()/3;
			if ( beaches.size()%3 > 0 ) c++;
			return c;
		}
	
		@Override
		public Object getItem(int position) {
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			if ( convertView == null ) {
				LayoutInflater li = LayoutInflater.from(context);
				convertView = li.inflate(R.layout.table_list_row, parent, false);
			}
			
			// Each cell is square and one third of the list's width.
			final int picWidth = parent.getWidth()/3;
			
			debug("pic width : " + picWidth);
			
			// Index of the row's first beach, e.g. row 2 starts at beach 6.
			final int cur = (position)*3;
			
			for ( int i=1; i<=3; i++ ) {
				
				ImageView image = (ImageView)convertView.findViewById(getResources().getIdentifier("cell_image"+i, "id", "com.lorlerex.gogreece"));
				image.setLayoutParams(new FrameLayout.LayoutParams(picWidth,picWidth));
				debug("image: " + image);
				
				ImageView locate = (ImageView)convertView.findViewById(getResources().getIdentifier("cell_image_locate"+i, "id", "com.lorlerex.gogreece"));
				debug("locate: " + locate);
				
				ImageView enlarge = (ImageView)convertView.findViewById(getResources().getIdentifier("cell_image_enlarge"+i, "id", "com.lorlerex.gogreece"));
				debug("enlarge: " + enlarge);
				
				image.setVisibility(View.VISIBLE);
				enlarge.setVisibility(View.VISIBLE);
				locate.setVisibility(View.INVISIBLE);
				
				final int absolutePosition = cur + i -1;
				
                Beach beach = null;
                
				// The last row can have fewer than three beaches. An out-of-range get throws, and
				// that cell is hidden and skipped. With 7 beaches, the cells for positions 7 and 8
				// in row 2 are hidden.
				try {
					beach = beaches.get(absolutePosition);

					// The locate icon is shown only for blue-flag beaches.
					if ( beach.isBlueFlag() ) locate.setVisibility(View.VISIBLE);

				} catch ( Exception e ) {
                    e.printStackTrace();
                    image.setVisibility(View.INVISIBLE);
                    locate.setVisibility(View.INVISIBLE);
                    enlarge.setVisibility(View.INVISIBLE);
                    continue;
				}

				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the whole list of ids, full-size image URLs and blue flags, so
						// the zoom view can page through all beaches, starting at the one tapped.
						ArrayList<Integer> image_ids = new ArrayList<Integer>();
						ArrayList<String> image_urls = new ArrayList<String>();
						boolean[] blueFlagsArray = new boolean[beaches.size()];
						int i=0;
						for ( Beach beach : beaches ) {
							image_ids.add(beach.getId());
							image_urls.add("http://beachdata.example/widgets/vgg/images/beaches/"+beach.getId()+".jpg");
							blueFlagsArray[i] = beach.isBlueFlag();
							i++;
						}
						Intent intent = new Intent(context,PictureZoomActivity2.class);
						intent.putExtra("com.lorlerex.gogreece.blueflags", blueFlagsArray);
						intent.putExtra("com.lorlerex.gogreece.image_ids", image_ids);
						intent.putExtra("com.lorlerex.gogreece.image_urls", image_urls);
						intent.putExtra("com.lorlerex.gogreece.type", PictureZoomActivity2.PICTURE_TYPE_BEACH);
						intent.putExtra("com.lorlerex.gogreece.position", absolutePosition);
						startActivity(intent);
					}
				});
				
				// Must be stored before enqueueForFetching, which reads it back through
				// adapter.getImageView.
				imageViews[absolutePosition] = image;
				
				String localFilename = "beach_" + beach.getId() + ".jpg";
				if ( DataCacher.pictureFileExists(context,localFilename) ) {
					try {
						FileInputStream fis = new FileInputStream(context.getFileStreamPath(localFilename));
						image.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD()));
						fis.close();
					} catch ( Exception e ) {
						image.setImageResource(R.drawable.noimage);
					}
					// Cached positions are marked so they are never queued for download.
					fetching[absolutePosition] = true;
				} else {
					image.setImageResource(R.drawable.loading_158x158);
					if ( !fetching[absolutePosition] ) {
						debug("fetching: " + absolutePosition);
						enqueueForFetching(beach.getId(),absolutePosition);
						fetching[absolutePosition] = true;
					}
				}
			}
			return convertView;
		}
	} /** End of custom Adapter **/
}
