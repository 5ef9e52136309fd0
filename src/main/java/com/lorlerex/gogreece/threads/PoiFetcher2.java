/*
 * Loads points of interest inside a bounding box from a JSON web service and reports the outcome
 * through subclass hooks. run turns microdegree bounds into a request URL and starts an AQuery
 * ajax call. The response handler parses into a list shared by every instance and then calls
 * either callback or onError with one of four codes. The list, the showExodus flag and the error
 * text are static, so each response replaces what any earlier fetcher left there.
 */
package com.lorlerex.gogreece.threads;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.lorlerex.gogreece.PoisMapActivity3;
import com.lorlerex.gogreece.classes.POI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Base fetcher class
 */
public abstract class PoiFetcher2 implements Runnable {

	/**
	 * These are the codes passed to onError: no network, a null JSON body, a parsed response with
	 * no points, and any parsing failure, including a server error message.
	 */
	static final public int ERROR_NO_NETWORK = 1;
	static final public int ERROR_NO_JSON = 2;
	static final public int ERROR_NO_POIS = 3;
	static final public int ERROR_IN_PARSING = 4;

	
	private static ArrayList<POI> pois = new ArrayList<POI>();
	private static boolean showExodus = false;
	private static String error_message = null;
	
	private int lat_from;
	private int lat_to;
	private int lng_from;
	private int lng_to;
	private int filter;
	private int limit;
	
	private PoisMapActivity3 poisMapActivity3;
	private AQuery aq;

	public PoiFetcher2(PoisMapActivity3 poisMapActivity3, int lat_from, int lat_to, int lng_from, int lng_to, int filter, int limit) {
            this.poisMapActivity3 = poisMapActivity3;
            this.lat_from = lat_from;
            this.lat_to = lat_to;
            this.lng_from = lng_from;
            this.lng_to = lng_to;
            this.filter = filter;
            this.limit = limit;
	}

	@Override
	public void run() {
		debug("starting worker thread for pois collection");
		
		aq = new AQuery(poisMapActivity3);
		AQUtility.setDebug(false);
		
		// Bounds arrive as microdegrees and are sent as degrees joined by an underscore, so
		// lat_from 37500000 and lng_from 23250000 give "37.5_23.25".
		String c_from = "" + ((double) lat_from / 1E6) + "_"
							+ ((double) lng_from / 1E6);
		String c_to = "" + ((double) lat_to / 1E6) + "_"
							+ ((double) lng_to / 1E6);

		String url = "http://api.example/widgets/vgg/json.asp?action=pois"
						+ "&from=" + c_from
						+ "&to=" + c_to
						+ "&filter_id=" + filter
						+ "&limit=" + limit
						+ "&v=" + poisMapActivity3.getPackageVersion();

		debug("Fetching :" + url);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// On a network error the list is not cleared, so getPois still returns the points
				// of the last successful response.
				if (status.getCode() == AjaxStatus.NETWORK_ERROR)
					onError(ERROR_NO_NETWORK, null);
				else if (json != null) {
					// The list is cleared before parsing, so entries parsed before a failure stay
					// in it when onError runs.
					pois.clear();
					try {
						JSONParser(json);
					} catch (Exception e) {
						e.printStackTrace();
						debug("Error parsing nodes");
						// error_message holds the server's error text when one was sent, and null
						// for other parsing failures because JSONParser resets it first.
						onError(ERROR_IN_PARSING, error_message);
						return;
					}
					if (pois.size() == 0) {
						debug("got no pois, running onError");
						onError(ERROR_NO_POIS, null);
					} else {
						debug("running callback");
						PoiFetcher2.this.callback();
					}
				} else {
					debug("no json found");
					onError(ERROR_NO_JSON, null);
				}
			}
		});
	}

	public ArrayList<POI> getPois() {
		return pois;
	}
	
	public static boolean showExodus() {
		return showExodus;
	}
	
	public String getErrorMessage() {
		return error_message;
	}

	/**
	 * A server "error" key is turned into a thrown Exception so the caller routes it to
	 * ERROR_IN_PARSING. Missing showexodus or pois keys throw JSONException and take the same
	 * route.
	 */
	private void JSONParser(JSONObject json) throws Exception {
		try {
			debug(json.toString(2));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Clear any error left over from a previous response
		error_message = null;
		try {
			error_message = json.getString("error");
		} catch (Exception e) {
			debug("no error found");
		}
		
		if (error_message != null)
			throw new Exception();
		
		// Any nonzero value turns the flag on.
		int showExodusInt = json.getInt("showexodus");
		if (showExodusInt == 0)
			showExodus = false;
		else
			showExodus = true;
		
		JSONArray ja = json.getJSONArray("pois");
		
		debug("got " + ja.length() + " pois");

		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			debug(jo.toString());
			
			// Only id, filter_id and the two coordinates are read. Other POI fields keep their
			// defaults, so isHotel returns false for these points.
			POI poi = new POI();
			poi.setId(jo.getInt("id"));
			poi.setFilterId(jo.getInt("filter_id"));
			poi.setLatitude(jo.getDouble("latitude"));
			poi.setLongitude(jo.getDouble("longitude"));
			pois.add(poi);
		}

		debug("finished parsing points");
	}

	// Abstract method that need to be implemented on a subclass
	public abstract void onError(int code, String error_message);
	public abstract void callback();

	protected void debug(String msg) {
	}

	protected void error(String msg) {
		Log.e("com.lorlerex.gogreece.PoiFetcher2", msg);
	}
}
