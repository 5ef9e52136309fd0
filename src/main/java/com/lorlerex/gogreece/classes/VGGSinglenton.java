/*
 * Keeps one shared latitude and longitude pair for the app. getInstance builds the object on its
 * first call and returns that same object afterwards, and both values read 0 until setLatLng
 * stores a position.
 */
package com.lorlerex.gogreece.classes;

/**
 *	VGG Singlenton Class
 *	Entity to hold info by the application context.
 *     
 */
public class VGGSinglenton {
	
	float myLat = 0;
	float myLng = 0;
	
	private static VGGSinglenton instance = null;
	
	private VGGSinglenton()  {
		this.myLat = 0;
        this.myLng = 0;
		
	}

	public static VGGSinglenton getInstance() {
		if(instance == null) {
			instance = new VGGSinglenton();
		}
		return instance;
	}
	
	public float getMyLat() {
		return this.myLat;
	}
	
	public float getMyLng() {
		return this.myLng;
	}
	
	public void setLatLng(float myLat, float myLng) {
		this.myLat = myLat;
		this.myLng = myLng;
	}

}
