package com.lorlerex.gogreece.classes;

/**
 * MyGreecePhoto class: a community photo with its thumbnail, map icon and position.
 */

public class MyGreecePhoto {
	private int id;
	private String photo;
	private String thumb;
	private String mapIcon;
	private String caption;
	private String username;
	private String timestamp;
	private double latitude;
	private double longitude;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getMapIcon() {
		return mapIcon;
	}

	public void setMapIcon(String mapIcon) {
		this.mapIcon = mapIcon;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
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
}
