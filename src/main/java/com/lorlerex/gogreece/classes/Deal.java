package com.lorlerex.gogreece.classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deal class
 */

public class Deal {
	private int id;
	private String title;
	private String text;
	private String imageUrl;
	private String location;
	private double latitude;
	private double longitude;
	private String codeword;
	private int sendSMS;

	/**
	 * Reads a whole deal (deal_id, title, text, thumburl, location, lat, lng, codeword, send_sms).
	 * All keys are required. A missing key throws JSONException, and fields assigned before it
	 * stay set.
	 */
	public void parseJson(JSONObject jo) throws JSONException {
		id = jo.getInt("deal_id");
		title = jo.getString("title");
		text = jo.getString("text");
		imageUrl = jo.getString("thumburl");
		location = jo.getString("location");
		latitude = jo.getDouble("lat");
		longitude = jo.getDouble("lng");
		codeword = jo.getString("codeword");
		sendSMS = jo.getInt("send_sms");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCodeword() {
		return codeword;
	}

	/**
	 * 0 means the coupon is claimed on the web; otherwise the number the codeword is sent to by
	 * SMS.
	 */
	public int getSendSMS() {
		return sendSMS;
	}
}
