/*
 * Parses a point of interest's ratings from JSON: an optional overall block supplies the title and
 * value, and each element of the users array becomes a G4AUserRating. Calling parseJson again
 * reuses the existing list by clearing it first.
 */
package com.lorlerex.gogreece.classes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrotia.common.JsonHelper;
import com.melrotia.common.JsonParsable;

import java.io.Serializable;
import java.util.ArrayList;

public class G4APoiRating implements Serializable, JsonParsable {

	private static final long serialVersionUID = 1291642231919204737L;

	private String title;
	private float value;
	private int rating;
	private ArrayList<G4AUserRating> userRatings;

	public G4APoiRating(JsonObject jo) {
		parseJson(jo);
	}

	@Override
	public void parseJson(JsonObject jo) {

		// Without an overall object, title stays null and value stays 0.
		JsonObject overAll = JsonHelper.getJsonObject(jo, "overall");
		if (overAll != null) {
			title = JsonHelper.getPrimitiveJsonStringValue(overAll, "title");
			value = JsonHelper.getPrimitiveJsonFloatValue(overAll, "value");
		}

		JsonArray usersJsonArray = JsonHelper.getJsonArray(jo, "users");
		// A missing or empty users array returns early, so userRatings is null on a new object and
		// keeps its old contents on a repeat parse.
		if (usersJsonArray == null || usersJsonArray.size() <= 0) {
			return;
		}

		if (userRatings == null) {
			userRatings = new ArrayList<G4AUserRating>();
		} else {
			userRatings.clear();
		}

		// Each element must be a JSON object. Unlike the detail groups, every element is added,
		// with no null check on its fields.
		for (JsonElement je : usersJsonArray) {
			G4AUserRating userRating = new G4AUserRating(je.getAsJsonObject());
			userRatings.add(userRating);
		}
	}

	/**
	 * One reviewer's entry: title, reviewer, creation date, description and nine per-aspect
	 * ratings. All are stored as the raw strings from keys prefixed user_.
	 */
	public static class G4AUserRating implements Serializable {

		private String title;
		private String reviewer;
		private String dateCreated;
		private String description;

		// ratings as text, not int
		private String userParking;
		private String userAccess;
		private String userMovement;
		private String userReception;
		private String userRooms;
		private String userLift;
		private String userWc;
		private String userSignage;
		private String userGuidedogs;

		public G4AUserRating(JsonObject jo) {
			parseJson(jo);
		}

		public void parseJson(JsonObject jo) {

			title = JsonHelper.getPrimitiveJsonStringValue(jo, "title");
			reviewer = JsonHelper.getPrimitiveJsonStringValue(jo, "reviewer");
			dateCreated = JsonHelper.getPrimitiveJsonStringValue(jo, "date_created");
			description = JsonHelper.getPrimitiveJsonStringValue(jo, "description");

			userParking = JsonHelper.getPrimitiveJsonStringValue(jo, "user_parking");
			userAccess = JsonHelper.getPrimitiveJsonStringValue(jo, "user_access");
			userMovement = JsonHelper.getPrimitiveJsonStringValue(jo, "user_movement");
			userReception = JsonHelper.getPrimitiveJsonStringValue(jo, "user_reception");
			userRooms = JsonHelper.getPrimitiveJsonStringValue(jo, "user_rooms");
			userLift = JsonHelper.getPrimitiveJsonStringValue(jo, "user_lift");
			userWc = JsonHelper.getPrimitiveJsonStringValue(jo, "user_wc");
			userSignage = JsonHelper.getPrimitiveJsonStringValue(jo, "user_signage");
			userGuidedogs = JsonHelper.getPrimitiveJsonStringValue(jo, "user_guidedogs");
		}
	} 
}
