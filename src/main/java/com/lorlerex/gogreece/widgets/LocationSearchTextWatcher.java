package com.lorlerex.gogreece.widgets;

import android.text.Editable;
import android.text.TextWatcher;

import com.lorlerex.gogreece.classes.City;

import java.util.ArrayList;

/**
 * The Class LocationSearchTextWatcher.
 * Listens to a search box field in order to populate the cities list
 */
public class LocationSearchTextWatcher implements TextWatcher {
	
	/** The cities. */
	private ArrayList<City> cities;
	
	/** The language id. */
	private int languageId;
	
	/** The callback. This is called when the search box contains or does not contain text */
	private Callback callback;
	
	/** Flag indicating whether the cities list should be cleared when the search box is empty */
	private boolean showEmptyListOnNoText = false;
	
	/**
	 * Creates a new instance of LocationSearchTextWatcher.
	 *
	 * @param languageId the language id
	 * @param cities the cities
	 * @param callback the callback
	 * @param showEmptyListOnNoText true to clear the cities list when no text in search box, else false
	 */
	public LocationSearchTextWatcher(int languageId, ArrayList<City> cities, Callback callback, boolean showEmptyListOnNoText) {
		// A null callback is replaced with a no-op one, so later calls need no null checks.
		this.cities = cities;
		this.languageId = languageId;
		this.callback = callback;
		this.showEmptyListOnNoText = showEmptyListOnNoText;
		//get an empty callback if none is provided
		if (this.callback== null)
			this.callback = getEmptyCallback();
	}
	
	/**
	 * Creates a new instance of LocationSearchTextWatcher
	 *
	 * @param languageId the language id
	 * @param cities the cities
	 * @param callback the callback
	 */
	public LocationSearchTextWatcher(int languageId, ArrayList<City> cities, Callback callback) {
		this(languageId, cities, callback, false);
	}
	
	/**
	 * Sets the list of cities.
	 *
	 * @param cities the cities to set
	 */
	public void setCities(ArrayList<City> cities) {
		// The new list is used from the next text change on; the current results are not filtered
		// again.
		this.cities = cities;
	}

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {

	}

	
	/* (non-Javadoc)
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
    
	}
   

	/* (non-Javadoc)
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String text=s.toString();
		
		// For empty text, the list is handed over before onEmpty is called. It is either null,
		// when showEmptyListOnNoText is set, or the full list.
		if(text.equals("")){
			if (showEmptyListOnNoText)
				callback.onPopulateList(null);
			else
				callback.onPopulateList(cities);
			callback.onEmpty();
		}
		else{
		    // onText always fires before the filtered list is delivered.
		    callback.onText(); 
		    
		    ArrayList<City> matchingCities=searchInArray(cities, text) ;
     		if(matchingCities!=null)
		        callback.onPopulateList(matchingCities);
		    else{
		    	ArrayList<City> newCities=new ArrayList<City>();
		        callback.onPopulateList(newCities);
		    }
		}
   
	}
	
	/**
	 * Search a cities list for cities which starts with a prefix.
	 *
	 * @param cities the cities list
	 * @param text the prefix to search in cities list
	 * @return valid array the valid results array 
	 */
	private ArrayList<City> searchInArray(ArrayList<City> cities, String text) {
		// Case-insensitive prefix match that keeps the original order. For example, "ath" matches
		// "Athens", and no match gives an empty list rather than null.
		ArrayList<City> valid = new ArrayList<City>();
		City city = null;
		for (int i=0;i<cities.size();i++){
         	city = cities.get(i);
         	// A languageId of 1 matches against Greek names; any other value matches against
         	// English names.
         	String cityName = languageId == 1? city.getName_el(): city.getName_en();
         	if (cityName.toLowerCase().startsWith(text.toLowerCase()))
         		valid.add(city);
		}
		return valid;
	}
	
	/**
	 * The Interface Callback.
	 * Holds a callback to be used when search box contains or does not contain text.
	 * Can be used when the search box no longer holds any text to clean the cities list
	 */
	public interface Callback{
		
		/**
		 * On text.
		 * This is called when text is present in the search box
		 */
		void onText();
		
		/**
		 * On empty.
		 * This is called when the search box is empty
		 */
		void onEmpty();
		
		/**
		 * On populate list. 
		 * This is called when the list of cities needs to be updated of when it became empty
		 *
		 * @param cities The cities to show in the list
		 */
		void onPopulateList(ArrayList<City> cities);
	}
	
	
	/**
	 * Empty callback.
	 * If no callback is provided this callback is returned. Makes sure nothing errors on null callback.
	 *
	 * @return Returns an empty callback if none is provided
	 */
	public static Callback getEmptyCallback() {
		// A new no-op instance is returned on every call.
		return new Callback() {
			
			@Override
			public void onText() {
				
				
			}
			
			@Override
			public void onPopulateList(ArrayList<City> cities) {
				
				
			}
			
			@Override
			public void onEmpty() {
				
				
			}
		};
	}
		
	

	
}
