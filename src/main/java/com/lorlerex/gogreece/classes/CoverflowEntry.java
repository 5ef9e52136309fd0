package com.lorlerex.gogreece.classes;

/**
 * CoverflowEntry class: one picture of the cover flow slider with its titles. cityId stays 0
 * when the entry has no city.
 */

public class CoverflowEntry {
	private int id;
	private int imageId;
	private String imageCaption;
	private int cityId;
	private int poiId;
	private String mainTitle;
	private String subTitle;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getImageCaption() {
		return imageCaption;
	}

	public void setImageCaption(String imageCaption) {
		this.imageCaption = imageCaption;
	}

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public void setPoiId(int poiId) {
		this.poiId = poiId;
	}

	public String getMainTitle() {
		return mainTitle;
	}

	public void setMainTitle(String mainTitle) {
		this.mainTitle = mainTitle;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
}
