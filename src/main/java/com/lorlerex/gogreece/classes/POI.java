/*
 * Holds one point of interest with Greek and English text fields, contact details and coordinates,
 * filled only through its setters. Coordinates are stored in degrees and also offered as integer
 * microdegrees. Two hotel fields, both zero by default, decide whether the point counts as a
 * hotel.
 */
package com.lorlerex.gogreece.classes;

/**
 * POI class
 */

public class POI {

	private int id;
	private int filter_id;
	private int related_article;
	private int category;
	private int subcategory;
	private String name_el;
	private String name_en;
	private String address_el;
	private String address_en;
	private String area_el;
	private String area_en;
	private String zipcode;
	private String telephone;
	private String website;
	private String email;
	private String fax;
	private double latitude;
	private double longitude;

	/**
	 * These are package-private with zero defaults, and isHotel treats zero in both as not a
	 * hotel.
	 */
	int hotelMinRate = 0;
	float hotelReviewScore = 0; 
	
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getCategory() {
		return category;
	}

	public void setSubCategory(int subcategory) {
		this.subcategory = subcategory;
	}

	public int getSubCategory() {
		return subcategory;
	}

	public void setNameGr(String name) {
		name_el = name;
	}

	public String getNameGr() {
		return name_el;
	}

	public void setNameEn(String name) {
		name_en = name;
	}

	public String getNameEn() {
		return name_en;
	}

	public void setAddressGr(String address) {
		address_el = address;
	}

	public String getAddressGr() {
		return address_el;
	}

	public void setAddressEn(String address) {
		address_en = address;
	}

	public String getAddressEn() {
		return address_en;
	}

	public void setAreaGr(String area) {
		area_el = area;
	}

	public String getAreaGr() {
		return area_el;
	}

	public void setAreaEn(String area) {
		area_en = area;
	}

	public String getAreaEn() {
		return area_en;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getFax() {
		return fax;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setWebsite(String url) {
		website = url;
	}

	public String getWebsite() {
		return website;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * PoiFetcher2 fills this from the filter_id key of each response entry.
	 */
	public void setFilterId(int filter_id) {
		this.filter_id = filter_id;
	}

	public int getFilterId() {
		return filter_id;
	}
	
	public void setRelatedArticle(int article_id) {
		related_article = article_id;
	}
	
	public int getRelatedArticle() {
		return related_article;
	}

	/**
	 * Scales degrees by one million and truncates toward zero, so 12.25 gives 12250000 and -12.25
	 * gives -12250000. Any value within 180 degrees either way fits in an int.
	 */
	public int getLatitudeE6() {
		return (int) (latitude * 1E6);
	}

	public int getLongitudeE6() {
		return (int) (longitude * 1E6);
	}

	public int getHotelMinRate() {
		return hotelMinRate;
	}

	public float getHotelReviewScore() {
		return hotelReviewScore;
	}

	public void setHotelMinRate(int hotelMinRate) {
		this.hotelMinRate = hotelMinRate;
	}

	public void setHotelReviewScore(float hotelReviewScore) {
		this.hotelReviewScore = hotelReviewScore;
	}

	/**
	 * Returns true when either hotel value is nonzero, so a hotel whose rate and score were never
	 * set, or were both set to zero, reads as not a hotel.
	 */
	public boolean isHotel() {
		return (this.hotelMinRate != 0 || this.hotelReviewScore != 0);
	}

}
