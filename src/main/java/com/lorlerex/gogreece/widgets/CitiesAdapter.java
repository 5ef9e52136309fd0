package com.lorlerex.gogreece.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlerex.gogreece.R;
import com.lorlerex.gogreece.classes.City;

import java.util.ArrayList;

/**
 * The Class CitiesAdapter.
 * This adapter is used in order to show the cities list
 */
public class CitiesAdapter extends BaseAdapter {

	/** The context. */
	private Context context;
	
	/** The cities. */
	private ArrayList<City> cities = new ArrayList<City>();
	
	/** The language id. */
	private int languageId;
	
	/** The is main screen. Responsible for changing layout when shown on main screen */
	private boolean isMainScreen=false;
	
	/** The resources. */
	private Resources resources;
	
	/**
	 * Creates a new instance of CitiesAdapter.
	 *
	 * @param context The context
	 * @param cities The list of cities
	 * @param languageId The language id 1 greek, otherwise english
	 * @param isMainScreen flag indicating whether this list will be shown on main screen or list screen
	 * @param resources The resources bundle
	 */
	public CitiesAdapter(Context context,ArrayList<City> cities,int languageId,boolean isMainScreen,Resources resources){
		this.context=context;
		this.cities=cities;
		this.languageId=languageId;
		this.isMainScreen=isMainScreen;
		this.resources=resources;
	}
	
	
	
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.cities!=null ? cities.size() : 0;
	}
	

	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {		
		return this.cities!=null ? cities.get(position) : null ;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// The item id is the city's own ID rather than its position, and 0 when no list is set.
		return this.cities!=null ? cities.get(position).getID() : 0 ;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The main-screen colours and arrow are applied only when a row is inflated. Recycled rows
		// keep them because isMainScreen never changes after construction.
		if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_list_row, parent, false);  
            if(this.isMainScreen){
            	//change color of text
            	TextView tv = (TextView) convertView.findViewById(R.id.listrow_text_name);
            	tv.setTextColor(resources.getColor(R.color.main_search_fg_blue));
            
            	//change icon
            	ImageView arrow=(ImageView)convertView.findViewById(R.id.listrow_arrow);
            	arrow.setImageResource(R.drawable.arrow_blue);
            	
            	convertView.setBackgroundColor(resources.getColor(R.color.main_search__row_bg_white));
            }
		}
		  
		if(!this.isMainScreen){
			 // This is set on every call because a recycled row may have been used at a position
			 // of the other parity. For example, position 3 must get row_small_bar2.
			 convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.row_small_bar1 : R.drawable.row_small_bar2);
		}
		
		//set text
		TextView tv = (TextView) convertView.findViewById(R.id.listrow_text_name);
		// A languageId of 1 shows the Greek name; any other value shows the English name.
		if(languageId==1)
			tv.setText(cities.get(position).getName_el());
		else
          tv.setText(cities.get(position).getName_en());
		  
		return convertView;
	}

	/**
	 * Update cities.
	 *
	 * @param cities the cities to show 
	 */
	public void updateCities(ArrayList<City> cities) {
		// The given list is kept by reference, and rows are rebuilt after notifyDataSetChanged. A
		// null list shows zero rows.
		this.cities=cities;
		this.notifyDataSetChanged();
	}

}
