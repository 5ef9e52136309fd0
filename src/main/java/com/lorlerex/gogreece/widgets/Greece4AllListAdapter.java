/*
 * Feeds a list of points of interest into rows that show a name, a numeric rating with its review
 * count, five star images and a thumbnail. The constructor sets up a shared image loader, clears
 * old cached thumbnails under the same prefix and decodes the two star bitmaps once. getView binds
 * each row and, for a fractional rating, calls showImageViewPercentVertical to build one
 * part-filled star. updateData swaps in a new list and triggers a redraw.
 */
package com.lorlerex.gogreece.widgets;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlerex.gogreece.R;
import com.lorlerex.gogreece.classes.G4APoi;
import com.lorlerex.gogreece.utils.ImageLoader;
import com.melrotia.common.Cacher;
import com.melrotia.common.DebugHelper;

import java.util.ArrayList;

public class Greece4AllListAdapter extends BaseAdapter {
	
	/**
	 * Decoded once in the constructor and reused by showImageViewPercentVertical for every
	 * part-filled star, so rows do not decode them again.
	 */
	private Bitmap bgBitmap;
	private Bitmap fgBitmap;
	private ImageLoader imageLoader;
	private View.OnClickListener onClickListener;
	private LayoutInflater inflater;
	private ArrayList<G4APoi> pois;
	
	
	
	
	public Greece4AllListAdapter(Activity activity, View.OnClickListener onClickListener, ArrayList<G4APoi> pois, Handler handler) {
		super();
		
		this.onClickListener = onClickListener;
		this.pois = pois;
		inflater = activity.getLayoutInflater();
		// The same prefix goes to the image loader and to the cleanup call below, so both refer to
		// the same set of thumbnail files.
		String thumbRcPrefix = "g4a_poi_thumb";
		imageLoader = new ImageLoader(activity, R.drawable.noimage, thumbRcPrefix, handler);
		imageLoader.setMemoryCacheLimit(0.2f);
		
		//delete any old files
		String prefixes[] = {thumbRcPrefix};
		// Equals 3 × 24 × 60 × 60 × 1000 milliseconds.
		long threeDaysMillis = 259200000L;
		Cacher.deleteOldFiles(activity, threeDaysMillis, null, prefixes);
		
		//IMAGEs
		Resources r = activity.getResources();
		bgBitmap =  BitmapFactory.decodeResource(r, R.drawable.g4a_star_semi);
		fgBitmap =  BitmapFactory.decodeResource(r, R.drawable.g4a_star);

	}
	

	@Override
	public int getCount() {
		return pois != null ? pois.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return pois != null ? pois.get(position) : null ;
	}

	@Override
	public long getItemId(int position) {		
		// The id is the row position, not anything taken from the item, so it changes whenever the
		// list order changes.
		return position;
	}

	public void updateData(ArrayList<G4APoi> poiList){
		this.pois = poiList;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.g4a_list_row, parent, false);
		}
		//<-- set background
		convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.row_bar_bg1 : R.drawable.row_bar_bg2);
		convertView.setOnClickListener(onClickListener);
		G4APoi poi = pois.get(position);
		// The item is stored on the row so the shared click listener can tell which item was
		// tapped.
		convertView.setTag(poi);
		if(poi!=null){
			//NAME
			TextView nameView;
			String name = poi.getTitle();
			nameView= (TextView) convertView.findViewById(R.id.g4a_name);
			if(name==null)name="";
			nameView.setText(name);
			
			//RATING
            float rating=poi.getRating();
            String reviews = String.valueOf(poi.getReviewCount());
            TextView ratingTv=(TextView)convertView.findViewById(R.id.g4a_stars_rating);
            ratingTv.setText(rating+"("+reviews+")");
            
            //STARS
            
            LinearLayout starsList = (LinearLayout)convertView.findViewById(R.id.g4a_list_stars);
            ImageView iv=null;
            // Reset all five stars first, because a recycled row still shows the stars of its
            // previous item. The layout must hold at least five ImageView children.
            for(int i=0;i<5;i++){
            	iv=(ImageView)starsList.getChildAt(i);
            	iv.setImageResource(R.drawable.g4a_star_semi);
            }
        
            // Example: a rating of 3.4 gives ratingInt 3, so stars 0 to 2 are full, and percent
            // 0.4 part-fills star 3. A rating of 5.0 fills all five and skips the partial step.
            int ratingInt = (int)rating;
            if(rating>0){
            	//<-- update stars full
            	if(ratingInt>0){
            		for(int i=0;i<ratingInt;i++){
            			iv=(ImageView)starsList.getChildAt(i);
            			iv.setImageResource(R.drawable.g4a_star);
            		}            		
            	}
            	
            	if(ratingInt<5){
            		float percent = (rating - (float)ratingInt);
            		if(percent>0){
            			//<-- update middle star 
            			iv = (ImageView) starsList.getChildAt(ratingInt);
            			showImageViewPercentVertical(iv, percent);
            		}
            	}
            	            	
            }
			
			//IMAGE			
			ImageView thumbView = (ImageView) convertView.findViewById(R.id.listrow_image);
			//<-- set thumb			
			String id = poi.getId();
			String thumb = poi.getThumb();
			if (thumb != null && id != null) {
				// Both sizes are 0 until the view has been laid out, so a freshly inflated row
				// leaves the loader's size as set by an earlier row.
				int ivHeight = thumbView.getHeight();
				int ivWidth = thumbView.getWidth();
				if (ivHeight	!= 0 && ivWidth != 0) {
					DebugHelper.d("Thumb SIZE w=" + ivWidth + " h=" + ivHeight);
					imageLoader.setHeight(ivHeight);
					imageLoader.setWidth(ivWidth);
				}
				DebugHelper.d("Display thumb : " + thumb + " id = " + id);

				imageLoader.displayImage(thumb, thumbView, id);
			}
		
		} else {
			// A null item gets a fresh, unbound row in place of the recycled one.
			convertView = inflater.inflate(R.layout.g4a_list_row, parent, false);
		}
		
		return convertView;
	}
	

	
	/**
	 * Builds a new bitmap the size of the empty star and paints the full star over only its left
	 * fraction. For example, percent 0.4 on a 40-pixel-wide star covers pixels 0 to 15.
	 */
	private void showImageViewPercentVertical(ImageView iv, float percent) {
		
        Rect sourceBitmapRect = new Rect(0, 0, (int)(bgBitmap.getWidth()*percent), bgBitmap.getHeight());
        Rect destinationBitmapRect = new Rect(0, 0, (int)(bgBitmap.getWidth()*percent), bgBitmap.getHeight());
        
        // prepare the Bitmap to be drawn into
        Bitmap workingBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(workingBitmap);
        Paint paint = new Paint();

        canvas.drawBitmap(bgBitmap, 0, 0, paint);
        // Source and destination rectangles match, so the full star is copied unscaled over the
        // left part of the empty one.
        canvas.drawBitmap(fgBitmap, sourceBitmapRect, destinationBitmapRect, paint);

        iv.setImageBitmap(workingBitmap);

	   
	}

}
