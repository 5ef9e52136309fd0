/*
 * Shows the details of one accessibility point of interest that arrives as a serializable extra in
 * the launching intent. A background task downloads the details. updateDetails then writes them
 * into the title, description, contact and location text, the photo, a two-column grid of rated
 * accessibility items and a map with a pin. Photo, accessibility and map views sit in a
 * ViewFlipper driven by three image buttons, and activeView must always equal the flipper's shown
 * child, so every switch goes through switchTab. The details field is written on the background
 * thread and read by the UI code and the map overlay.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lorlerex.gogreece.classes.G4APoi;
import com.lorlerex.gogreece.classes.G4APoiDetails;
import com.lorlerex.gogreece.utils.ImageLoader;
import com.lorlerex.gogreece.widgets.CustomMapView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.melrotia.common.Cacher;
import com.melrotia.common.DebugHelper;
import com.melrotia.common.net.NetworkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Greece4allDetailsActivity extends CustomMapActivity implements View.OnClickListener {

	private G4APoi					poi;
	private G4APoiDetails			details;
	private ImageLoader				imageLoader;

	/**
	 * Button order is the flipper child order, because switchTab uses a button's index as the
	 * child index: 0 photo, 1 accessibility, 2 map.
	 */
	private static int[]			FLIPPER_BUTTON_RESOURCES			= { R.id.g4a_details_photo, R.id.g4a_details_access, R.id.g4a_details_map };
	static {
		// Keys are the accessibility titles as they come from the server; an item whose title
		// matches no key gets its sign hidden in fillAccessibilityItem.
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("Access", R.drawable.g4a_access_ic_access);
		map.put("Parking", R.drawable.g4a_access_ic_parking);
		map.put("Rooms", R.drawable.g4a_access_ic_rooms);
		map.put("Movement", R.drawable.g4a_access_ic_ramps);
		map.put("Reception", R.drawable.g4a_access_ic_reception);
		map.put("Lift", R.drawable.g4a_access_ic_lift);
		map.put("Signage", R.drawable.g4a_access_ic_signs);
		map.put("WC", R.drawable.g4a_access_ic_wc);
		map.put("Guide Dogs", R.drawable.g4a_access_ic_guide);
		ACCESSIBIILITY_DRAWABLE_R = Collections.unmodifiableMap(map);
		// A rating from 1 to 5 selects index rating-1 here.
		ACCESSIBIILITY_STAR_R = new int[] { R.drawable.g4a_star_1, R.drawable.g4a_star_2, R.drawable.g4a_star_3, R.drawable.g4a_star_4, R.drawable.g4a_star_5 };

	}

	/**
	 * Assigned by the static block above; neither field has an initializer, so the block's
	 * assignments are not overwritten when this declaration is reached.
	 */
	private static Map<String, Integer>	ACCESSIBIILITY_DRAWABLE_R;
	private static int[]				ACCESSIBIILITY_STAR_R;

	private ImageView[]					flipperButtons						= new ImageView[FLIPPER_BUTTON_RESOURCES.length];
	private ViewFlipper					viewFlipper;
	private Animation					slideInTop;
	private Animation					slideOutTop;
	private Animation					slideInBottom;
	private Animation					slideOutBottom;
	/**
	 * Index of the shown flipper child and the selected button; updateDetails sets it to 1, or to
	 * 0 when there is no accessibility data.
	 */
	private int							activeView							= 1;

	/**
	 * Set only when both coordinates are non-zero, before the map overlay that reads it is added.
	 */
	private GeoPoint					detailsGeoPoint						;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.greece4all_details);
		((TextView)findViewById(R.id.header_text_activity_title)).setText(R.string.g4a_title);
		extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		// The key matches the one Greece4allListActivity uses with putExtra when a row is tapped.
		poi = (G4APoi) extras.getSerializable("com.lorlerex.gogreece.g4aPoiDetails");

		if (poi == null) {
			return;
		}
		// The buttons must be stored before loadDetails, because initialSelectTab clicks one of
		// them once the data arrives.
		for(int i=0;i<FLIPPER_BUTTON_RESOURCES.length;i++){
			flipperButtons[i]=(ImageView)findViewById(FLIPPER_BUTTON_RESOURCES[i]);
			flipperButtons[i].setOnClickListener(this);
		}

		// The prefix given here is the one the cache cleanup below matches; 1000*60*60*24*3 is
		// 259,200,000 ms, which still fits in an int.
		imageLoader=new ImageLoader(context, R.drawable.noimage, "g4a_poi_details_", new Handler());

		// delete old data of 3days
		Cacher.deleteOldFiles(this, 1000 * 60 * 60 * 24 * 3, null, new String[] { "g4a_poi_details_" });

		viewFlipper = (ViewFlipper)findViewById(R.id.g4a_details_group_viewflipper);

		slideInTop = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
		slideOutTop = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
		slideInBottom = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
		slideOutBottom = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom);

		setupListeners();
		init();

		// Runs last, so the views, buttons and animations it later uses already exist.
		loadDetails();

	}
	

	@Override
	protected void setupListeners() {
		super.setupListeners();
		findViewById(R.id.g4a_add_review).setOnClickListener(this);
	}
	
	/**
	 * doInBackground only stores the download in details; all view work waits for onPostExecute on
	 * the UI thread. A NetworkException or a null result shows a toast and closes the screen.
	 */
	private void loadDetails() {
		displayLoading(getString(R.string.loading_data));
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					details = DataDownloader.greece4AllPoiDetails(poi);
				} catch (NetworkException e) {
					DebugHelper.e(e);
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				closeDialog();
				// An identity test on Boolean.FALSE works here because doInBackground only returns
				// the Boolean.TRUE and Boolean.FALSE constants.
				if (result == Boolean.FALSE || details == null) {
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					updateDetails();
				}
			}
		}.execute();
	}

	private void updateDetails() {
		if (details == null) {
			return;
		}
		

		// Reset to the accessibility tab; the branch without accessibility data below lowers it to
		// 0.
		activeView=1;
		String title = details.getTitle();
		((TextView)findViewById(R.id.g4a_details_title)).setText(title==null ? "" : title);
		
		
		String description= details.getDescription();
		((TextView)findViewById(R.id.g4a_details_description)).setText(description==null ? "" : description);
		
		showOrHideInfoList((TextView)findViewById(R.id.g4a_details_contact),details.getContactInfos(),R.id.g4a_details_contact_header);
		showOrHideInfoList((TextView)findViewById(R.id.g4a_details_location), details.getLocations(),R.id.g4a_details_location_header);
		
		String url=details.getImage();
		if(url!=null){
			ImageView mainImage=(ImageView)findViewById(R.id.g4a_details_group_image);
			imageLoader.displayImage(url, mainImage,poi.getId());
		}
		
		LinearLayout accessibilityWrapper=(LinearLayout)findViewById(R.id.g4a_details_group_access_wrapper);
		ArrayList<G4APoiDetails.G4AAccessibility> accessibilities=details.getAccessibilities();
		// Items are paired into rows, and null items take no slot. For example, three items give
		// two rows: item 1 left, item 2 right, then item 3 left with the right half blanked after
		// the loop.
		if(accessibilities!=null && accessibilities.size()>0){
			// Stops the enclosing scroll parent from taking this area's touch gestures.
			accessibilityWrapper.setOnTouchListener(getDissalowOnTouchListener());
			// Clears rows from an earlier call so they are not shown twice.
			accessibilityWrapper.removeAllViews();
			LayoutInflater inflater=getLayoutInflater();
			LinearLayout row=null;
			for(G4APoiDetails.G4AAccessibility accessibility : accessibilities){
				if(accessibility==null){
					continue;
				}
				if(row==null){
					row=(LinearLayout)inflater.inflate(R.layout.g4a_accessibility_row, accessibilityWrapper, false);
					ViewGroup itemGroup=(ViewGroup)row.findViewById(R.id.g4a_left_item);
					fillAccessibilityItem(itemGroup, accessibility);
				}else{
					ViewGroup itemGroup=(ViewGroup)row.findViewById(R.id.g4a_right_item);
					fillAccessibilityItem(itemGroup, accessibility);
					accessibilityWrapper.addView(row);
					row=null;
				}
			}
			if(row!=null){
				ViewGroup itemGroup=(ViewGroup)row.findViewById(R.id.g4a_right_item);
				fillAccessibilityItem(itemGroup,null);
				accessibilityWrapper.addView(row);
			}
			
		}else{
			//no accessibility data: start on the photo tab
			activeView=0;
		}
		
		float lat=details.getLat();
		float lng=details.getLng();
		FrameLayout mapWrapper=(FrameLayout)findViewById(R.id.g4a_details_group_mapview_wrapper);
		// A zero in either coordinate is treated as no location, so no map centre or pin is set.
		if(lat!=0 && lng!=0){
			mapWrapper.setOnTouchListener(getDissalowOnTouchListener());
			// GeoPoint takes microdegrees: a latitude of 37.5 becomes 37,500,000, and the cast
			// truncates toward zero.
			detailsGeoPoint = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
			setupMap();
		}
		
		// With no URL there is nothing to open, so the review button is removed from the layout.
		if(details.getUrl()==null){
			findViewById(R.id.g4a_add_review).setVisibility(View.GONE);
		}
		
		initialSelectTab();
		
	}
	
	
	/**
	 * Centres at zoom level 14 and adds one pin overlay for detailsGeoPoint.
	 */
	private void setupMap(){
		CustomMapView mapView=(CustomMapView)findViewById(R.id.g4a_details_group_mapview);
		MapController mapController=mapView.getController();
		mapController.setCenter(detailsGeoPoint);
		mapController.setZoom(14);
		
		List<Overlay> overlays=mapView.getOverlays();
		overlays.add(new Greece4AllMapOverlay());
		
		mapView.setBuiltInZoomControls(true);
	}
	
	private void fillAccessibilityItem(View itemGroup,G4APoiDetails.G4AAccessibility accessibility){
		ImageView sign=(ImageView)itemGroup.findViewById(R.id.g4a_accessibility_sign);
		TextView label=(TextView)itemGroup.findViewById(R.id.g4a_accessibility_label);
		ImageView stars=(ImageView)itemGroup.findViewById(R.id.g4a_accessibility_stars);
		// INVISIBLE keeps each view's space, so a lone left item in the last row keeps its half
		// width.
		if(accessibility==null){
			sign.setVisibility(View.INVISIBLE);
			label.setVisibility(View.INVISIBLE);
			stars.setVisibility(View.INVISIBLE);
		}else{
			String title = accessibility.getTitle();
			label.setText(title);
			Integer signResourceId=ACCESSIBIILITY_DRAWABLE_R.get(title);
			if(signResourceId!=null){
				sign.setImageResource(signResourceId);
			}else{
				sign.setVisibility(View.INVISIBLE);
			}
			// Worked case: rating 3 becomes index 2 and shows g4a_star_3; a rating of 0 or 6 falls
			// outside 0..4 and the stars are hidden.
			int rating=accessibility.getRating();
			rating--;
			if(rating<0 || rating>=ACCESSIBIILITY_STAR_R.length){
				stars.setVisibility(View.INVISIBLE);
			}else{
				stars.setImageResource(ACCESSIBIILITY_STAR_R[rating]);
			}
			
			
		}
		
	}
	
	/**
	 * Each non-null entry adds a bold title, a colon, its value and a line break as HTML. A null
	 * or empty list hides both the text and its header with GONE, which also frees their space.
	 */
	private <T extends G4APoiDetails.G4ATitleValue> void showOrHideInfoList(TextView textViewInfo,ArrayList<T> infos,int headerResourceId){
		if(infos!=null && infos.size()>0){
			String info="";
			for(T entry : infos){
				if(entry==null){
					continue;
				}else{
					info+="<b>"+entry.getTitle()+"</b>: "+entry.getValue()+"<br />";
				}
				textViewInfo.setText(Html.fromHtml(info));
				
			}
			
		}else{
			textViewInfo.setVisibility(View.GONE);
			findViewById(headerResourceId).setVisibility(View.GONE);
		}
	}

	
	private void initialSelectTab(){
		// Jumps to the child with no animation, so the flipper already matches activeView; the
		// click that follows only marks the button and calls switchTab with an unchanged index.
		viewFlipper.setDisplayedChild(activeView);
		this.onClick(flipperButtons[activeView]);
	}

	/**
	 * Steps the flipper one child at a time. For example, going from 0 to 2 gives diff 2, so
	 * showNext runs twice, sliding in from the bottom and out at the top; going back uses the
	 * reverse pair.
	 */
	private void switchTab(int newActive) {

		if (activeView != newActive) {
			int diff = Math.abs(newActive - activeView);
			DebugHelper.d("activeView = " + activeView + " , newActive=" + newActive + " , diff=" + diff);
			if (newActive > activeView) {
				viewFlipper.setInAnimation(slideInBottom);
				viewFlipper.setOutAnimation(slideOutTop);
				for (int i = 0; i < diff; i++) {
					viewFlipper.showNext();
				}
			} else {
				viewFlipper.setInAnimation(slideInTop);
				viewFlipper.setOutAnimation(slideOutBottom);
				for (int i = 0; i < diff; i++) {
					viewFlipper.showPrevious();
				}
			}

		}
		activeView = newActive;
	}

	private void selectFlipperButton(View v) {
		// Stays 0 only if v is not a flipper button; it is reached only from onClick after a
		// match.
		int index = 0;
		for (int i = 0; i < flipperButtons.length; i++) {
			if (flipperButtons[i] == v) {
				index = i;
				flipperButtons[i].setSelected(true);
			} else {
				flipperButtons[i].setSelected(false);
			}
		}

		switchTab(index);

	}
	
	@Override
	public void onClick(View v) {
		// Flipper buttons are matched by identity first; any other view falls through to the id
		// switch.
		for (View view : flipperButtons) {
			if (view == v) {
				selectFlipperButton(view);
				return;
			}
			
		}
		
		int id=v.getId();
		switch (id) {
			case R.id.g4a_add_review:
				if(details!=null){
					String url=details.getUrl();
					if(url!=null){
						Uri uri=Uri.parse(url);
						if(uri!=null){
							Intent browserIntent=new Intent(Intent.ACTION_VIEW, uri);
							startActivity(browserIntent);
						}
					}
				}
				break;

			default:
				break;
		}
		
	}
	
	
	/**
	 * Returning false leaves the event to the touched view's own handling after the parent has
	 * been told not to intercept.
	 */
	private View.OnTouchListener getDissalowOnTouchListener(){
		return new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		};
		
	}
	
	
	private class Greece4AllMapOverlay extends Overlay{
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// Drawing only on the non-shadow pass puts the pin on once per frame.
			if(shadow==false){
				if(details==null){
					return;
				}
				Point screenPoint=new Point();
				mapView.getProjection().toPixels(detailsGeoPoint, screenPoint);
				Paint paint=new Paint();
				paint.setARGB(255, 255, 255, 255);
				Bitmap markerImage=BitmapFactory.decodeResource(getResources(), R.drawable.pin2);
				// The bitmap's bottom centre sits on the point, so the pin's tip marks the
				// location: a 40×60 image at (200,300) is drawn from (180,240).
				canvas.drawBitmap(markerImage,
					screenPoint.x - (markerImage.getWidth()/2),
					screenPoint.y - (markerImage.getHeight()) ,
					paint);
			}
		}
		
	}
	

}
