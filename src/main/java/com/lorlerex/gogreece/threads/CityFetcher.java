package com.lorlerex.gogreece.threads;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.R;
import com.lorlerex.gogreece.classes.City;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CityFetcher class
 * fetches cities from the server
 */

public abstract class CityFetcher implements Runnable {

	/**
	 * These static flags and the list are shared by every instance. Each callback branch sets
	 * fetched to true last, which ends the polling loop in run; the volatile flag also hands the
	 * list filled on the main thread over to the polling thread.
	 */
	public static volatile boolean fetched = false;
	public static volatile boolean fetching = false;
	public static volatile boolean error = false;

	public static ArrayList<City> cities = new ArrayList<City>();

	private AQuery aq;
	private Context context;
	
	public CityFetcher(Context context) {
		this.context = context;
	}
	
	/**
	 * This blocks its thread until the response arrives. If run executes on the thread that
	 * delivers the ajax callback, fetched never becomes true and the loop never ends.
	 */
	@Override
	public void run() {
		debug("starting worker thread for cities collection");

		fetchCities();
		
		// Poll until the ajax callback has marked the fetch as finished
		while (fetched == false)
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

		callback();
	}

	private void fetchCities() {
		debug("fetched = false");
		// Reset before the request, so run waits for this response rather than a previous one.
		fetched = false;
		debug("fetching cities");
		fetching = true;

		aq = new AQuery(context);
		AQUtility.setDebug(false);
		String url = "http://api.example/widgets/vgg/json.asp?action=cities";

		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (status.getCode() == AjaxStatus.NETWORK_ERROR) {
					Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
					cities.clear();
					error = true;
					fetching = false;
					fetched = true;
				}
				else if (json != null) {
					// Cleared first, so the list holds only this response's cities.
					cities.clear();
					try {
						JSONParser(json);
					} catch (Exception e) {
						error = true;
						cities.clear();
						fetching = false;
						fetched = true;
						return;
					}
					error = false;
					fetching = false;
					fetched = true;
				} else {
					Toast.makeText(context, R.string.error_loading_cities, Toast.LENGTH_SHORT).show();
					error = true;
					cities.clear();
					fetching = false;
					fetched = true;
				}
			}
		});
	}

	/**
	 * If the response has an "error" key, it is logged and no cities are added. Otherwise, a
	 * failure on any entry clears the whole list, so it is never left half-filled.
	 */
	private void JSONParser(JSONObject json) {
		try {
			debug(json.toString(2));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			String error = json.getString("error");
			error(error);
		} catch (Exception e) {
			debug("No Error message found");
			try {
				JSONArray ja = json.getJSONArray("cities");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					cities.add(new City(jo.getInt("id"),
								jo.getString("name_el"),
								jo.getString("name_en"),
								jo.getDouble("longitude"),
								jo.getDouble("latitude")));
				}
			} catch (Exception e1) {
				cities.clear();
				debug("No cities found");
			}
		}
	}

	/// Callbacks
	
	// Abstract callback to be implemented by subclasses
	public abstract void callback();
	
	// Defaults to suppress the log, can be overridden
	protected void debug(String msg) {
	}

	protected void error(String msg) {
		Log.e("com.lorlerex.gogreece.CityFetcher", msg);
	}
}
