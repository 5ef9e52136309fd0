/*
 * Holds one city entry with its id, name and hotel count, filled by parseJson from the keys id,
 * name and hotels_number or through the setters.
 */
package com.lorlerex.gogreece.classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HotelCity class
 */

public class HotelCity {
	private int id;
	private int hotelsNumber;
	private String name;

	/**
	 * A missing key throws JSONException, and fields read before it keep their new values.
	 */
	public void parseJson(JSONObject jo) throws JSONException {
		id = jo.getInt("id");
		name = jo.getString("name");
		hotelsNumber = jo.getInt("hotels_number");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getHotelsNumber() {
		return hotelsNumber;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHotelsNumber(int hotelsNumber) {
		this.hotelsNumber = hotelsNumber;
	}
}
