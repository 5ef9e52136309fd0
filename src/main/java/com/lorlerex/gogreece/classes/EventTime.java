package com.lorlerex.gogreece.classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventTime class: one showing of an event.
 */

public class EventTime {
	private String date;
	private String startTime;
	private String endTime;

	/**
	 * Keys date ("yyyy-MM-dd"), start_time and end_time ("HH:mm", or "" when not known) are
	 * required; a missing one throws JSONException.
	 */
	public EventTime(JSONObject jo) throws JSONException {
		date = jo.getString("date");
		startTime = jo.getString("start_time");
		endTime = jo.getString("end_time");
	}

	public String getDate() {
		return date;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	/**
	 * An empty start time means the time is not announced yet.
	 */
	public boolean isNotAnnouncedYet() {
		return startTime.length() == 0;
	}
}
