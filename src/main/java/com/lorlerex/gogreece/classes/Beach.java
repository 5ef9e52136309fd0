package com.lorlerex.gogreece.classes;

/**
 * Beach class
 */

public class Beach {
	private int id;
	private double latitude;
	private double longitude;
	private int blueFlag;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Any value but 0 means the beach has a blue flag.
	 */
	public void setBlueFlag(int blueFlag) {
		this.blueFlag = blueFlag;
	}

	public boolean isBlueFlag() {
		return blueFlag != 0;
	}
}
