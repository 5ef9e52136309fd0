package com.lorlerex.gogreece.classes;

public class Config {

	/**
	 * The Facebook permissions the app asks for: it posts pictures and links to the user's wall.
	 */
	public static final String[] FACEBOOK_SCOPE = { "publish_stream" };
}
