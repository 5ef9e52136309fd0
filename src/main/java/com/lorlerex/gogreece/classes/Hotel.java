/*
 * Holds one hotel read from a JSON object. parseJSON reads the required keys with throwing getters
 * and the optional ones behind has() checks. Most strings go through setters that store an empty
 * string as null, and getAddress joins the two address lines. Optional values a response lacks
 * (rating, booking URL, photos, price) stay null, so callers must expect null for them.
 */
package com.lorlerex.gogreece.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hotel class
 */

public class Hotel {

	private int id;
	private String name;
	private int category;
	private String type;
	private double longitude;
	private double latitude;
	private String address1;
	private String address2;
	private String rating;
	private String bookingUrl;
	private String thumbUrl;
	private String description;
	private ArrayList<String> photosUrls;
	private String priceFrom;

	public Hotel() {
		id = 0;
	}
	
	/**
	 * If any required key is missing, its getter throws JSONException, and the fields set before
	 * it stay filled. review_score wins over rating when both exist; with neither, rating keeps
	 * its previous value.
	 */
	public void parseJSON(JSONObject jo) throws JSONException {
		setId(jo.getInt("id"));
		setName(jo.getString("name"));
		setCategory(jo.getInt("category"));
		setLongitude(jo.getDouble("longitude"));
		setLatitude(jo.getDouble("latitude"));
		setDescription(jo.getString("description"));
		if (jo.has("review_score"))
			setRating(jo.getString("review_score"));
		else if (jo.has("rating"))
			setRating(jo.getString("rating"));
		if (jo.has("booking_url"))
			setBookingUrl(jo.getString("booking_url"));
		setThumbUrl(jo.getString("thumb_url"));
		setAddress1(jo.getString("address_1"));
		setAddress2(jo.getString("address_2"));
		if (jo.has("photos")) {
			JSONArray photosJsonArray = jo.getJSONArray("photos");
			setPhotosUrls(photosJsonArray);
		}
		
		// optString with a null fallback gives null when minrate is absent, so getPriceFrom
		// returns null rather than an empty string.
		priceFrom = jo.optString("minrate", null);
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getCategory() {
		return category;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}
	
	/**
	 * address2 comes first, on its own line. With address2 "A" and address1 "B" the result is
	 * "A\nB". With only address2 set it ends in a newline, and with neither it is the empty
	 * string.
	 */
	public String getAddress() {
		String str = "";
		if (address2 != null)
			str += address2 + "\n";
		if (address1 != null)
			str += address1;
		return str;
	}

	/**
	 * A null array, or any element that getString rejects, leaves photosUrls null rather than a
	 * partial list, so callers see either every URL or none.
	 */
	public void setPhotosUrls(JSONArray jsonArray) {
		if (jsonArray != null) {
			try {
				int len = jsonArray.length();
				photosUrls = new ArrayList<String>(len);
				for (int i = 0; i < len; i++)
					photosUrls.add(jsonArray.getString(i));
			} catch (JSONException e) {
				photosUrls = null;
				e.printStackTrace();
			}
		} else
			photosUrls = null;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public ArrayList<String> getPhotosUrls() {
		return photosUrls;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	/**
	 * Like the other string setters here, an empty string is stored as null, and a null argument
	 * throws NullPointerException from equals.
	 */
	public void setName(String name) {
		if (!name.equals(""))
			this.name = name;
		else
			this.name = null;
	}

	public void setAddress1(String address1) {
		if (!address1.equals(""))
			this.address1 = address1;
		else
			this.address1 = null;
	}

	public void setAddress2(String address2) {
		if (!address2.equals(""))
			this.address2 = address2;
		else 
			this.address2 = null;
	}

	public void setType(String type) {
		if (!type.equals(""))
			this.type = type;
		else
			this.type = null;
	}

	public void setThumbUrl(String thumbUrl) {
		if (!thumbUrl.equals(""))
			this.thumbUrl = thumbUrl;
		else
			this.thumbUrl = null;				
	}

	public void setDescription(String description) {
		this.description = description;
		if (description.equals(""))
			this.description = null;
	}

	public String getDescription() {
		return description;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
		if (this.rating.equals(""))
			this.rating = null;
	}

	public String getBookingUrl() {
		return bookingUrl;
	}

	public void setBookingUrl(String bookingUrl) {
		this.bookingUrl = bookingUrl;
		if (this.bookingUrl.equals(""))
			this.bookingUrl = null;
		else if (this.bookingUrl.startsWith("http") == false)
			this.bookingUrl = "http://" + this.bookingUrl;
	}

	public String getPriceFrom() {
		return priceFrom;
	}
	
}
