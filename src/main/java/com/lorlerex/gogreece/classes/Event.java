package com.lorlerex.gogreece.classes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event class
 */

public class Event {
	private int id;
	private String title;
	private String image;
	private String summary;
	private String address;
	private String multiplexName;
	private String ticket;
	private ArrayList<String> phones;
	private double latitude;
	private double longitude;
	private ArrayList<YouTube> youTubes;

	/**
	 * A video of the event.
	 */
	public static class YouTube {
		private int id;
		private String title;
		private String imageUrl;
		private String videoUrl;

		/**
		 * Keys id, title, image_url and video_url are required.
		 */
		public YouTube(JSONObject jo) throws JSONException {
			id = jo.getInt("id");
			title = jo.getString("title");
			imageUrl = jo.getString("image_url");
			videoUrl = jo.getString("video_url");
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getVideoUrl() {
			return videoUrl;
		}
	}

	/**
	 * Reads the event details: id, title, image, summary, address, multiplex_name, ticket,
	 * phones (array of strings), latitude, longitude and youtube (array of videos). All keys are
	 * required. A missing key throws JSONException, and fields assigned before it stay set.
	 */
	public void parseJSONFull(JSONObject jo) throws JSONException {
		id = jo.getInt("id");
		title = jo.getString("title");
		image = jo.getString("image");
		summary = jo.getString("summary");
		address = jo.getString("address");
		multiplexName = jo.getString("multiplex_name");
		ticket = jo.getString("ticket");
		latitude = jo.getDouble("latitude");
		longitude = jo.getDouble("longitude");
		JSONArray ja = jo.getJSONArray("phones");
		phones = new ArrayList<String>(ja.length());
		for (int i = 0; i < ja.length(); i++) {
			phones.add(ja.getString(i));
		}
		ja = jo.getJSONArray("youtube");
		youTubes = new ArrayList<YouTube>(ja.length());
		for (int i = 0; i < ja.length(); i++) {
			youTubes.add(new YouTube(ja.getJSONObject(i)));
		}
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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getSummary() {
		return summary;
	}

	public String getAddress() {
		return address;
	}

	public String getMultiplexName() {
		return multiplexName;
	}

	public String getTicket() {
		return ticket;
	}

	public ArrayList<String> getPhones() {
		return phones;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public ArrayList<YouTube> getYouTubes() {
		return youTubes;
	}
}
