/*
 * Runs the events screen: it asks for the device location, then downloads the list of cities and
 * their categories, sending coordinates only when a fix exists. It builds a row of city buttons
 * and a row of category buttons, then selects the server's closest city or else the first sorted
 * city, plus that city's first category. That city and category pair drives an events request
 * whose results fill the list. A search box sends a text query instead of the filters. Row
 * thumbnails come from a file cache or from a background download. The SparseArrays, the filter
 * ids and the last-fetched pair are state shared by these paths.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.BitmapFromUrl;
import com.lorlerex.gogreece.classes.Category;
import com.lorlerex.gogreece.classes.City;
import com.lorlerex.gogreece.classes.DataCacher;
import com.lorlerex.gogreece.classes.Event;
import com.lorlerex.gogreece.classes.MyLocation;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsActivity2 extends CustomActivity {

	/**
	 * Maps city id to name. SparseArray keeps keys in ascending order, so index i here lines up
	 * with index i in cities_textviews, because displayCities puts a view for every city key.
	 */
	private SparseArray<String> cities = new SparseArray<String>();
	/**
	 * Maps city id to that city's own map of category id to name.
	 */
	private SparseArray<SparseArray<String>> categories = new SparseArray<SparseArray<String>>();
	/**
	 * Keyed by the same ids as cities; applyFilters and the scroll runnable use this index
	 * alignment through valueAt(i).
	 */
	private SparseArray<TextView> cities_textviews = new SparseArray<TextView>();
	/**
	 * Holds only the current city's category views, so its indices line up with that city's map in
	 * categories.
	 */
	private SparseArray<TextView> categories_textviews = new SparseArray<TextView>();
	/**
	 * The adapter holds this same list object, so clearing or refilling it changes what the
	 * adapter reads.
	 */
	private ArrayList<Event> events = new ArrayList<Event>();
	private EventsAdapter adapter;
	private Handler handler;
	private EditText search = null;
	/**
	 * The city and category ids sent with a filtered events request; they stay 0 until
	 * applyFilters sets them.
	 */
	private int city_filter = 0;
	private int category_filter = 0;
	/**
	 * The team and filter of the last request made through applyFilters; together with old_filter
	 * it suppresses a repeat fetch for an unchanged selection.
	 */
	private int old_team = 0;
	private int old_filter = 0;
	/**
	 * City id from the response's closer_info.city_id; 0 means no closest city was given.
	 */
	private int closerCityId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created on the UI thread; it is used later to post the delayed scroll of the city row.
		handler = new Handler();
		context = getApplicationContext();
		extras = getIntent().getExtras();
		init();
		// The layout must be set before findViewById, and search must be assigned before
		// setupListeners runs below.
		setContentView(R.layout.events);
		search = (EditText) findViewById(R.id.events_text_search);

		getUserLocation(new MyLocation.LocationResult() {

			@Override
			public void gotLocation(Location location) {
				closeDialog();

				if (location == null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// display error message
							Toast.makeText(context, R.string.gps_failed, Toast.LENGTH_LONG).show();
						}
					});
				}

				// The filters are requested even without a fix; a null location only leaves the
				// coordinates out of the URL.
				fetchAndDisplayFilters(location);

			}
		});
		// Binds an adapter over the still-empty events list, so the empty view shows until events
		// arrive.
		createEventsList();
		setupListeners();
	}

	private void getUserLocation(MyLocation.LocationResult locationResult) {
		MyLocation myLocation = new MyLocation();

		// fetch user location, based on GPS
		displayLoading(getString(R.string.locating), true);
		myLocation.getLocation(context, locationResult);
	}

	private void fetchAndDisplayFilters(Location location) {

		String url = "http://events.example/widgets/vgg/json.asp?action=events&list=list&lang=" + languageId + "&v=10";
		if (location != null) {
			// Appended only when a location exists, so the server can report a closest city.
			url += "&my_lat=" + location.getLatitude() + "&my_lng=" + location.getLongitude();
		}
		// start loading...
		displayLoading(getString(R.string.loading_data));

		final AQuery aq = new AQuery(this);

		AQUtility.setDebug(false);
		debug("get url : " + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Both stay -1 until the response yields a city and a category.
				int selectedCity = -1;
				int selectedCategory = -1;
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					runOnUiToast(R.string.network_error, Toast.LENGTH_LONG);
					closeDialog();
					// A network error ends the screen rather than showing an empty one.
					finish();
				} else if (json != null) {
					cities.clear();
					try {
						JSONParser(json);
					} catch (Exception e) {
						cities.clear();
						categories.clear();
						runOnUiToast(R.string.error_loading_events, Toast.LENGTH_LONG);
						closeDialog();
						return;
					}
					// Returns the first city in sorted order, or -1 when no city was parsed.
					selectedCity = displayCities();
					// The closest city wins over the sorted first one. Example: first sorted id 7
					// and closer_info city_id 3 give selectedCity 3. If that id is not among the
					// parsed cities, displayFilters finds no categories and returns -1.
					if (closerCityId != 0) {
						// select the closest city as default
						selectedCity = closerCityId;
					} else if (selectedCity == -1) {
						// no cities, so nothing to filter by
						closeDialog();
						return;
					}
					// -1 when the city has no categories: its list stays empty
					selectedCategory = applyFilters(1, selectedCity, false, false);

					// update is true and old_team starts at 0, so this call always makes the first
					// events request.
					applyFilters(2, selectedCategory, true, false);
					// scroll cities horizontal scroller to the default city
					if (selectedCity != -1) {
						// The 100 ms delay lets the new TextViews be laid out; before layout
						// getLeft returns 0 and the centering would be off.
						handler.postDelayed(scrollToSelectedCityRunnable(selectedCity), 100);
					}
					closeDialog();
				} else {
					// no data received
					runOnUiToast(R.string.error_loading_events, Toast.LENGTH_LONG);
					closeDialog();
					cities.clear();
					categories.clear();
				}
			}

			// If the response has an "error" key, it calls error() and parses nothing. Otherwise
			// it reads "v2". Any exception clears cities, but the category maps already appended
			// stay in place.
			private void JSONParser(JSONObject json) {

				// debug jsonObject
				try {
					debug(json.toString(2));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// use try/catch block to parse json (so that we know if there
				// was an error)
				try {
					// if error, show it
					String error = json.getString("error");
					error(error);
				} catch (Exception e) {
					// no error message was received
					debug("No Error message found");

					try {

						// get cities
						JSONArray ja = json.getJSONArray("v2");

						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							// A city with an empty name is skipped, and so are its categories.
							if (jo.getString("name").length() != 0) {
								cities.put(jo.getInt("id"), jo.getString("name"));
								// get the categories of each city
								JSONArray ja2 = jo.getJSONArray("categories");
								SparseArray<String> cats = new SparseArray<String>();
								for (int j = 0; j < ja2.length(); j++) {
									JSONObject jo2 = ja2.getJSONObject(j);
									cats.put(jo2.getInt("id"), jo2.getString("name"));
								}

								// Keyed by the same city id as cities, so displayFilters can find
								// the list by the selected city.
								categories.append(jo.getInt("id"), cats);
							}
						}

						// check if closer city already estimated
						closerCityId = 0;
						if (json.has("closer_info")) {
							JSONObject closerInfoJsonObject = json.getJSONObject("closer_info");
							if (closerInfoJsonObject.has("city_id")) {
								closerCityId = closerInfoJsonObject.getInt("city_id");
							}
						}

					} catch (Exception e1) {
						cities.clear();
						e1.printStackTrace();
						debug("No cities found");
					}

				}

			}

		});
	}

	/**
	 * Highlights the city whose key equals filter and whites out the rest, then scrolls so that
	 * city sits in the middle.
	 */
	private Runnable scrollToSelectedCityRunnable(final int filter) {
		return new Runnable() {

			public void run() {
				TextView selectedTextView = null;
				// select the city on startup
				for (int i = 0; i < cities.size(); i++) {
					if (cities.keyAt(i) == filter) {
						cities_textviews.valueAt(i).setTextColor(Color.parseColor("#ff128fde"));
						selectedTextView = cities_textviews.valueAt(i);
					} else {
						cities_textviews.valueAt(i).setTextColor(Color.WHITE);
					}
				}

				if (selectedTextView == null) {
					return;
				}

				// center the selected city in the horizontal scroller
				int left = selectedTextView.getLeft();
				debug("left = " + left);
				HorizontalScrollView horizontalScroller = (HorizontalScrollView) findViewById(R.id.events_locations_scroll);
				// Example: left 500, scroller width 400, view width 100 gives scrollTo(500 - 150)
				// = 350, so the view sits at 150..250 of the 400 visible pixels.
				horizontalScroller.scrollTo(left - (horizontalScroller.getWidth() - selectedTextView.getWidth()) / 2, 0);

			}
		};
	}

	/**
	 * Adds one clickable TextView per city to the container, in the order given by City's
	 * ordering, without removing existing children. It returns the id of the first city in that
	 * order, or -1 when there are none.
	 */
	private int displayCities() {
		int citySelected = -1;

		if (cities.size() == 0) {
			return citySelected;
		}

		// *************************************
		// add city buttons
		// *************************************
		LinearLayout ll = (LinearLayout) findViewById(R.id.events_locations_container);

		// make temp ArrayList to iterate (and sort)
		ArrayList<City> citiesArrayList = new ArrayList<City>(cities.size());
		for (int i = 0; i < cities.size(); i++) {
			citiesArrayList.add(new City(cities.keyAt(i), cities.valueAt(i)));
		}
		// This sort only sets the display order; cities itself stays in ascending key order.
		Collections.sort(citiesArrayList);

		// create TextViews
		TextView tv = null;
		for (City c : citiesArrayList) {

			int key = c.getID();
			String name = cities.get(key, "none");

			tv = new TextView(context);
			tv.setText(name);
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setPadding(10, 10, 10, 10);
			tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
			tv.setTextColor(Color.WHITE);
			// Team 1 marks a city filter for FilterClickListener and applyFilters.
			tv.setOnClickListener(new FilterClickListener(1, key));

			cities_textviews.put(key, tv);

			ll.addView(tv);

		}

		// return first city id in sorted list
		return citiesArrayList.get(0).getID();

	}

	/**
	 * Replaces the category row with buttons for cityId's categories, sorted by Category's
	 * ordering, and returns the first id. It returns -1 when the city has no map or an empty one,
	 * after the row has already been emptied.
	 */
	private int displayFilters(int cityId) {

		int categorySelected = -1;

		// clear previous filters
		LinearLayout ll = (LinearLayout) findViewById(R.id.events_types_container);
		ll.removeAllViews();

		// retrieve categories
		SparseArray<String> cats = categories.get(cityId);
		if (cats == null || cats.size() == 0) {
			return categorySelected;
		}

		// make a temp list to sort
		ArrayList<Category> categoriesArrayList = new ArrayList<Category>(cats.size());
		for (int i = 0; i < cats.size(); i++) {
			categoriesArrayList.add(new Category(cats.keyAt(i), cats.valueAt(i)));
		}
		Collections.sort(categoriesArrayList);
		// Cleared here, after the early return, so it only ever holds the keys of the city shown.
		categories_textviews.clear();
		// create filters based on categories
		TextView tv = null;
		for (Category c : categoriesArrayList) {

			int key = c.getID();
			String name = cats.get(key, "none");

			debug("adding category filter: " + name);

			tv = new TextView(context);
			tv.setText(name);
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tv.setPadding(10, 10, 10, 10);
			tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
			tv.setTextColor(Color.WHITE);
			tv.setOnClickListener(new FilterClickListener(2, key));

			// save for future use
			categories_textviews.put(key, tv);

			// add to view
			ll.addView(tv);

		}

		// return category id (first in list)
		return categoriesArrayList.get(0).getID();
	}

	private void fetchAndDisplayEvents() {
		fetchAndDisplayEvents(null);
	}

	/**
	 * With a null argument it queries by city_filter and category_filter; otherwise it runs a text
	 * search that ignores both filters and sends the URI-encoded text.
	 */
	private void fetchAndDisplayEvents(String search) {

		String url;
		if (search == null) {
			url = "http://events.example/widgets/vgg/json.asp?action=events&city=" + city_filter + "&category=" + category_filter + "&lang=" + languageId;
		} else {
			url = "http://events.example/widgets/vgg/json.asp?action=events&lang=" + languageId + "&search=" + Uri.encode(search);
		}
		// start loading...
		displayLoading(getString(R.string.loading_data));

		final AQuery aq = new AQuery(this);

		AQUtility.setDebug(false);
		debug("Events from:\n" + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					runOnUiToast(R.string.network_error, Toast.LENGTH_LONG);
					closeDialog();
					finish();
					// The return keeps the callback from parsing after finish().
					return;
				}

				closeDialog();

				if (json != null) {
					events.clear();
					try {
						JSONParser(json);
					} catch (Exception e) {
						events.clear();
						return;
					}
					// A new adapter is needed because the adapter sizes its per-row arrays when it
					// is built.
					createEventsList();
					// stop loading and display page content
					closeDialog();
				} else {
					// no data received
					runOnUiToast(R.string.error_loading_events, Toast.LENGTH_LONG);
					closeDialog();
					events.clear();
					createEventsList();
				}
			}

			// Uses the same "error" key rule as the filters parser. Each event needs id, image and
			// title; one missing key throws and clears the whole list.
			private void JSONParser(JSONObject json) {

				// debug jsonObject
				try {
					debug(json.toString(2));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// use try/catch block to parse json (so that we know if there
				// was an error)
				try {
					// if error, show it
					String error = json.getString("error");
					error(error);
				} catch (Exception e) {
					// no error message was received
					debug("No Error message found");

					try {

						// get events
						JSONArray ja = json.getJSONArray("events");

						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							Event event = new Event();
							event.setId(jo.getInt("id"));
							event.setImage(jo.getString("image"));
							event.setTitle(jo.getString("title"));
							events.add(event);
						}
					} catch (Exception e1) {
						events.clear();
						e1.printStackTrace();
						debug("No events found");
					}

				}

			}

		});
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();

		/* search action */
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				debug("action received: " + actionId);
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
					hideKeyboard(v);
					fetchAndDisplayEvents(v.getText().toString());
				}
				return true;
			}
		});

	}

	/**
	 * Rebinds the list to a new adapter over events each time; both events callbacks call it after
	 * changing the list.
	 */
	private void createEventsList() {
		ListView lv = (ListView) findViewById(R.id.listview);
		lv.setEmptyView(findViewById(R.id.empty_list));
		lv.setOnItemClickListener(new EventsListViewClickListener());
		adapter = new EventsAdapter(context, events);
		lv.setAdapter(adapter);

	}

	/**
	 * Team 1 rebuilds the category row for the city and returns that city's first category id;
	 * team 2 records the category. Both then highlight the chosen button. A fetch runs only when
	 * update is set and the pair differs from the last fetch, or when demandUpdate is set.
	 * Example: tapping the same category twice sets old_team 2 and old_filter equal, so the second
	 * tap fetches nothing.
	 */
	private int applyFilters(int team, int filter, boolean update, boolean demandUpdate) {

		debug("applying filter: " + team + ", " + filter);
		int topCategoryId = -1;

		// team 1 is a city filter, team 2 a category filter
		if (team == 1) {
			// Only a city selection yields a category id; team 2 calls return -1.
			topCategoryId = displayFilters(filter);
		}
		// highlight the selected filter
		switch (team) {
		case 1:
			city_filter = filter;
			for (int i = 0; i < cities.size(); i++) {
				if (cities.keyAt(i) == filter) {
					cities_textviews.valueAt(i).setTextColor(Color.parseColor("#ff128fde"));
				} else {
					cities_textviews.valueAt(i).setTextColor(Color.WHITE);
				}
			}
			break;

		case 2:
			category_filter = filter;

			// The category map is found through city_filter, so a city must be applied before its
			// category.
			SparseArray<String> cats = categories.get(city_filter);
			if (cats == null) {
				// Returns before the fetch check, so no request is made when the current city has
				// no category map.
				return -1;
			}
			for (int i = 0; i < cats.size(); i++) {
				if (cats.keyAt(i) == filter) {
					categories_textviews.valueAt(i).setTextColor(Color.parseColor("#ff128fde"));
				} else {
					categories_textviews.valueAt(i).setTextColor(Color.WHITE);
				}
			}

			break;

		default:
			break;
		}

		// check if filter changed since last update

		if (update && (old_team != team || old_filter != filter || demandUpdate)) {
			debug("fetching events");
			// update old filter
			old_team = team;
			old_filter = filter;

			// update events list based on new filter
			fetchAndDisplayEvents();
		}

		return topCategoryId;
	}

	/**
	 * Downloads one image on a new thread through BitmapFromUrl. Its callback moves to the UI
	 * thread, writes the bitmap to the file cache under filename, and shows it in the row.
	 */
	private void startPictureThread(String url, final String filename, final int position) {
		Thread t = new Thread(new BitmapFromUrl(url) {
			@Override
			public void callback() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							DataCacher.cacheBitmapToFile(context, filename, getBitmap());
							// the row may show another event by now
							if (filename.equals(adapter.getImageView(position).getTag()))
								adapter.getImageView(position).setImageBitmap(getBitmap());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			}
		});

		t.start();
	}

	/**
	 * Shows one row per event with a cached or downloaded thumbnail. imageViews records the
	 * ImageView last bound at each position, and fetching marks positions whose image was found or
	 * requested. Both arrays are sized when the adapter is built, so the events list must not grow
	 * under an existing adapter.
	 */
	private class EventsAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Event> events = new ArrayList<Event>();
		private ImageView[] imageViews;
		private boolean[] fetching;

		public EventsAdapter(Context context, ArrayList<Event> events) {
			this.context = context;
			this.events = events;
			this.imageViews = new ImageView[events.size()];
			this.fetching = new boolean[events.size()];

			for (int i = 0; i < fetching.length; i++) {
				fetching[i] = false;
			}

		}

		public ImageView getImageView(int position) {
			return imageViews[position];
		}

		@Override
		public int getCount() {
			return events.size();
		}

		@Override
		public Object getItem(int position) {
			return events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return events.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Inflate & create list row
				convertView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.event_list_row, parent, false);
			}

			// set background to alternate between 2 drawables
			convertView.setBackgroundResource((position % 2 == 0) ? R.drawable.row_bar_bg1 : R.drawable.row_bar_bg2);

			// Get the current event's data in ArrayList
			Event event = events.get(position);

			ImageView fiv = (ImageView) convertView.findViewById(R.id.listrow_image);

			// The same name serves as the cache file key and as the view's tag; startPictureThread
			// checks the tag before it sets the image.
			String filename = "event_" + event.getId() + ".jpg";
			fiv.setTag(filename);
			imageViews[position] = fiv;
			if (DataCacher.pictureFileExists(context, filename)) {
				debug("file: " + filename + " found!");
				try {
					FileInputStream fis = new FileInputStream(context.getFileStreamPath(filename));
					Bitmap img = BitmapFactory.decodeFileDescriptor(fis.getFD());
					fis.close();
					fiv.setImageBitmap(img);
				} catch (Exception e) {
					debug("error loading image file");
					e.printStackTrace();
					fiv.setImageResource(R.drawable.loading_100x100);
				}
				// A cache hit also marks the position, so a later pass never starts a download for
				// it.
				fetching[position] = true;
			} else {
				debug("file: " + filename + " not found!");
				fiv.setImageResource(R.drawable.loading_100x100);
				// An empty image URL shows the no-image drawable and starts no download.
				if (!event.getImage().equals("")) {
					// check if we already fetching
					if (!fetching[position]) {
						startPictureThread(event.getImage(), filename, position);
						fetching[position] = true;
					}
				} else {
					fiv.setImageResource(R.drawable.noimage);
				}
			}

			// Set Event Name (Title) in TextView
			TextView tv = (TextView) convertView.findViewById(R.id.listrow_text_name);
			tv.setText(event.getTitle());

			// return row view
			return convertView;
		}

	}

	/**
	 * Opens EventInfoActivity for the tapped row and passes the event id as an extra.
	 */
	private class EventsListViewClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Get the selected event
			Event selected = (Event) parent.getItemAtPosition(position);

			// open a new details activity
			Intent intent = new Intent(context, EventInfoActivity.class);
			intent.putExtra("com.lorlerex.gogreece.event_id", selected.getId());
			startActivity(intent);
		}
	}

	/**
	 * Each filter button gets its own listener that holds its team (1 for city, 2 for category)
	 * and its id.
	 */
	private class FilterClickListener implements View.OnClickListener {

		private int team;
		private int filter;

		public FilterClickListener(int team, int filter) {
			this.team = team;
			this.filter = filter;
		}

		/**
		 * Applies the filter for its team; a city click also selects that
		 * city's first category and forces a refresh.
		 */
		public void onClick(View v) {
			debug("clicked: " + team + ", " + filter);
			if (team == 1) {
				// -1 when the city has no categories: its list stays empty
				int topCategoryId = applyFilters(1, filter, false, false);
				debug("topCategoryId = " + topCategoryId);
				applyFilters(2, topCategoryId, true, true);
			} else {
				// A category tap fetches only if it differs from the last request, since
				// demandUpdate is false.
				applyFilters(team, filter, true, false);
			}

		}
	}
}
