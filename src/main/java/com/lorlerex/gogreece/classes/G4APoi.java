/*
 * Holds the summary of a point of interest read from JSON: the id from poi_id, the title, the
 * thumbnail URL from thumb_url, and an optional review block.
 */
package com.lorlerex.gogreece.classes;

import com.google.gson.JsonObject;
import com.melrotia.common.JsonHelper;

import java.io.Serializable;

public class G4APoi implements Serializable {

	private static final long serialVersionUID = 1291642231919204737L;

	private String id;
	private String title;
	private String thumb;
	private float rating;
	private String reviewCount;

	public G4APoi(JsonObject jo) {
		parseJson(jo);
	}

	public void parseJson(JsonObject jo) {
		id = JsonHelper.getPrimitiveJsonStringValue(jo, "poi_id");
		title = JsonHelper.getPrimitiveJsonStringValue(jo, "title");
		thumb = JsonHelper.getPrimitiveJsonStringValue(jo, "thumb_url");

		// Without a user_review object, rating stays 0 and reviewCount stays null; the review
		// count is kept as text, not as a number.
		JsonObject userReview = JsonHelper.getJsonObject(jo, "user_review");
		if (userReview != null) {
			rating = JsonHelper.getPrimitiveJsonFloatValue(userReview, "rating");
			reviewCount = JsonHelper.getPrimitiveJsonStringValue(userReview, "review_count");
		}
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getThumb() {
		return thumb;
	}

	public float getRating() {
		return rating;
	}

	public String getReviewCount() {
		return reviewCount;
	}
}
