package com.lorlerex.gogreece.classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coupon class: a deal this device claimed.
 */

public class Coupon {
	private String title;
	private String text;
	private String imageUrl;
	private String code;
	private String validUntil;

	/**
	 * title, text and valid_until are required; thumburl and code stay null when absent.
	 */
	public void parseJson(JSONObject jo) throws JSONException {
		title = jo.getString("title");
		text = jo.getString("text");
		imageUrl = jo.optString("thumburl", null);
		code = jo.optString("code", null);
		validUntil = jo.getString("valid_until");
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getCode() {
		return code;
	}

	public String getValidUntil() {
		return validUntil;
	}
}
