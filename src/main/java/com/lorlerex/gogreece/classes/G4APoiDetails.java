/*
 * Parses the full details of a point of interest from one JSON object: plain text fields, three
 * keyed groups of title/value entries turned into sorted lists, and an optional rating. parseJson
 * drives it all. The shared helper parseG4AJsonObjectsAsArray sorts each group by key and builds
 * one of three nested entry types through that type's newInstance factory, which drops entries
 * lacking a title or value. Latitude and longitude arrive as ordinary location entries and are
 * lifted out into lat and lng.
 */
package com.lorlerex.gogreece.classes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrotia.common.JsonHelper;
import com.melrotia.common.JsonParsable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class G4APoiDetails implements Serializable {

	private static final long serialVersionUID = -8066849724502027885L;

	private String title;
	private String image;
	private String url;
	private String description;

	/**
	 * Each list stays null when its JSON group is absent, and is empty when the group holds no
	 * usable entries.
	 */
	private ArrayList<G4AAccessibility> accessibilities;
	private ArrayList<G4AContactInfo> contactInfos;
	private ArrayList<G4ALocation> locations;
	private G4APoiRating.G4AUserRating userRating;

	/**
	 * Stay 0 when no location entry carries the matching title or when its value is not a number.
	 */
	float lat;
	float lng;

	/**
	 * Titles that mark the coordinate entries inside the location group; they are matched exactly,
	 * case included.
	 */
	private static final String LATITUDE_CODE = "Latitude";
	private static final String LONGITUDE_CODE = "Longtitude";

	public G4APoiDetails(JsonObject jo) {
		parseJson(jo);
	}

	public void parseJson(JsonObject jo) {

		title = JsonHelper.getPrimitiveJsonStringValue(jo, "title");
		image = JsonHelper.getPrimitiveJsonStringValue(jo, "images");
		url = JsonHelper.getPrimitiveJsonStringValue(jo, "url");
		description = JsonHelper.getPrimitiveJsonStringValue(jo, "description");

		JsonObject accessibilityJsonObject = JsonHelper.getJsonObject(jo, "accessibility");
		if (accessibilityJsonObject != null) {
			accessibilities = parseG4AJsonObjectsAsArray(accessibilityJsonObject, G4AAccessibility.class);
		}

		JsonObject contactInfoJsonObject = JsonHelper.getJsonObject(jo, "contact_info");
		if (contactInfoJsonObject != null) {
			contactInfos = parseG4AJsonObjectsAsArray(contactInfoJsonObject, G4AContactInfo.class);
		}

		JsonObject locationJsonObject = JsonHelper.getJsonObject(jo, "location");
		if (locationJsonObject != null) {
			locations = parseG4AJsonObjectsAsArray(locationJsonObject, G4ALocation.class);
			// Slot 0 keeps the latitude entry and slot 1 the longitude one, so both can be removed
			// after the loop; removing them inside the for-each would throw
			// ConcurrentModificationException.
			G4ALocation[] locationsToRemove = new G4ALocation[2];
			for (G4ALocation l : locations) {
				// getTitle is non-null here because newInstance only returns locations with both a
				// title and a value. If several entries share a title, the last one sets the
				// coordinate and only that one is removed.
				if (l.getTitle().equals(LATITUDE_CODE) ) {
					lat = l.getValueAsFloat();
					locationsToRemove[0] = l;
				} else if (l.getTitle().equals(LONGITUDE_CODE) ) {
					lng = l.getValueAsFloat();
					locationsToRemove[1] = l;
				}
			}

			// remove temp lat & lng from locations collection
			for (G4ALocation l : locationsToRemove) {
				// An empty slot means that coordinate was not present. remove matches by equals,
				// which G4ALocation leaves as identity, so exactly the recorded instance is taken
				// out.
				if (l != null) {
					locations.remove(l);
				}
			}
		}
		
		// The rating object is parsed as a single user rating, not as a G4APoiRating with overall
		// and users parts.
		JsonObject ratingJsonObject = JsonHelper.getJsonObject(jo, "rating");
		if (ratingJsonObject != null) {
			userRating = new G4APoiRating.G4AUserRating(ratingJsonObject);
		}		
	}

	/**
	 * Parses the entries of a G4A json object into a list, ordered by attribute name.
	 * 
	 * @param jo
	 * @return
	 * @throws IllegalArgumentException
	 */
	private static <T extends JsonParsable> ArrayList<T> parseG4AJsonObjectsAsArray(JsonObject jo, Class<T> clazz) throws IllegalArgumentException {

		// Copies the entries into a TreeMap so the output follows natural String key order: keys
		// 2, 10, 1 come out as 1, 10, 2. Each value must be a JSON object, or getAsJsonObject
		// throws.
		Set<Map.Entry<String, JsonElement>> entrySet = jo.entrySet();

		// sort json by String key
		TreeMap<String, JsonElement> treeMap = new TreeMap<String, JsonElement>();
		for (Iterator<Map.Entry<String, JsonElement>> iterator = entrySet.iterator(); iterator.hasNext();) {
			Map.Entry<String, JsonElement> entry = iterator.next();
			treeMap.put(entry.getKey(), entry.getValue());
		}

		// create list of JsonParsable objects
		T jsonParsable;
		ArrayList<T> arrayList = new ArrayList<T>();
		Set<Map.Entry<String, JsonElement>> treeSet = treeMap.entrySet();
		for (Iterator<Map.Entry<String, JsonElement>> iterator = treeSet.iterator(); iterator.hasNext();) {
			Map.Entry<String, JsonElement> entry = iterator.next();
			JsonElement value = entry.getValue();
			// Dispatch is by exact class. A null result from a factory is skipped, so the list can
			// be shorter than the number of keys.
			if (clazz == G4AAccessibility.class) {
				jsonParsable = (T) G4AAccessibility.newInstance(value.getAsJsonObject());
				if (jsonParsable != null) {
					arrayList.add(jsonParsable);
				}
			} else if (clazz == G4AContactInfo.class) {
				jsonParsable = (T) G4AContactInfo.newInstance(value.getAsJsonObject());
				if (jsonParsable != null) {
					arrayList.add(jsonParsable);
				}
			} else if (clazz == G4ALocation.class) {
				jsonParsable = (T) G4ALocation.newInstance(value.getAsJsonObject());
				if (jsonParsable != null) {
					arrayList.add(jsonParsable);
				}
			} else {
				// Thrown only once an entry is reached, so an empty group returns an empty list
				// even for an unsupported class.
				throw new IllegalArgumentException("Unknown class: " + clazz.getCanonicalName());
			}
		}

		return arrayList;
	}

	/**
	 * Represents an accessibility, contact info or location entity
	 */
	public static interface G4ATitleValue {
		public String getTitle();
		public String getValue();
	}

	/**
	 * One accessibility aspect: its title and its rating as text. The constants give titles that
	 * callers can compare against.
	 */
	public static class G4AAccessibility implements JsonParsable, G4ATitleValue, Serializable {

		public static final String ACCESSIBILITY_PARKING = "Parking";
		public static final String ACCESSIBILITY_ACCESS = "Access";
		public static final String ACCESSIBILITY_MOVEMENT = "Movement";
		public static final String ACCESSIBILITY_RECEPTION = "Reception";
		public static final String ACCESSIBILITY_ROOMS = "Rooms";
		public static final String ACCESSIBILITY_LIFT = "Lift";
		public static final String ACCESSIBILITY_WC = "WC";
		public static final String ACCESSIBILITY_SIGNAGE = "Signage";
		public static final String ACCESSIBILITY_GUIDE = "Guide Dogs";

		private String title;
		private String rating;

		/**
		 * Factory method to instantiate a new object from {@link JsonObject}
		 * @param jo
		 * @return a G4AAccessibility object if values exist in json; otherwise null
		 */
		public static G4AAccessibility newInstance(JsonObject jo) {
			G4AAccessibility accessibility = new G4AAccessibility();
			accessibility.parseJson(jo);
			return (accessibility.title != null && accessibility.rating != null) ? accessibility : null;
		}

		@Override
		public void parseJson(JsonObject jo) {
			title = JsonHelper.getPrimitiveJsonStringValue(jo, "title");
			rating = JsonHelper.getPrimitiveJsonStringValue(jo, "rating");
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getValue() {
			return rating;
		}

		/**
		 * @return the parsed rating, or -1 on error
		 */
		public int getRating() {
			// Parses the text rating: "3" gives 3, while non-numeric text such as "n/a" leaves the
			// -1 default.
			int r = -1;
			try {
				r = Integer.parseInt(rating);
			} catch (NumberFormatException e) {
				// nothing to do
			}
			return r;
		}
	}

	/**
	 * A single title/value pair from the location group. The latitude and longitude entries become
	 * lat and lng in parseJson and are removed from the list.
	 */
	public static class G4ALocation implements JsonParsable, G4ATitleValue, Serializable {

		private String title;
		private String value;

		/**
		 * Factory method to instantiate a new object from {@link JsonObject}
		 * @param jo
		 * @return a G4ALocation object if values exist in json; otherwise null
		 */
		public static G4ALocation newInstance(JsonObject jo) {
			G4ALocation location = new G4ALocation();
			location.parseJson(jo);
			return (location.title != null && location.value != null) ? location : null;
		}

		@Override
		public void parseJson(JsonObject jo) {
			title = JsonHelper.getPrimitiveJsonStringValue(jo, "title");
			value = JsonHelper.getPrimitiveJsonStringValue(jo, "value");
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getValue() {
			return value;
		}

		/**
		 * Returns 0 when the value is not a float: "37.97" gives 37.97f, while "north" gives 0.
		 */
		public float getValueAsFloat() {
			float f = 0;
			try {
				f = Float.parseFloat(value);
			} catch (NumberFormatException e) {
				// nothing to do
			}

			return f;
		}
	}

	/**
	 * A single title/value pair from the contact_info group, kept only when both parts are
	 * present.
	 */
	public static class G4AContactInfo implements JsonParsable, G4ATitleValue, Serializable {

		private String title;
		private String value;

		/**
		 * Factory method to instantiate a new object from {@link JsonObject}
		 * @param jo
		 * @return a G4AContactInfo object if values exist in json; otherwise null
		 */
		public static G4AContactInfo newInstance(JsonObject jo) {
			G4AContactInfo contactInfo = new G4AContactInfo();
			contactInfo.parseJson(jo);
			return (contactInfo.title != null && contactInfo.value != null) ? contactInfo : null;
		}

		@Override
		public void parseJson(JsonObject jo) {
			title = JsonHelper.getPrimitiveJsonStringValue(jo, "title");
			value = JsonHelper.getPrimitiveJsonStringValue(jo, "value");
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getValue() {
			return value;
		}
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList<G4AAccessibility> getAccessibilities() {
		return accessibilities;
	}

	public ArrayList<G4AContactInfo> getContactInfos() {
		return contactInfos;
	}

	public ArrayList<G4ALocation> getLocations() {
		return locations;
	}

	public G4APoiRating.G4AUserRating getUserRating() {
		return userRating;
	}

	public float getLat() {
		return lat;
	}

	public float getLng() {
		return lng;
	}
}
