/*
 * Shows hotel search results from a remote JSON service as a list with sections. A query can come
 * from the intent extras (free text or a city name), from the search box's editor action, from the
 * near-me image (the current GPS position) or from a tapped city row. Each of these builds a
 * request URL and calls fetchHotels. Its callback runs JSONParser to refill the shared hotels and
 * hotelCities lists, then createHotelsList builds a fresh HotelsAdapter. Tapping a hotel opens
 * HotelInfoActivity with its id, and tapping a city narrows the search to that city.
 */
package com.lorlerex.gogreece;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.classes.Hotel;
import com.lorlerex.gogreece.classes.HotelCity;
import com.lorlerex.gogreece.classes.MyLocation;
import com.lorlerex.gogreece.utils.ImageLoader;
import com.melrotia.common.Cacher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotelsActivity extends CustomActivity {

	/**
	 * Filled by JSONParser and read only when a HotelsAdapter is built, so later changes appear
	 * only after createHotelsList runs again.
	 */
	private ArrayList<Hotel> hotels = new ArrayList<Hotel>();
	private ArrayList<HotelCity> hotelCities = new ArrayList<HotelCity>();
	private EditText search = null;

	private ListView listView = null;
	private String search_text = "";
	/**
	 * Created with the activity and handed to each adapter's ImageLoader.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		extras = getIntent().getExtras();

		init();
		setContentView(R.layout.hotels);

		search = (EditText) findViewById(R.id.hotels_text_search);
		listView = (ListView) findViewById(R.id.hotels_listview);
		listView.setOnItemClickListener(new HotelsListViewClickListener());

		hideKeyboard(search);

		// A search-text extra takes priority over a city name. When neither is present, no request
		// is made and the empty state stays on screen.
		if (extras != null) {
			search_text = extras.getString("com.lorlerex.gogreece.search");
			if (search_text != null) {

				search.setText(search_text);
				String urlToFetch = "http://service.example/widgets/vgg/json.asp?action=hotels&lang=" + languageId + "&search=" + Uri.encode(search_text);
				fetchHotels(urlToFetch);
			} else {
				String cityName = extras.getString("com.lorlerex.gogreece.cityName");
				if (cityName != null) {
					String urlToFetch = "http://service.example/widgets/vgg/json.asp?action=hotels&lang=" + languageId + "&city_name=" + Uri.encode(cityName);
					fetchHotels(urlToFetch);
					search.setText(cityName);
				}
			}
		}
		// Runs before any response arrives, so the screen first shows the no-hotels view until the
		// fetch callback calls it again.
		createHotelsList();
		setupListeners();
	}

	/**
	 * Shows a loading dialog and sends the request asynchronously through AQuery. The package
	 * version is added as a v query parameter after the URL has been put in params.
	 */
	private void fetchHotels(String url) {

		Map<String, String> params = new HashMap<String, String>();
		params.put("hotel url ", url);
		url += "&v=" + getPackageVersion();

		displayLoading(getString(R.string.loading_data));
		AQuery aq = new AQuery(this);
		AQUtility.setDebug(false);

		debug("fetcing : " + url);

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// On a network error the activity finishes instead of showing an empty list.
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					closeDialog();
					finish();
				}
				if (json != null) {
					// Hotels are cleared before parsing so that an error response leaves no stale
					// results behind.
					hotels.clear();
					try {
						JSONParser(json);
					} catch (Exception e) {
						hotels.clear();
						Toast.makeText(context, R.string.error_loading_hotels, Toast.LENGTH_SHORT).show();
						return;
					}
					createHotelsList();
					closeDialog();
				} else {
					Toast.makeText(context, R.string.error_loading_hotels, Toast.LENGTH_SHORT).show();
					hotels.clear();
					closeDialog();
				}
			}
		});
	}

	/**
	 * If the response has an error key, its value goes to error() and nothing is parsed. Parsing
	 * only happens when getString("error") throws because the key is absent: both lists are then
	 * cleared and refilled from the hotels array and the optional cities array. If any hotel lacks
	 * id, category, name, address_1 or address_2, the catch below empties both lists, so a partial
	 * result is not shown.
	 */
	private void JSONParser(JSONObject json) {

		try {
			// Logs the response pretty-printed with an indent of 2; a failure here is only logged
			// and does not stop parsing.
			debug(json.toString(2));
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String error = json.getString("error");
			error(error);
		} catch (Exception e) {
			debug("No Error message found");
			hotels.clear();
			hotelCities.clear();
			try {
				JSONArray ja = json.getJSONArray("hotels");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					Hotel hotel = new Hotel();
					hotel.setId(jo.getInt("id"));
					hotel.setCategory(jo.getInt("category"));
					hotel.setName(jo.getString("name"));
					hotel.setAddress1(jo.getString("address_1"));
					hotel.setAddress2(jo.getString("address_2"));
					// These keys are optional, and when one is absent its setter is not called.
					if (jo.has("thumb_url"))
						hotel.setThumbUrl(jo.getString("thumb_url"));
					if (jo.has("type"))
						hotel.setType(jo.getString("type"));
					hotels.add(hotel);
				}
				// Cities are optional; each object is handed to HotelCity.parseJson.
				if (json.has("cities")) {
					ja = json.getJSONArray("cities");
					for (int i = 0; i < ja.length(); i++) {
						HotelCity hotelCity = new HotelCity();
						JSONObject jo = ja.getJSONObject(i);
						hotelCity.parseJson(jo);
						hotelCities.add(hotelCity);
					}

				}
			} catch (Exception e1) {
				hotels.clear();
				hotelCities.clear();
				debug("No hotels found\n");
				e1.printStackTrace();
			}
		}

	}

	/**
	 * Visibility depends only on the hotel count, so a response with cities but no hotels still
	 * shows the no-hotels text. Every call builds a new adapter, which also creates a new
	 * ImageLoader and prunes old thumbnail files.
	 */
	private void createHotelsList() {
		View v = findViewById(R.id.hotels_text_nohotels);
		if (hotels.size() != 0) {
			listView.setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
			HotelsAdapter adapter = new HotelsAdapter(context);
			listView.setAdapter(adapter);
		} else {
			listView.setVisibility(View.INVISIBLE);
			v.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();

		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				debug("action received: " + actionId);

				// IME_ACTION_UNSPECIFIED has the same value (0) as IME_NULL, so this branch also
				// catches Enter from a hardware keyboard.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {

					String urlToFetch = "http://service.example/widgets/vgg/json.asp?action=hotels&lang=" + languageId + "&search=" + Uri.encode(v.getText().toString());
					fetchHotels(urlToFetch);
					hideKeyboard(v);
				}

				// Returning true consumes every editor action, even those that start no search.
				return true;
			}
		});

		View v = findViewById(R.id.hotels_image_nearme);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					displayLoading(getString(R.string.getting_gps_coordinates));
					MyLocation myLocation = new MyLocation();
					// gotLocation closes the loading dialog and runs the fetch once a fix arrives.
					myLocation.getLocation(context, new MyLocation.LocationResult() {

						@Override
						public void gotLocation(Location location) {
							closeDialog();
							double cur_lng = location.getLongitude();
							double cur_lat = location.getLatitude();
							// The location parameter is latitude and longitude joined by an
							// underscore; for example, 37.98 and 23.72 give location=37.98_23.72.
							String urlToFetch = "http://service.example/widgets/vgg/json.asp?action=hotels&lang=" + languageId + "&location="
									+ cur_lat + "_" + cur_lng;
							fetchHotels(urlToFetch);
						}
					});

				} catch (Exception e) {
					// Only catches exceptions thrown while starting the location request, not
					// failures reported later.
					closeDialog();
					Toast.makeText(context, R.string.gps_failed, Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Flattens cities and hotels into one rows list of mixed types: a String header followed by
	 * its HotelCity items, then a header followed by its Hotel items, and each section appears
	 * only when it is not empty. For example, 2 cities and 3 hotels give 7 rows: header, 2 cities,
	 * header, 3 hotels. Each built row is tagged with its item so that recycled views can be
	 * checked and clicks resolved.
	 */
	private class HotelsAdapter extends BaseAdapter {

		private ArrayList<Object> rows = new ArrayList<Object>();
		private Context context;
		ImageLoader imageLoader;

		public HotelsAdapter(Context context) {
			this.context = context;
			rows.clear();

			if (hotelCities.size() > 0) {
				rows.add(getString(R.string.cities));
				for (HotelCity hotelCity : hotelCities) {

					rows.add(hotelCity);

				}
			}

			if (hotels.size() > 0) {
				rows.add(getString(R.string.hotels));
				for (Hotel hotel : hotels) {

					rows.add(hotel);

				}
			}

			imageLoader = new ImageLoader(context, R.drawable.noimage, "hotel_thumb_", handler);
			imageLoader.setMemoryCacheLimit(.2f);

			// Uses the same prefix given to the ImageLoader, so the cache pruning targets these
			// thumbnail files.
			String[] prefixes = { "hotel_thumb_" };
			/**
			 * clean cache from thumbnails stored more than 3 days ago (259200000 millisecs)
			 */
			Cacher.deleteOldFiles(context, 259200000L, null, prefixes);

		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {

			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids change whenever the rows are rebuilt.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Object object = rows.get(position);
			debug("it is : " + object.getClass());

			// Dispatches on the exact runtime class (getClass ==); any other type yields null.
			return (object.getClass() == Hotel.class ? getHotelView(position, convertView, parent) : object.getClass() == HotelCity.class ? getCityView(
					position, convertView, parent) : (object.getClass() == String.class ? getHeaderView(position, convertView, parent) : null));

		}

		private View getHeaderView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			if (convertView == null) {

				vi = LayoutInflater.from(context).inflate(R.layout.hotel_list_header_row, null);

			} else { // check for id/type

				// BaseAdapter reports a single view type, so ListView may pass in a recycled row
				// of another kind. The tag's class shows whether it can be reused.
				Object tag = convertView.getTag();
				if (tag != null && tag.getClass() == String.class) {
					// reuse the recycled row
				} else {
					vi = LayoutInflater.from(context).inflate(R.layout.hotel_list_header_row, null);
				}
			}

			String header = (String) rows.get(position);
			vi.setTag(header);

			TextView headerTextView = (TextView) vi.findViewById(R.id.hotel_row_header);
			headerTextView.setText(header);

			return vi;
		}

		private View getCityView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			if (convertView == null) {

				vi = LayoutInflater.from(context).inflate(R.layout.hotel_list_city_row, null);

			} else { // check for id/type

				Object tag = convertView.getTag();
				if (tag != null && tag.getClass() == HotelCity.class) {
					// reuse the recycled row
				} else {
					vi = LayoutInflater.from(context).inflate(R.layout.hotel_list_city_row, null);
				}
			}

			// Stripes alternate by position, and headers count toward it; for example, the first
			// city row at position 1 gets row_bar_bg2.
			vi.setBackgroundResource(position % 2 == 0 ? R.drawable.row_bar_bg1 : R.drawable.row_bar_bg2);

			HotelCity hotelCity = (HotelCity) rows.get(position);

			vi.setTag(hotelCity);

			TextView tv = (TextView) vi.findViewById(R.id.listrow_text_name);
			tv.setText(hotelCity.getName());
			tv = (TextView) vi.findViewById(R.id.listrow_text_subname);
			int hotels_no = hotelCity.getHotelsNumber();
			// The singular label is used only for exactly 1; a count of 0 takes the plural.
			if (hotels_no == 1)
				tv.setText(hotels_no + " " + getString(R.string.hotel_one));
			else
				tv.setText(hotels_no + " " + getString(R.string.hotels_many));

			return vi;
		}

		private View getHotelView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			if (convertView == null) {

				vi = LayoutInflater.from(context).inflate(R.layout.hotel_list_row, null);
				debug("inflate new hotel  ");

			} else { // check for id/type

				Object tag = convertView.getTag();
				if (tag != null && tag.getClass() == Hotel.class) {
					// reuse the recycled row
				} else {
					vi = LayoutInflater.from(context).inflate(R.layout.hotel_list_row, null);
					debug("inflate new hotel : ");
				}
			}

			vi.setBackgroundResource(position % 2 == 0 ? R.drawable.row_bar_bg1 : R.drawable.row_bar_bg2);

			Hotel hotel = (Hotel) rows.get(position);

			vi.setTag(hotel);

			TextView tv = (TextView) vi.findViewById(R.id.listrow_text_name);
			tv.setText(hotel.getName());

			tv = (TextView) vi.findViewById(R.id.listrow_text_location);
			tv.setText(hotel.getAddress());

			tv = (TextView) vi.findViewById(R.id.listrow_text_subname);
			String type = hotel.getType();
			if (type != null) {
				tv.setText(type);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

			ImageView iv = (ImageView) vi.findViewById(R.id.listrow_image_stars);
			int hotelCategory = hotel.getCategory();
			// Categories 1 to 5 map by name to a drawable; for example, 4 gives hotels_stars_4.
			// Any other value hides the stars.
			if (hotelCategory >= 1 && hotelCategory <= 5) {
				String drawableName = "hotels_stars_" + hotel.getCategory();
				int id = getResources().getIdentifier(drawableName, "drawable", "com.lorlerex.gogreece");
				iv.setImageResource(id);
				iv.setVisibility(View.VISIBLE);
			} else
				iv.setVisibility(View.GONE);

			// insert hotel thumb
			final ImageView fiv = (ImageView) vi.findViewById(R.id.listrow_image);
			String thumbUrl = hotel.getThumbUrl();

			if (thumbUrl == null)
				fiv.setImageResource(R.drawable.noimage);
			else {
				fiv.setImageResource(R.drawable.loading_100x100);
				// getWidth is 0 until the view has been laid out, as with a freshly inflated row,
				// so the width is passed only for rows that have already been measured.
				int width = fiv.getWidth();
				if (width != 0)
					imageLoader.setWidth(width);
				// The hotel id, as a string, serves as the image's cache key.
				imageLoader.displayImage(thumbUrl, fiv, String.valueOf(hotel.getId()));
				debug("load : " + thumbUrl + " - to position : " + position);
			}

			return vi;
		}
	}

	/**
	 * Relies on the tag that getView set. Header rows, tagged with a String, match neither branch
	 * and do nothing.
	 */
	private class HotelsListViewClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

			// check for city / hotel
			Object tag = view.getTag();

			if (tag.getClass() == Hotel.class) {
				Hotel hotel = (Hotel) tag;
				Intent intent = new Intent(context, HotelInfoActivity.class);
				intent.putExtra("com.lorlerex.gogreece.hotel_id", hotel.getId());
				startActivity(intent);
			} else if (tag.getClass() == HotelCity.class) {
				HotelCity hotelCity = (HotelCity) tag;
				// Tapping a city refetches by city_id, which replaces the current list.
				String urlToFetch = "http://service.example/widgets/vgg/json.asp?action=hotels&lang=" + languageId + "&city_id=" + hotelCity.getId();
				fetchHotels(urlToFetch);
			}
		}

	}

}
