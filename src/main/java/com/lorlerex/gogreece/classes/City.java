package com.lorlerex.gogreece.classes;

/**
 * City class
 */

public class City implements Comparable<City> {
	private int id;
	private String name_el;
	private String name_en;
	private double longitude;
	private double latitude;

	public City(int id, String name_el, String name_en, double longitude, double latitude) {
		this.id = id;
		this.name_el = name_el;
		this.name_en = name_en;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * A city known by one name only (already in the user's language), which serves as both
	 * names; it has no position.
	 */
	public City(int id, String name) {
		this(id, name, name, 0, 0);
	}

	/**
	 * Orders by the English name.
	 */
	@Override
	public int compareTo(City another) {
		return name_en.compareTo(another.name_en);
	}

	public int getID() {
		return id;
	}

	public String getName_el() {
		return name_el;
	}

	public String getName_en() {
		return name_en;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
