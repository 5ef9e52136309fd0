/*
 * Runs one map-based activity as three screens, picked by an integer mode extra: a deals browser
 * with All, Map and Near tabs, the user's claimed coupons, and one deal's details with a flipper
 * that slides to a map. onCreate reads the mode, inflates that screen's layout and starts an
 * AQuery JSON request. Its callback fills the parallel categories/deals lists, the coupons list or
 * the single deal, then rebuilds the list adapters. The Near tab filters the shared lists by
 * distance from a location. The Map tab places one marker for each deal that has coordinates, and
 * the map's zoom and center are saved to preferences on pause and restored on resume. Tapping a
 * deal in the list or on the map starts a new copy of this activity in deal-info mode.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.BitmapFromUrl;
import com.lorlerex.gogreece.classes.Coupon;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.Deal;
import com.lorlerex.gogreece.classes.DealsMarkerRenderer;
import com.lorlerex.gogreece.classes.MyLocation;
import com.lorlerex.gogreece.classes.SeparatedListAdapter;
import com.lorlerex.gogreece.classes.VGGSinglenton;
import com.lorlerex.gogreece.utils.CacheImageLoader;
import com.lorlerex.gogreece.utils.ImageLoader;
import com.lorlerex.gogreece.widgets.CustomMapView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.melrotia.common.Cacher;
import com.melrotia.common.MD5;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayGestureDetector;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.OverlayManager;
import de.android1.overlaymanager.ZoomEvent;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener only for the three deals tabs; every other button gets its own
 * anonymous listener.
 */
public class DealsActivity extends CustomMapActivity implements OnClickListener {
	
	/**
	 * Values of the mode extra; they choose the layout, the request and the listeners in onCreate.
	 */
	public static final int ACTIVITY_MODE_DEALS = 1;
	public static final int ACTIVITY_MODE_MYDEALS = 2;
	public static final int ACTIVITY_MODE_DEAL_INFO = 3;
	
	/**
	 * Tab view ids; selectDealTab walks them so that exactly one tab is marked selected.
	 */
	private int DEALS_TABS_RESOURCES[] = {R.id.deals_all, R.id.deals_map, R.id.deals_near};
	/**
	 * Index 0 is the latitude and index 1 the longitude, in degrees; initMap multiplies each by
	 * 1E6 because GeoPoint takes microdegrees.
	 */
	private float DEFAULT_MAP_COORDS[] = {38.95f,22.84f};
	private int MAP_ZOOM_DEFAULT = 6;
	/**
	 * Name given to the only ManagedOverlay, which initMap creates.
	 */
	private String MAP_MANAGED_OVERLAY = "OVERLAY_MAP";
	/**
	 * Parallel with deals: categories.get(i) names the section whose deals are deals.get(i), and
	 * updateDealsNearMe and updateDealsAdapter depend on this index match. Only the categories
	 * parser fills both; on a parse failure it clears both, so they never differ in length.
	 */
	private ArrayList<String> categories = new ArrayList<String>();
	private ArrayList<ArrayList<Deal>> deals = new ArrayList<ArrayList<Deal>>();
	/**
	 * Shared by reference with CouponAdapter, which reads this field; it is cleared and refilled
	 * in place so the adapter sees every change.
	 */
	private ArrayList<Coupon> coupons;
	private ListView dealsListView;
	private CustomMapView mapView;
	private View emptyListView;
	private CouponAdapter couponAdapter;
	private Animation slide_in_bottom,slide_out_top,slide_out_bottom,slide_in_top;
	/**
	 * The deal shown in deal-info mode, read by the claim button, DealOverlay and sendSMS; it
	 * stays null until the fetch succeeds and is set back to null when the server reports an
	 * error.
	 */
	private Deal deal;

	private ViewFlipper viewFlipper;
	/**
	 * 1 while the details page shows, 2 while the deal map shows; onBackPressed and switchTab read
	 * and flip it.
	 */
	private int activeView = 1;
	private int mode = 0;
	/**
	 * Read from the deal id extra, defaulting to 0, and sent to the server when fetching and when
	 * claiming.
	 */
	private int dealId = 0;
	/**
	 * Made while the activity is constructed on the main thread, so it posts to the main looper;
	 * it is passed to the image loaders.
	 */
	private Handler handler = new Handler();
	/**
	 * imsi holds the SIM operator code, or null when the SIM is not ready, and imei holds the
	 * device id; both are concatenated into request URLs, so a null appears there as the text
	 * "null".
	 */
	private String imsi, imei;
	
	/**
	 * Limit for the Near tab, compared directly with distances from Location.distanceBetween, so
	 * it is in meters; while it is 0, the Near list stays empty.
	 */
	private int dealsRadiusLimit = 0;
	/**
	 * A value of 0 in either coordinate means no location is known yet; every check treats it that
	 * way.
	 */
	private float myLat=0, myLng=0;
	private Database db;
	
	private OverlayManager overlayManager = null;
	private DealsMarkerRenderer dealsMarkerRenderer = null;
	private ManagedOverlay managedOverlay = null;
	/**
	 * Becomes true once the deals map has been centered on a real location; after that,
	 * showDealsMap does no more setup.
	 */
	private boolean dealsMapInitialized = false;
	
	/**
	 * lastMapZoom and lastMapCenter are restored in resumeMap and saved in pauseMap. A non-null
	 * center stops updateDealsMapFinal and initMap from recentering the map, and stops
	 * showDealsMap from asking for a location.
	 */
	private int lastMapZoom = MAP_ZOOM_DEFAULT;
	private GeoPoint lastMapCenter = null;
	
	/**
	 * The mode is read first because the layout, the fetch and the listeners all depend on it.
	 * getInt is called directly on the extras, so the starting intent must carry extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		context = getApplicationContext(); 
		extras = getIntent().getExtras();
		mode = extras.getInt("com.lorlerex.gogreece.mode", ACTIVITY_MODE_DEALS);
		init();
		// The IMSI table is filled before checkValidIMSI can run, which happens in my-deals mode
		// and on claim; the operator code is read before any URL is built.
		db  = new Database(context);
		db.fillIMSIs();
		imei = getIMEI(); imsi = getMCCMNC();

		coupons = new ArrayList<Coupon>();
		debug("MCC+MNC: " + imsi);
		
		
		TextView tv;
		switch ( mode ) {
		
		case ACTIVITY_MODE_DEALS:
			
			setContentView(R.layout.deals_screen);
			tv = (TextView)findViewById(R.id.header_text_activity_title);
			tv.setText(R.string.deals);
			
			mapView = (CustomMapView)findViewById(R.id.deals_mapview);

			dealsMapInitialized = false;
			
			dealsListView = (ListView) findViewById(R.id.listview);
			emptyListView = findViewById(R.id.empty_list);
			
			// The list, empty view and map view must already be found, because showDealsAll calls
			// selectDealTab, which changes all three. It shows an empty list at first; the fetch
			// callback calls showDealsAll again once data arrives.
			initMap();
			showDealsAll();
			
			fetchAndDisplayCategories(mode);
			
			break;
		case ACTIVITY_MODE_MYDEALS:
			// Without a valid operator code this screen toasts and closes before any layout is
			// set; the return also skips setupListeners.
			if (!checkValidIMSI()) {
				finish();
				return;
			}
			
			setContentView(R.layout.deals_reusable_listview);
			tv = (TextView)findViewById(R.id.header_text_activity_title);
			tv.setText(R.string.my_deals);
			// Hides the my-deals header button on the my-deals screen itself.
			findViewById(R.id.header_image_mydeals).setVisibility(View.GONE);
			displayCoupons();
			break;

		case ACTIVITY_MODE_DEAL_INFO:
			setContentView(R.layout.deal_info);
			tv = (TextView)findViewById(R.id.header_text_activity_title);
			tv.setText(R.string.deals);
			
			viewFlipper = (ViewFlipper)findViewById(R.id.dealinfo_flipper);
			dealId =  extras.getInt("com.lorlerex.gogreece.deal_id", 0);	
			fetchAndDisplayDeal();
			break;
		}
		// Runs after setContentView, because each listener needs its view from the chosen layout.
		setupListeners(mode);
	}

	/**
	 * Only deals mode has a deals map to save, so the other modes skip it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if ( mode == ACTIVITY_MODE_DEALS ) pauseMap();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if ( mode == ACTIVITY_MODE_DEALS ) resumeMap();	
	}
	
	
	/**
	 * Each try block covers layouts that lack the view: findViewById returns null, so
	 * setOnClickListener throws and the exception is caught and logged.
	 */
	protected void setupListeners(int mode) {
		super.setupListeners();
		
		if (mode == ACTIVITY_MODE_DEALS) {
			findViewById(R.id.deals_all).setOnClickListener(this);
			findViewById(R.id.deals_map).setOnClickListener(this);
			findViewById(R.id.deals_near).setOnClickListener(this);
		}
		
		try {
			View v = findViewById(R.id.header_image_mydeals);
			v.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a new copy of this activity in my-deals mode.
					Intent intent = new Intent(DealsActivity.this.context, DealsActivity.class);
					intent.putExtra("com.lorlerex.gogreece.mode", ACTIVITY_MODE_MYDEALS);
					startActivity(intent);
				}
			});
		} catch (NullPointerException e) {
			debug("My deals button not found");			
		}
		
		try { 
			View v = findViewById(R.id.dealinfo_text_claim_coupon);
			v.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks the operator first. A deal with a nonzero SMS number opens the
					// messaging app; any other deal is claimed through the server. Either way,
					// deal must already be loaded.
					if (checkValidIMSI()) {
						if(deal.getSendSMS() != 0)
							sendSMS();
						else
							claimCoupon();
					}
				}
			});
		} catch (Exception e) {
			debug("no claim coupon button found");
		}
	}

	/**
	 * The categories request; on success the callback parses into categories and deals and then
	 * rebuilds the All list. A loading dialog stays up until the callback closes it.
	 */
	private void fetchAndDisplayCategories(int mode) {
		String url = "http://api.example/widgets/vgg/json.asp?action=deals" 
						+ "&mccmnc=" + imsi + "&lang=" + languageId + "&v=10"
						; 

		debug("get : " + url);
		displayLoading(getString(R.string.loading_data));		
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {	

			@Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {  
				closeDialog();
				// A network error closes the screen. Any other failure with no JSON only shows a
				// toast and leaves the current lists as they are.
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					finish();
				} else if (json != null){
					// successful ajax call
					JSONParser(json);
					showDealsAll();
				} else {
					Toast.makeText(context, R.string.error_loading_deals, Toast.LENGTH_SHORT).show();
				}
					
		    }
			
			// Returns without parsing if the JSON cannot be pretty-printed. getString throws when
			// there is no "error" key, so the catch branch is the normal path; when the key is
			// present, the error is only logged and nothing is parsed.
			private void JSONParser(JSONObject json) {
				try {
					debug(json.toString(2));
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				
				try {
					String error = json.getString("error");
					error(error);
				} catch (Exception e) {
					debug("No Error message found");
					try {
						JSONArray ja = json.getJSONArray("categories");
						for ( int i=0; i<ja.length(); i++ ) {
							JSONObject jo = ja.getJSONObject(i);
							
							// The category name is added before its deals. If any later field is
							// missing, the outer catch clears both lists so their indexes cannot
							// drift apart.
							categories.add(jo.getString("name"));
							ArrayList<Deal> dealsList = new ArrayList<Deal>();
							JSONArray ja2= jo.getJSONArray("deals");
							for ( int j=0; j<ja2.length(); j++ ) {
								jo = ja2.getJSONObject(j);
								Deal deal = new Deal();
								deal.setId(jo.getInt("deal_id"));
								deal.setImageUrl(jo.getString("thumburl"));
								deal.setTitle(jo.getString("title"));
								deal.setLocation(jo.getString("location"));
								// optDouble, unlike getInt and getString, does not throw when lat
								// or lng is absent, so a deal without coordinates still loads.
								deal.setLatitude(jo.optDouble("lat"));
								deal.setLongitude(jo.optDouble("lng"));
								dealsList.add(deal);
							}
							deals.add(dealsList);
						}
						// The radius changes only when the key is present; otherwise it keeps its
						// earlier value, which starts at 0.
						if ( json.has("min_nearme_radius") ) {
							dealsRadiusLimit = json.getInt("min_nearme_radius");
						}
					} catch(Exception e1) {
						categories.clear();
						deals.clear();
						e1.printStackTrace();
						debug("No beaches found");
					}
				}
			}
		});
	}
	

	/**
	 * Loads one deal by dealId, then fills the detail views, the flipper and the picture.
	 */
	private void fetchAndDisplayDeal() {
		String url = "http://api.example/widgets/vgg/json.asp?action=deals&deal_id=" + dealId + "&mccmnc=" + imsi + "&lang=" + languageId
							; 
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		displayLoading(getString(R.string.loading_data));
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {	

			@Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {  
				closeDialog();
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					finish();
				} else if (json != null){
					// successful ajax call
					JSONParser(json);
					
					// deal is null when the server sent an error, so nothing is filled in and the
					// views keep their layout defaults.
					if ( deal != null ) {
						// Display deal details here
						TextView tv = (TextView) findViewById(R.id.dealinfo_text_name);
						tv.setText(deal.getTitle());
						
						// A latitude of 0 counts as no location: the locate link is hidden and the
						// flipper's second child, the map page, is removed, so only details
						// remain.
						if ( deal.getLatitude() != 0 ) {
							setupFlipper();
						} else {
							tv = (TextView) findViewById(R.id.dealinfo_text_locate);
							tv.setVisibility(View.GONE);
							viewFlipper.removeViewAt(1);
						}
						
						
						tv = (TextView) findViewById(R.id.dealinfo_text_main);
						
						// Newlines become <br/> so that Html.fromHtml keeps the line breaks, and
						// the private-use character U+F7C2 is mapped to the euro sign U+20AC.
						String text = deal.getText().replaceAll("\n", "<br/>").replace('\uf7c2', '\u20ac');
						tv.setText(Html.fromHtml(text));
						
						ImageView fiv = (ImageView)findViewById(R.id.dealinfo_image);
						final int id = deal.getId();
						// One cached file for each deal id. For example, id 42 gives
						// "deal_42.jpg", which does not clash with the list thumbnail
						// "deal_42_small.jpg".
						final String localFilename = "deal_" + id + ".jpg";
						// On a cache hit the file is decoded on the UI thread. Otherwise
						// BitmapFromUrl runs on a new thread, and its callback goes back to the UI
						// thread to write the cache file and then decode from it.
						if ( DataCacher.pictureFileExists(context, localFilename) ) {
							try {
								FileInputStream fis = new FileInputStream(context.getFileStreamPath(localFilename));
								fiv.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD()));
								fis.close();
							} catch(Exception e) {
								error("error loading picture");
							}
						} else {
							Thread t = new Thread(new BitmapFromUrl(deal.getImageUrl()) {
									@Override
									public void callback() {	
										
										runOnUiThread(new Runnable() {	
											@Override
											public void run() {
												try {
													DataCacher.cacheBitmapToFile(context, localFilename, getBitmap());
													FileInputStream fis = new FileInputStream(context.getFileStreamPath(localFilename));
													fiv.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD()));
													fis.close();
												} catch (Exception ignored) {}
												
											}
										});
									}
							});
							t.start();
						}
						
					}
				} else {
					Toast.makeText(context, R.string.error_loading_deals, Toast.LENGTH_SHORT).show();
				}
					
		    }
			
			// Sets deal to null when the server reports an error; otherwise it builds a new Deal
			// from the "deal" object.
			private void JSONParser(JSONObject json) {
				try {
					debug(json.toString(2));
				} catch (Exception e) {
					e.printStackTrace(); 
				}

				
				try {
					String error = json.getString("error");
					error(error);
					deal = null;
				} catch (Exception e) {
					debug("No Error message found");
					try {
						JSONObject jo = json.getJSONObject("deal");
						deal = new Deal();
						deal.parseJson(jo);
					} catch(Exception e1) {
						e1.printStackTrace();
						debug("No deals found");
					}
				}
			}
		});
	}
	
	/**
	 * Requests the user's claimed coupons, with the device id as userid, and refreshes
	 * couponAdapter when they arrive.
	 */
	private void fetchAndDisplayCoupons() {
		String url = "http://api.example/widgets/vgg/json.asp?action=mydeals" 
										+ "&&mccmnc=" + imsi + "&lang=" + languageId + "&userid=" + imei
										; 
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		displayLoading(getString(R.string.loading_data));
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {	

			@Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {  
				closeDialog();
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					finish();
				} else if ( json != null ) {
					// successful ajax call
					JSONParser(json);
					// The coupons list was refilled in place, so telling the adapter is enough for
					// it to redraw.
					couponAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(context, R.string.error_loading_deals, Toast.LENGTH_SHORT).show();
				}
					
		    }
			
			private void JSONParser(JSONObject json) {
				try {
					debug(json.toString(2));
				} catch (Exception e) {
					e.printStackTrace();
				}

				
				try {
					String error = json.getString("error");
					error(error);
					deal = null;
				} catch (Exception e) {
					debug("No Error message found");
					try {
						// Cleared before parsing so that a repeated fetch does not add duplicates.
						// If parsing fails partway, the coupons read so far stay in the list.
						coupons.clear();
						JSONArray couponsJsonArray = json.getJSONArray("deals");
						int couponsLength = couponsJsonArray.length();
						for (int i=0; i<couponsLength; i++) {
							Coupon coupon = new Coupon();
							JSONObject jo = couponsJsonArray.getJSONObject(i);
							coupon.parseJson(jo);
							coupons.add(coupon);
						}
					} catch(Exception e1) {
						e1.printStackTrace();
						debug("No deals found");
					}
				}
			}
		});
	}

	/**
	 * Called only for deals that have a latitude. It loads the four slide animations switchTab
	 * uses, centers the deal map at zoom 16 with a DealOverlay pin, and makes the locate link
	 * switch pages.
	 */
	private void setupFlipper() {
		viewFlipper = (ViewFlipper)findViewById(R.id.dealinfo_flipper);
		
		slide_in_top = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
		slide_out_bottom = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
		slide_in_bottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
		slide_out_top = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
		
		CustomMapView map = (CustomMapView) findViewById(R.id.dealinfo_mapview);
		MapController controller = map.getController();
		// Degrees are scaled to GeoPoint microdegrees and truncated; for example, 37.5 becomes
		// 37500000.
		controller.setCenter( new GeoPoint(
		        (int) (deal.getLatitude()*1E6), 
		        (int) (deal.getLongitude()*1E6)));
		controller.setZoom(16); 
		
		List<Overlay> mapOverlays = map.getOverlays();
		mapOverlays.add(new DealOverlay());

		TextView tv = (TextView) findViewById(R.id.dealinfo_text_locate); 
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTab();
			}
		});
	}
	
	/**
	 * On the deal-info map page, back returns to the details page instead of closing. In the other
	 * modes activeView stays 1, so back behaves as usual.
	 */
	@Override
	public void onBackPressed() {
		if (activeView == 2)
			switchTab();
		else
			super.onBackPressed();
	}
	
	/**
	 * With two children, showNext and showPrevious each reach the other page, because ViewFlipper
	 * wraps around. The animations are reset on every switch because the two directions use
	 * different slides, and the link text names the page the user can go to next.
	 */
	private void switchTab() {
		TextView tv = (TextView) findViewById(R.id.dealinfo_text_locate);
		if (activeView == 2) {
			tv.setText(R.string.see_on_map);
			viewFlipper.setInAnimation(slide_in_bottom);
			viewFlipper.setOutAnimation(slide_out_top);				
			viewFlipper.showNext();
			activeView = 1;
		} else {
			tv.setText(R.string.return_info);
			viewFlipper.setInAnimation(slide_in_top);
			viewFlipper.setOutAnimation(slide_out_bottom);				
			viewFlipper.showPrevious();
			activeView = 2;
		}
	}
	
	/**
	 * Clears old coupons, creates the adapter only once, binds it, and then fetches. The list
	 * stays empty until the callback refills it.
	 */
	private void displayCoupons() {
		coupons.clear();
		if (couponAdapter == null)
			couponAdapter = new CouponAdapter(context, coupons);		
		ListView lv = (ListView) findViewById(R.id.listview);
		lv.setAdapter(couponAdapter);
		fetchAndDisplayCoupons();
	}
	
	/**
	 * Counts and binds rows from the activity's coupons list.
	 */
	private class CouponAdapter extends BaseAdapter {

		protected Context context;
		private ImageLoader imageLoader;
		
		public CouponAdapter(Context context, ArrayList<Coupon> coupons) {
			this.context = context;
			// The image loader uses a placeholder drawable and a file prefix; the cleanup below
			// passes a one-week age and that same prefix each time an adapter is created.
			imageLoader = new ImageLoader(DealsActivity.this, R.drawable.noimage, "mydeal_coupon_", handler);
			String[] prefixes = {"mydeal_coupon_"};
			Cacher.deleteOldFiles(context, DateUtils.WEEK_IN_MILLIS, null, prefixes);			
		}

		@Override
		public int getCount() {
			return coupons.size();
		}

		@Override
		public Object getItem(int position) {
			return coupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Coupons have no stable id here, so the row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = (RelativeLayout) convertView;

			if ( layout == null ) {
				layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.mydeal_list_row, parent, false);
			}
			
			Coupon coupon = coupons.get(position);
			TextView tv = (TextView) layout.findViewById(R.id.listrow_text_name);
			tv.setText(coupon.getTitle());
			tv = (TextView) layout.findViewById(R.id.listrow_text_description);
			tv.setText(coupon.getText());
			
			TextView codeTextView = (TextView) layout.findViewById(R.id.listrow_text_code);
			final String code = coupon.getCode();
			// Visibility is set in both branches because a reused row may still be hidden or shown
			// from an earlier coupon.
			if (code == null)
				codeTextView.setVisibility(View.GONE);
			else {
				codeTextView.setVisibility(View.VISIBLE);
				codeTextView.setText(getString(R.string.coupon_code) + " " + code);
			}
			
			tv = (TextView) layout.findViewById(R.id.listrow_text_date);
			tv.setText(getString(R.string.valid_until) + " " + coupon.getValidUntil());
			
			ImageView iv = (ImageView) layout.findViewById(R.id.listrow_image);
			final String imageUrl = coupon.getImageUrl();
			// The MD5 of the URL is the image's cache key. Rows without an image hide the view,
			// and rows with one show it again, which matters when rows are reused.
			if (imageUrl != null) {
				String md5 = MD5.md5(imageUrl);
				imageLoader.displayImage(imageUrl, iv, md5);
				iv.setVisibility(View.VISIBLE);	
			}
			else {
				iv.setVisibility(View.GONE);
			}					
			
			return layout;
		}

	}
	
	/**
	 * One adapter per category section, holding that category's deal list. Deals mode uses the big
	 * row layout and any other mode uses the small one.
	 */
	private class DealsAdapter extends BaseAdapter {
		
		protected Context context;
		protected ArrayList<Deal> deals = new ArrayList<Deal>();
		private int mode;
		
		public DealsAdapter(Context context, ArrayList<Deal> deals, int mode) {
			this.context = context;
			this.deals = deals;
			this.mode = mode;
		}
		
		@Override
		public int getCount() {
			return deals.size();
		}

		@Override
		public Object getItem(int position) {
			return deals.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Unlike CouponAdapter, it returns the deal's own id.
			return deals.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A new row is inflated only when there is no row to reuse; the binding below
				// overwrites every field.
				if ( mode == ACTIVITY_MODE_DEALS )
					convertView = LayoutInflater.from(context).inflate(R.layout.deal_list_row_big, null);
				else
					convertView = LayoutInflater.from(context).inflate(R.layout.deal_list_row, null);
			}

				
			ImageView fiv = (ImageView)convertView.findViewById(R.id.listrow_image);
			final int id = deals.get(position).getId();
			final String localFilename = "deal_" + id + "_small.jpg";
			// A download shows its picture only while the row still shows that deal
			fiv.setTag(localFilename);
			if ( DataCacher.pictureFileExists(context, localFilename) ) {
				try {
					FileInputStream fis = new FileInputStream(context.getFileStreamPath(localFilename));
					fiv.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD()));
					fis.close();
				} catch(Exception e) {
					error("error loading picture");
					fiv.setImageResource(R.drawable.noimage);
				}					
			} else {
				Thread t = new Thread(new BitmapFromUrl(deals.get(position).getImageUrl()) {
					
					@Override
					public void callback() {
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									Bitmap bitmapFromUrl = getBitmap();
									debug("Got bitmap : " + bitmapFromUrl);
									DataCacher.cacheBitmapToFile(context, localFilename, bitmapFromUrl);
									// The file is cached before the tag check, so a later bind of
									// the same deal finds it on disk even if this row has moved
									// on.
									if (!localFilename.equals(fiv.getTag())) {
										return;
									}
									FileInputStream fis = new FileInputStream(context.getFileStreamPath(localFilename));
									fiv.setImageBitmap(BitmapFactory.decodeFileDescriptor(fis.getFD()));
									fis.close();
								} catch (Exception e) {
									// Any failure while caching or decoding shows the placeholder
									// image instead.
									fiv.setImageResource(R.drawable.noimage);
								}
							
							}
						});
					}
				});
				t.start();
			}
			TextView tv = (TextView) convertView.findViewById(R.id.listrow_text_name);
			tv.setText(deals.get(position).getTitle());
			
			tv = (TextView) convertView.findViewById(R.id.listrow_text_location);
			tv.setText(deals.get(position).getLocation());
			
			return convertView;
		}
		
	}

	/**
	 * Gets the Deal at the tapped position from the list adapter and opens it in a new deal-info
	 * screen.
	 */
	private class DealsListViewClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			Deal deal = (Deal) adapter.getItemAtPosition(position);
			openDeal(deal); 
		}
	}
	
	/**
	 * Draws the deal's pin only in the non-shadow pass, with the bitmap's bottom center on the
	 * deal's point. For a 40x60 marker at point (100,200), the image is drawn at (80,140).
	 */
	private class DealOverlay extends Overlay {
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			

			if (shadow == false) {
				Point point = new Point();
				mapView.getProjection().toPixels( 
				new GeoPoint( 
				        (int) (deal.getLatitude()*1E6), 
				        (int) (deal.getLongitude()*1E6)), point);
				
				Paint paint = new Paint();
				paint.setARGB(255, 255, 255, 255);
				// The pin resource is decoded again on every draw.
				Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.pin2);
				canvas.drawBitmap(marker, point.x - marker.getWidth() / 2, point.y - marker.getHeight(), paint);
			}
						
		}
	}
	
	
	/**
	 * Asks the server to claim dealId for this device. If no error comes back, it shows a success
	 * toast and opens the my-deals screen.
	 */
	private void claimCoupon() {
		String url = "http://api.example/widgets/vgg/json.asp?action=deals&claim=1" + "&mccmnc=" + imsi + "&deal_id=" + dealId + "&userid=" + imei + "&lang=" + languageId
									; 
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		displayLoading(getString(R.string.loading_data));
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {	

			@Override
		    public void callback(String url, JSONObject json, AjaxStatus status) {  
				closeDialog();
				// A network error closes the deal screen. Missing JSON only shows a toast, and
				// server errors are shown by JSONParser.
				if ( status.getCode() == AjaxStatus.NETWORK_ERROR ) {
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					finish();
				} else if ( json != null ) {
					// successful ajax call
					boolean error = JSONParser(json);
					if (!error) {
						runOnUiToast(R.string.coupon_claimed_successfully, Toast.LENGTH_LONG);
						Intent intent = new Intent(DealsActivity.this.context, DealsActivity.class);
						intent.putExtra("com.lorlerex.gogreece.mode", DealsActivity.ACTIVITY_MODE_MYDEALS);
						startActivity(intent);
					}
				} else {
					runOnUiToast(R.string.error_loading_deals, Toast.LENGTH_SHORT);
				}
					
		    }
			
			/**
			 * @param json
			 * @return returns true if error found
			 */
			private boolean JSONParser(JSONObject json) {
				try {
					debug(json.toString(2));
				} catch (Exception e) {
					e.printStackTrace(); 
				}
				
				
				try {
					String error = json.getString("error");
					error(error);
					runOnUiToast(error, Toast.LENGTH_LONG);
					return true;
				} catch (Exception e) {
					debug("No Error message found");
				}
				
				return false;
			}
		});
	}
	
	/**
	 * The number from the deal goes into an sms: URI and the codeword into sms_body. ACTION_VIEW
	 * opens the messaging app with the message ready, and the user sends it from there.
	 */
	private void sendSMS() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + deal.getSendSMS()));
		intent.putExtra("sms_body", deal.getCodeword());
		startActivity(intent);
	}
	
	/**
	 * Returns the SIM operator string, which is MCC followed by MNC, only when the SIM state is
	 * READY; in every other state it returns null.
	 */
	private String getMCCMNC() {
		
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		String simOperator = null;
		int status =  tm.getSimState();
		if (status == TelephonyManager.SIM_STATE_READY)
			simOperator = tm.getSimOperator();
		return simOperator;
	}
	
	
	/**
	 * Get the Unique Device ID of the phone
	 *
	 * @return deviceId
	 */
	private String getIMEI() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		return tm.getDeviceId();	
	}

	/**
	 * Handles only the three deals tabs registered in setupListeners; any other id is ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.deals_all:
				showDealsAll();
				break;
			case R.id.deals_near:
				showDealsNearMe();
				break;
			case R.id.deals_map:
				showDealsMap();
				break;
		}
	}
	
	/**
	 * Marks only the tab whose id matches. The map tab hides the list and its empty view and shows
	 * the map; the other two tabs do the opposite.
	 */
	private void selectDealTab(int tabId) {
		// Change state of tabs
		for ( int i=0; i<DEALS_TABS_RESOURCES.length; i++ ) {
			View v = findViewById(DEALS_TABS_RESOURCES[i]);
			v.setSelected(DEALS_TABS_RESOURCES[i] == tabId);
		}
					
		dealsListView.setVisibility(tabId == R.id.deals_map ? View.GONE : View.VISIBLE);
		emptyListView.setVisibility(tabId == R.id.deals_map ? View.GONE : View.VISIBLE);
		mapView.setVisibility(tabId == R.id.deals_map ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows every fetched category without filtering.
	 */
	private void showDealsAll() {
		selectDealTab(R.id.deals_all);
		updateDealsAdapter(categories, deals);
	}

	/**
	 * Looks for a location in three places: this activity's fields, then the VGGSinglenton saved
	 * values, then a fresh MyLocation fix with a loading dialog. Each path that finds one ends in
	 * updateDealsNearMe.
	 */
	private void showDealsNearMe() {
		selectDealTab(R.id.deals_near);
		
		if (myLat!=0 && myLng!=0 ) {
			updateDealsNearMe();
		} else {
			VGGSinglenton singlenton = VGGSinglenton.getInstance();
			float savedLat = singlenton.getMyLat();
			float savedLng = singlenton.getMyLng();
			
			if ( savedLat!=0 && savedLng!=0 ) {
				myLat = savedLat;
				myLng = savedLng;
				updateDealsNearMe();
			} else {

				MyLocation myLocation = new MyLocation();
				displayLoading(getString(R.string.locating), true);
				myLocation.getLocation(context, new MyLocation.LocationResult(){
			        @Override
			        public void gotLocation(Location location){
			        	closeDialog();
			            // With no fix, only a toast is posted through runOnUiThread, and the Near
			            // list keeps its previous contents.
			            if ( location == null ) {
			            	runOnUiThread(new Runnable() {
								@Override public void run() { Toast.makeText(context,  R.string.gps_failed, Toast.LENGTH_LONG).show(); }
							});
			            	return;
			            }
			            myLat = (float)location.getLatitude();
			            myLng = (float)location.getLongitude();
			            // Saves the fix in the singleton so later tabs and screens can reuse it
			            // without locating again.
			            singlenton.setLatLng(myLat, myLng);
			            updateDealsNearMe(); 
			        }
			    });
			}
			
		}
	}
	
	/**
	 * Builds filtered lists the same length as deals. A category with no nearby deals gets a null
	 * name so indexes stay aligned, and updateDealsAdapter skips it. For example, with three
	 * categories where only the second has nearby deals, the names become [null, name2, null].
	 */
	private void updateDealsNearMe() {
		ArrayList<ArrayList<Deal>> newDeals = new ArrayList<ArrayList<Deal>>();
		ArrayList<String> newCategories = new ArrayList<String>();
		int i = 0;
		for ( ArrayList<Deal> categoryDeals : deals ) {
			ArrayList<Deal> nearbyDeals = new ArrayList<Deal>();
			if ( myLat!=0 && myLng!=0 && dealsRadiusLimit!=0)  {
				for (Deal d : categoryDeals) {
					double dealLat = d.getLatitude();
					double dealLng = d.getLongitude();
					// Deals with a 0 coordinate have no location and are never counted as nearby.
					if ( dealLat!=0 && dealLng!=0 ) {
						float [] result = new float[1]; 
						android.location.Location.distanceBetween(myLat, myLng, d.getLatitude(), d.getLongitude(), result);
						debug("**[" + d.getId() + "] Check :my = " + myLat + "," + myLng + "     deal =" + d.getLatitude() + " , "+ d.getLongitude());
						debug("Check : " + result[0] + " , limit : " + dealsRadiusLimit);
						// Keeps a deal only when its distance is above 0 and below the limit. With
						// a limit of 5000, a deal 3200 m away is kept and one 0 m away is not.
						if ( result[0]!=0 && dealsRadiusLimit> result[0] ) {
							nearbyDeals.add(d);
						}
					}
				}
			}
			newDeals.add(nearbyDeals);
			if ( nearbyDeals.size() > 0 )
				newCategories.add(categories.get(i));
			else
				newCategories.add(null);
			i++;
		}
		
		updateDealsAdapter(newCategories, newDeals);
	}
	
	/**
	 * Work happens only until the map is marked initialized. With no location known,
	 * updateDealsMapFinal(0,0) only resets the map when there is no saved center, and a location
	 * is requested only in that same case. dealsMapInitialized stays false, so the next visit
	 * repeats these steps.
	 */
	private void showDealsMap() {
		selectDealTab(R.id.deals_map);
		
		if ( !dealsMapInitialized ) {
			if (myLat!=0 && myLng!=0 ) {
				updateDealsMap(myLat, myLng);
			} else {
				updateDealsMapFinal(0,0);
				if ( lastMapCenter == null ) {
					getLocationNShowMap();
				}
				
			}
		}
	}
	
	/**
	 * Uses the VGGSinglenton saved location if there is one, otherwise a fresh fix; either path
	 * ends in updateDealsMap, which centers the map and adds the markers.
	 */
	private void getLocationNShowMap() {
		VGGSinglenton singlenton = VGGSinglenton.getInstance();
		float savedLat = singlenton.getMyLat();
		float savedLng = singlenton.getMyLng();
		
		if ( savedLat!=0 && savedLng!=0 ) {
			myLat = savedLat;
			myLng = savedLng;
			updateDealsMap(myLat, myLng);
		} else {
			MyLocation myLocation = new MyLocation();
			displayLoading(getString(R.string.locating), true);
			myLocation.getLocation(context, new MyLocation.LocationResult(){
		        @Override
		        public void gotLocation(Location location){
		        	closeDialog();
		            if ( location == null) {
		            	runOnUiThread(new Runnable() {
							@Override public void run() { Toast.makeText(context,  R.string.gps_failed, Toast.LENGTH_LONG).show(); }
						});
		            	return;
		            }
		            myLat = (float)location.getLatitude();
		            myLng = (float)location.getLongitude();
		            singlenton.setLatLng(myLat, myLng);
		            updateDealsMap(myLat, myLng);
		        }
		    });
		}
	}
	
	/**
	 * Marks the map as initialized before centering and adding markers, so showDealsMap will not
	 * repeat this.
	 */
	private void updateDealsMap(float centerLat, float centerLng) {
		dealsMapInitialized = true;
		updateDealsMapFinal(centerLat, centerLng);
	}
	
	/**
	 * Sets the default center and zoom only when there is no saved center. The overlay manager,
	 * the marker renderer and the gesture listener are created only on the first call, so later
	 * calls only reset clickability and possibly the center.
	 */
	private void initMap() {
		mapView.setClickable(true);
		
		if (lastMapCenter == null) {
			MapController controller = mapView.getController();
			controller.setCenter( new GeoPoint(
			        (int) (DEFAULT_MAP_COORDS[0]*1E6), 
			        (int) (DEFAULT_MAP_COORDS[1]*1E6)));
			controller.setZoom(MAP_ZOOM_DEFAULT); 
		}
		
		Drawable defaultmarker = getResources().getDrawable(R.drawable.deal_pin);
		if ( overlayManager == null ) {
			overlayManager = new OverlayManager(this, mapView);
			overlayManager.populate();
			
			CacheImageLoader imageLoader = new CacheImageLoader(context, R.drawable.deals_map_empty_icon, "deal_image_map_", handler);
			// The renderer loads marker images through a CacheImageLoader; its callback
			// repopulates the overlay each time an image arrives.
			dealsMarkerRenderer = new DealsMarkerRenderer(imageLoader,this, getResources().getDrawable(R.drawable.deal_pin),  getMapItemCallBack());
			managedOverlay = overlayManager.createOverlay(MAP_MANAGED_OVERLAY, defaultmarker);
			managedOverlay.setCustomMarkerRenderer(dealsMarkerRenderer);
			managedOverlay.setOnOverlayGestureListener(getOnOverlayGestureListener());
			debug("Map add deals !!");
		}
	}
	
	/**
	 * Saved values are used only when the zoom and both coordinates are all nonzero. The
	 * non-short-circuit & gives the same result here, because each side is a plain int comparison.
	 * Setting lastMapCenter here also stops showDealsMap from asking for a location later.
	 */
	private void resumeMap() {
		if ( mapView != null ) {
			
			int savedZoom = preferences.loadInt("dealsMapZoom");
			int savedCenterLat = preferences.loadInt("dealsMapCenter-lat"); 
			int savedCenterLng = preferences.loadInt("dealsMapCenter-lng");
			if ( (savedCenterLat !=0) & (savedZoom !=0 ) & (savedCenterLng != 0) ) {
				lastMapZoom   = savedZoom;
				lastMapCenter = new GeoPoint(savedCenterLat, savedCenterLng);
			}
			
			MapController controller = mapView.getController();
			if ( lastMapCenter!=null )  controller.animateTo(lastMapCenter);
			controller.setZoom(lastMapZoom);
			mapView.postInvalidate();
		}
	}
	
	/**
	 * Stores the center as microdegree ints, the same form GeoPoint is rebuilt from in resumeMap;
	 * commit writes synchronously.
	 */
	private void pauseMap() {
		if ( mapView != null ) {
			lastMapZoom   = mapView.getZoomLevel();
			lastMapCenter = mapView.getMapCenter();
			SharedPreferences.Editor editor = preferences.getEditor();
			editor.putInt("dealsMapZoom", lastMapZoom);
			editor.putInt("dealsMapCenter-lat", lastMapCenter.getLatitudeE6());
			editor.putInt("dealsMapCenter-lng", lastMapCenter.getLongitudeE6());
			editor.commit();
		}
	}
	
	
	/**
	 * Rebuilds every marker from the full, unfiltered deals list and skips deals with a 0
	 * coordinate. Each item is tagged with its Deal so that onSingleTap can open it.
	 */
	private void updateManagedOverlay() {
		  
		managedOverlay.removeAll();
		final List<ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
		if (deals != null) {
			
			for ( ArrayList<Deal> categoryDeals : deals ) {
				if (categoryDeals != null) {
					for (Deal d : categoryDeals) {
						if ( d==null || d.getLatitude()==0 || d.getLongitude()==0 ) continue;
						final GeoPoint geoPoint = new GeoPoint((int) (d.getLatitude()*1E6), (int) (d.getLongitude() * 1E6));
						final ManagedOverlayItem item = new ManagedOverlayItem(geoPoint, "", "snippet " + d.getLatitude());
						item.setTag(d);
						items.add(item);
						debug("------ >>>>> ManagedOverlayItem Add item !!");
					}
				}
			}
			managedOverlay.addAll(items);
			
		}
	}
	
	/**
	 * Centers at zoom 10 only when there is no saved center. If there is no saved center and a
	 * coordinate is 0, it resets the map through initMap and returns without adding markers.
	 */
	private void updateDealsMapFinal(float centerLat, float centerLng) {
		
		MapController controller = mapView.getController();
		if ( controller != null ) {
			if ( lastMapCenter == null ) {
				if ( centerLat == 0 || centerLng == 0 ) { initMap(); return; }
				
				controller.setCenter( new GeoPoint(
				        (int) (centerLat*1E6), 
				        (int) (centerLng*1E6)));	
				controller.setZoom(10);
			}
			
			if ( overlayManager != null ) {	
				updateManagedOverlay();
				overlayManager.populate();	
			}
		}
	}
	
	
	 /**
     * Creates the listener which handles events on the managed overlay.
     * @return the overlay gesture listener
     */
    private ManagedOverlayGestureDetector.OnOverlayGestureListener getOnOverlayGestureListener() {
            return new ManagedOverlayGestureDetector.OnOverlayGestureListener() {

                    @Override
                    public boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay,
                                    GeoPoint point, ManagedOverlayItem item) {
                            return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e, ManagedOverlay overlay) {
                    }

                    @Override
                    public void onLongPressFinished(MotionEvent e,
                                    ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item) {
                    }

                    @Override
                    public boolean onScrolled(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY, ManagedOverlay overlay) {
                            return false;
                    }

                    @Override
                    public boolean onSingleTap(MotionEvent e, ManagedOverlay overlay,
                                    GeoPoint geoPoint, ManagedOverlayItem marker) {
                            if (marker != null) {
                            	final Deal d = (Deal) marker.getTag();
                            	if ( d!= null ) {
                            		openDeal(d);
                            		return true;
                            	}
                            } 
                            return false;          
                    }

                    @Override
                    public boolean onZoom(ZoomEvent event, ManagedOverlay overlay) {
                            return false;
                    }
            };
    }
    
    /**
     * Repopulates the overlay whenever a marker image finishes loading, so the markers redraw with
     * their images.
     */
    private CacheImageLoader.BitmapDisplayCallback getMapItemCallBack() {
    	return new CacheImageLoader.BitmapDisplayCallback() {
			@Override
			public void onLoadBitmap(String id, Bitmap bitmap) {
					overlayManager.populate();
					debug("getMapItemCallBack id=" + id);
				
			}
		};
    }
	
	/**
	 * Creates a new SeparatedListAdapter on each call and adds a section only for non-null names,
	 * which is how categories emptied by the Near filter are dropped. Each section's position i
	 * must match its deals list at i.
	 */
	private void updateDealsAdapter(ArrayList<String> categories, ArrayList<ArrayList<Deal>> deals) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(context);
		for (int i = 0; i < categories.size(); i++) {
			final String category = categories.get(i);
			if ( category != null )
				adapter.addSection(categories.get(i), new DealsAdapter(context, deals.get(i), mode));
		}
		
		ListView lv = dealsListView;
		lv.setEmptyView(emptyListView); // called before setAdapter
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new DealsListViewClickListener());
	}
	
	/**
	 * Looks up the operator code in the Database table; when it is not found, shows a long toast
	 * and returns false.
	 */
	private boolean checkValidIMSI() {
		if (!db.isValidIMSI(imsi)) {
			Toast.makeText(context, R.string.error_not_vodafone, Toast.LENGTH_LONG).show();
			return false;
		}
		else
			debug("valid imsi found");
		
		return true;
	}
	
	/**
	 * Passes only the deal id, so the new screen fetches the deal's full details itself.
	 */
	private void openDeal(Deal deal) {
		Intent intent = new Intent(context, DealsActivity.class);
		intent.putExtra("com.lorlerex.gogreece.mode", ACTIVITY_MODE_DEAL_INFO);
		intent.putExtra("com.lorlerex.gogreece.deal_id", deal.getId());
		startActivity(intent);
	}
}
