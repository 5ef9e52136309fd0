/*
 * Shows one hotel's details. It downloads the hotel as JSON using the id passed in the launching
 * intent, parses it into a Hotel, and then fills the text views, a photo pager and a map with a
 * pin. onCreate must build the pager adapter before setupListeners attaches it to the ViewPager,
 * and fetchHotelInfo runs last. The loaded hotel field is then shared by the map overlay, the
 * favorite toggle and the booking link. A ViewFlipper switches between two panes, and the favorite
 * icon mirrors what the Database holds for this hotel.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.Database;
import com.lorlerex.gogreece.classes.Favorite;
import com.lorlerex.gogreece.classes.Hotel;
import com.lorlerex.gogreece.utils.ImageLoader;
import com.lorlerex.gogreece.widgets.CustomMapView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.melrotia.common.Cacher;
import com.melrotia.common.MD5;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HotelInfoActivity extends CustomMapActivity{
	
	/**
	 * Read from the intent extras in onCreate; Bundle.getInt yields 0 when the key is absent, and
	 * the id goes straight into the request query.
	 */
	private int hotel_id = 0;
	private ViewFlipper view_flipper = null;
	/**
	 * switchTab compares against this, so a click on the button of the pane already showing does
	 * nothing; it starts at 1.
	 */
	private int active_view = 1;
		
	private Animation slide_in_top,slide_out_bottom,slide_in_bottom,slide_out_top;	
	private Database db;
	/**
	 * Result of the last Database lookup in applyFavorite; the favorite click handler reads it to
	 * choose between delete and save.
	 */
	private boolean isFavorite = false;
	
	private PhotosPagerAdapter photosPagerAdapter;
	/**
	 * Null until the request callback parses a response; the overlay, favorite and booking
	 * handlers all dereference it.
	 */
	private Hotel hotel;
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	context = this.getApplicationContext();
    	extras = getIntent().getExtras();
    	
    	init();
    	
    	setContentView(R.layout.hotelinfo);
    	
    	view_flipper = (ViewFlipper) findViewById(R.id.hotelinfo_viewflipper);
    	
    	slide_in_top = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
    	slide_out_bottom = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);
    	
    	slide_in_bottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
    	slide_out_top = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
    
    	hotel_id = extras.getInt("com.lorlerex.gogreece.hotel_id");
    	
    	// Built before setupListeners because setupListeners hands it to the ViewPager; it keeps
    	// the two arrow views so it can show or hide them for each page.
    	photosPagerAdapter = new PhotosPagerAdapter(new Handler(),(ImageView)findViewById(R.id.hotelinfo_photos_left_arrow),(ImageView)findViewById(R.id.hotelinfo_photos_right_arrow));
    	
    	setupListeners();
    	// Runs last so every view and listener exists before the asynchronous response fills them
    	// in.
    	fetchHotelInfo();
	}
	private void fetchHotelInfo(){		 
		// The query carries the language, the hotel id and the app version; displayLoading opens a
		// dialog that every callback branch closes.
		String url = "http://hotels.example/widgets/vgg/json.asp?action=hotels&lang="+languageId+"&id="+hotel_id+"&v="+getPackageVersion();
		debug("Get info from : " + url);
		displayLoading(getString(R.string.loading_data));
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status){
				// A network error closes the screen at once; a null body or an unusable parse goes
				// through failLoading instead.
				if(status.getCode()==AjaxStatus.NETWORK_ERROR){
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					closeDialog();
					finish();
				}else if(json != null){
					try{
						JSONParser(json);
					}catch(Exception e){
						failLoading();
						return;
					}					
					// JSONParser leaves hotel null when the response has an error key, and can
					// leave a Hotel with id 0 when parsing throws part way, so both count as
					// failure.
					if(hotel == null || hotel.getId() == 0){
						failLoading();
					}else{						
						ArrayList<String> photos = hotel.getPhotosUrls();
						// An empty list becomes null so the adapter reports zero pages and
						// pageSelected(0) hides both arrows.
						if(photos.size() == 0){
							photos = null;
						}
						// Pager, map and text are filled before closeDialog so the dialog stays up
						// during population; applyFavorite needs the hotel's id and so can only
						// run here.
						photosPagerAdapter.setPhotos(photos);
						setupMap();
						populateHotelInfo();						
						applyFavorite();
						closeDialog();
					}
				}else{
					failLoading();
				}
			}
		});
	}
	private void failLoading(){
		finish();
		closeDialog();
		Toast.makeText(context, R.string.error_loading_hotel_info, Toast.LENGTH_SHORT).show();
	}
	private void setupMap(){
		CustomMapView mapView = (CustomMapView)findViewById(R.id.hotelinfo_mapview);
		
		MapController map_controller = mapView.getController();
		// GeoPoint takes micro-degrees, so a latitude of 37.9715 becomes 37971500; the cast
		// truncates any remaining fraction.
		map_controller.setCenter(new GeoPoint((int)(hotel.getLatitude()*1e6), (int)(hotel.getLongitude()*1e6)));
		map_controller.setZoom(14);
		
		List<Overlay> list = mapView.getOverlays();
		// The overlay reads the hotel's coordinates on every draw rather than keeping a copy.
		list.add(new HotelMapOverlay());
		mapView.setBuiltInZoomControls(true);		
	}
	protected void populateHotelInfo(){
		String name = hotel.getName();
		TextView tv = (TextView)findViewById(R.id.hotelinfo_text_name);
		if(name!=null){
			tv.setText(hotel.getName());
			tv.setVisibility(View.VISIBLE);
		}else{
			tv.setVisibility(View.INVISIBLE);
		}
		
		tv = (TextView)findViewById(R.id.hotelinfo_text_category);
		tv.setText("");
		
		String bookingRating = hotel.getRating();
		tv = (TextView)findViewById(R.id.hotel_booking_rating);
		// A missing rating shows a dash so the field never looks empty.
		if(bookingRating == null){
			tv.setText("-");
		}else{
			tv.setText(bookingRating);
		}
		
		tv = (TextView)findViewById(R.id.hotel_price_from);
		String priceFrom = hotel.getPriceFrom();
		if(priceFrom == null){
			tv.setText("");
		}else{
			tv.setText(priceFrom+"€");
		}
		
		ImageView iv = (ImageView)findViewById(R.id.hotelinfo_image_stars);
		iv.setVisibility(View.GONE);
		int hotelCategory = hotel.getCategory();
		// Categories 1 to 5 pick a drawable by name, e.g. category 3 resolves hotels_stars_3; any
		// other value leaves the stars hidden.
		if (hotelCategory >= 1 && hotelCategory <= 5){
			int drawable = getResources().getIdentifier("hotels_stars_" +hotel.getCategory(), "drawable", "com.lorlerex.gogreece");
            iv.setImageResource(drawable);
            iv.setVisibility(View.VISIBLE); 
		}else{
			iv.setVisibility(View.GONE);
		}
		
		TextView tv1 = (TextView)findViewById(R.id.hotelinfo_text_address);
		tv1.setText(hotel.getAddress());		
		
		String description = hotel.getDescription();
		tv = (TextView)findViewById(R.id.hotelinfo_text_miscinfo);
		if(description!=null){
			tv.setText(Html.fromHtml(description));
			tv.setVisibility(View.VISIBLE);
		}else{
			tv.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Logs the response indented by two spaces, then either reports the server's error text or
	 * builds a Hotel from the nested hotel object. Hotel is assigned before parseJSON runs, so an
	 * exception inside parsing leaves a partly filled object, which the callback accepts only if
	 * its id is non-zero.
	 */
	private void JSONParser(JSONObject json){
		try{
			debug(json.toString(2));
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		if (json.has("error")){
			error(json.optString("error"));
		}else{
			debug("No Error message found");
			try{
				json = json.getJSONObject("hotel");
				hotel = new Hotel();
				hotel.parseJSON(json);
			}catch(Exception e){
				e.printStackTrace();
				debug("No images found");
			}
		}
	}
	
	
	protected void setupListeners(){
		super.setupListeners();
		
		View v = findViewById(R.id.hotelinfo_image_photo);
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				
				switchTab(1);
			}
		});

		v = findViewById(R.id.hotelinfo_image_map);
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				switchTab(2);
			}
		});
		
		v = findViewById(R.id.header_image_favorite);
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// The Database is opened lazily and shared with applyFavorite; the value 10 passed
				// here must match the one used in applyFavorite so that save, delete and lookup
				// address the same record.
				if(db == null){db = new Database(context);}
				if(isFavorite){
					db.deleteFavorite(10, hotel.getId());
					Toast.makeText(context, R.string.favorite_removed, Toast.LENGTH_SHORT).show();
				}else{
					db.saveFavorite(new Favorite(10, hotel.getId(), hotel.getName()));
					Toast.makeText(context, R.string.favorite_added, Toast.LENGTH_SHORT).show();
				}
				// applyFavorite re-queries the database rather than flipping isFavorite, so the
				// icon reflects what was actually stored.
				applyFavorite();
			}
		});
		
		v = findViewById(R.id.hotel_booking_link);
		v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				String bookingUrl = hotel.getBookingUrl();
				debug("Booking url : " + bookingUrl);
				// A null booking URL makes the link do nothing.
				if(bookingUrl!=null){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bookingUrl));
					startActivity(intent);
				}	
			}
		});
		
		
		
		final ViewPager viewPager = (ViewPager)findViewById(R.id.hotelinfo_photos_viewpager);
		viewPager.setAdapter(photosPagerAdapter);
		// Returning true consumes every event, so the ViewPager's own drag handling never runs;
		// paging happens only through moveViewPager when the finger lifts or the gesture is
		// cancelled.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			 float lastX;

		        @Override
		        public boolean onTouch(View v, MotionEvent event)
		        {
		        	int eventAction = event.getAction();
		        	
		        	if(eventAction == MotionEvent.ACTION_DOWN){
		        		lastX = event.getX();
		        	}else if(eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL){
		        		float x = event.getX();
		        		float dx = x - lastX;
		        		
		        		// a swipe must cover more than 11% of the pager width to turn the page
		        		float widthToTest = viewPager.getWidth()* 0.11f;
		        		// On a 1000 px pager the threshold is 110 px: a lift 150 px left of the
		        		// press gives dx -150 and calls moveViewPager with left true, while dx of
		        		// 80 either way is ignored.
		        		if(((dx<0) && (dx < -widthToTest)) || ((dx>0) && (dx>widthToTest))){
		        			moveViewPager(viewPager,dx<0);
		        			
		        		}
		        		debug("touch x " + x + ", lastX : " + lastX+" - dx :" + dx + "  expect : " + widthToTest);
		        	}
		                return true;
		        }
		});		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
			
			@Override
			public void onPageSelected(int position){
				// Keeps the arrow visibility in step with the page that is now shown.
				photosPagerAdapter.pageSelected(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state){}
		});
		
		v = findViewById(R.id.hotelinfo_photos_left_arrow);
		v.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v){
				// The left arrow passes false, a positive drag offset that goes back a page; the
				// right arrow passes true and goes forward.
				moveViewPager(viewPager, false);
			}
		});
		
		v = findViewById(R.id.hotelinfo_photos_right_arrow);
		v.setOnClickListener(new View.OnClickListener(){			
			@Override
			public void onClick(View v){
				moveViewPager(viewPager, true);
			}
		});
	}
	
	
	protected void applyFavorite(){
		if(db == null){db = new Database(context); }
		// Needs hotel to be loaded; the icon image is chosen from the stored state, not from the
		// last click.
		isFavorite = db.isFavorite(10, hotel.getId());
		
		ImageView image = (ImageView)findViewById(R.id.header_image_favorite);
		if(isFavorite){
			image.setImageResource(R.drawable.pois_popup_favorites);
		}else{
			image.setImageResource(R.drawable.pois_popup_favorites_t);
		}
	}
	private void switchTab(int tab){
		// Tab 1 brings its pane in from below with showNext and tab 2 from above with
		// showPrevious; the two buttons swap images to mark the active tab.
		if(active_view != tab){
			if (tab == 1){
				view_flipper.setInAnimation(slide_in_bottom);
				view_flipper.setOutAnimation(slide_out_top);
				
				view_flipper.showNext();
				active_view = 1;
			    
				ImageView buttonPhoto = (ImageView)findViewById(R.id.hotelinfo_image_photo);
				buttonPhoto.setImageResource(R.drawable.hotelinfo_photo_t);
				ImageView buttonMap = (ImageView)findViewById(R.id.hotelinfo_image_map);
				buttonMap.setImageResource(R.drawable.hotelinfo_map);
		    }
		    else{
		    	view_flipper.setInAnimation(slide_in_top);
		    	view_flipper.setOutAnimation(slide_out_bottom);
		    	
		    	view_flipper.showPrevious();
		    	active_view = 2;
		    	
		    	ImageView buttonPhoto = (ImageView)findViewById(R.id.hotelinfo_image_photo);
				buttonPhoto.setImageResource(R.drawable.hotelinfo_photo);
				ImageView buttonMap = (ImageView)findViewById(R.id.hotelinfo_image_map);
				buttonMap.setImageResource(R.drawable.hotelinfo_map_t);
		    }
		}			
	}
	/**
	 * Fakes a drag of 70% of the pager width. Left true gives direction -1, e.g. -700 px on a 1000
	 * px pager, moving the content left toward the next page. beginFakeDrag returns false while
	 * the user is dragging, and fakeDragBy then throws IllegalStateException, which is caught and
	 * only logged, leaving the page unchanged.
	 */
	private void moveViewPager(ViewPager viewPager, boolean left){
		int direction = left ? -1 : 1;
		
		try{
	    	viewPager.beginFakeDrag();
	    	viewPager.fakeDragBy(viewPager.getWidth()*0.7f*direction);
	    	viewPager.endFakeDrag();
		}catch(IllegalStateException e){debug("\n***************************************\n IllegalStateException \n***************************************\n");}
	}
	
	
	
	
	
	private class HotelMapOverlay extends com.google.android.maps.Overlay{		
	    @Override
	    public void draw(Canvas canvas, MapView mapView, boolean shadow){
	        super.draw(canvas, mapView, shadow);                   
	        // Draws only on the non-shadow pass so the pin appears once per frame. The pin's
	        // bottom centre sits on the hotel point, e.g. a 40x60 bitmap at (200,300) is drawn
	        // from (180,240).
	        if(!shadow){
	        	Point point = new Point();
	            mapView.getProjection().toPixels(new GeoPoint((int)(hotel.getLatitude()*1e6),(int)(hotel.getLongitude()*1e6)), point);
	            Paint paint = new Paint();
	            paint.setARGB(255, 255, 255, 255);
	            Bitmap marker = BitmapFactory.decodeResource(getResources(), R.drawable.pin10);
	            canvas.drawBitmap(marker, point.x - (marker.getWidth()/2), point.y - (marker.getHeight()), paint);
	        }
	    }
	}
	
	/**
	 * One ImageView page per photo URL, each loaded through ImageLoader with the MD5 of its URL as
	 * key; the adapter also drives the visibility of the left and right arrows.
	 */
	private class PhotosPagerAdapter extends PagerAdapter{
		private ArrayList<String> photos;
		private ImageLoader imageLoader;
		private LayoutInflater layoutInflater;
		
		private ImageView leftArrowImageView;
		private ImageView rightArrowImageView;
				
		public PhotosPagerAdapter(Handler handler, ImageView leftImageView, ImageView rightImageView){
			imageLoader = new ImageLoader(HotelInfoActivity.this,R.drawable.noimage,"hotel_details_",handler);
			imageLoader.setMemoryCacheLimit(0.2f);
			String[] prefixes =  {"hotel_details_"};
			// Cacher.deleteOldFiles is given an age of 3*24*3600*1000 = 259200000 ms, three days,
			// and the same prefix that the ImageLoader is given.
			Cacher.deleteOldFiles(context, 3L*24*3600*1000, null, prefixes);
			
			layoutInflater = HotelInfoActivity.this.getLayoutInflater();
			
			this.leftArrowImageView = leftImageView;
			this.rightArrowImageView = rightImageView;
		}
				
		public void setPhotos(ArrayList<String> photos){
			this.photos  = photos;
			if(photos != null){
				debug("Setting photos : "+photos.size());
			}
			notifyDataSetChanged();
			// The arrows are reset as for the first page whenever the photo list changes,
			// including to null.
			pageSelected(0);
		}

		
		@Override
		public int getCount(){
			return (photos != null) ? photos.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object){
			// Each page object is the ImageView itself, as instantiateItem returns.
			return view == ((ImageView)object);
		}
		
		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position){
			debug("Creating a new item to " + container + " - pos :  "+position);
			
			ImageView imageView = (ImageView)layoutInflater.inflate(R.layout.hotel_details_photo_imageview, null);
			if(photos != null){
				String url = photos.get(position);		
				
				// Hashing the URL gives a stable key, so the same photo URL maps to the same
				// cached entry.
				String md5= MD5.md5(url);
					
				imageLoader.setWidth(imageView.getWidth());
				imageLoader.displayImage(photos.get(position), imageView,md5);
			}
			
			((ViewPager)container).addView(imageView);
			return imageView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			((ViewPager)container).removeView((ImageView)object);
			debug("Destroying  item to " + container + " - pos :  "+position);
		}
				
		/**
		 * With three photos, page 0 shows only the right arrow, page 1 shows both, and page 2 (the
		 * last) shows only the left.
		 */
		public void pageSelected(int position){
			if(position == 0){
				leftArrowImageView.setVisibility(ImageView.GONE);
				if(photos!=null && photos.size()!=0){
					rightArrowImageView.setVisibility(ImageView.VISIBLE);
				}else{
					rightArrowImageView.setVisibility(ImageView.GONE);
				}
			}else{
				if(position >= photos.size()-1){
					leftArrowImageView.setVisibility(ImageView.VISIBLE);
					rightArrowImageView.setVisibility(ImageView.GONE);
				}else{
					leftArrowImageView.setVisibility(ImageView.VISIBLE);
					rightArrowImageView.setVisibility(ImageView.VISIBLE);
				}
			}
		}
	}
}
