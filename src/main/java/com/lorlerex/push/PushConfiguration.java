/*
 * Holds the constants the push code shares: server endpoints, the action and inbox sub-action
 * values, default location settings, and the broadcast action and extra names.
 */
package com.lorlerex.push;

import com.google.android.gms.location.LocationRequest;

public class PushConfiguration {

	public static final String BASE_SERVER_URL = "http://push.example/widgets/push_platform/index.asp";
	public static final String BASE_SERVER_DEV_URL = "http://dev.example/~devuser/push_platform/index.asp";
	public static final String BASE_SERVER_SCRIPT = "http://push.example/widgets/push_platform/index.asp/index.asp";
	public static final String PARAMETER_OS = "1";
	public static final String FILEPREFS_MODEL = "PushPlatformModel.pref";
	public static final String TAG = "ArxPushPlatform";
	private boolean development = true;
	private boolean richPushEnabled = true;

	/**
	 * PushPlatform's inboxList, inboxRead and inboxDelete pass one of these to
	 * DataDownloader.inbox to pick the inbox operation.
	 */
	public static final int SUBACTION_INBOX_LIST = 10;
	public static final int SUBACTION_INBOX_GET = 20;
	public static final int SUBACTION_INBOX_DELETE = 30;

	// ///////////////////////////////////////LOCATION_SETTINGS
	public static final float LOCATION_MIN_TIME_FACTOR = 0.2f;
	public static final int LOCATION_MIN_DISTANCE = 500; // 500 meters
	/**
	 * 6 * 60 * 60 gives 21600, so the unit is seconds, the same as for LOCATION_MIN_INITIAL_TIME,
	 * where 900 means 15 minutes.
	 */
	public static final int LOCATION_MAX_INTERVAL = 6 * 60 * 60; // 6 hrs
	/**
	 * Balanced-power priority constant from the Play services location API.
	 */
	public static final int LOCATION_ACCURACY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	
	public static final int LOCATION_MIN_INITIAL_TIME = 900; // 15 min

	private String idDevelopment;
	private String secretDevelopment;

	public static final String ACTION_REGISTER_DEVICE = "register_device";
	public static final String ACTION_DEVICE = "device";
	public static final String ACTION_CONFIGURATION = "configuration";
	public static final String ACTION_LOCATIONS = "locations";
	

	public static final String ACTION_FREETAGS = "freetags";
	public static final String ACTION_INBOX = "inbox";
	public static final String ACTION_REPORT = "report";
	
	/**
	 * Public names for a broadcast about a received push and its message extra; both carry the
	 * package name as a prefix.
	 */
	public static final String RECEIVER_ACTION_PUSH_RECEIVED = "com.lorlerex.push.ACTION_PUSH_RECEIVED";
	public final static String RECEIVER_EXTRA_PUSH_MESSAGE = "com.lorlerex.push.EXTRA_PUSHMESSAGE";
	
	private String idProduction, secretProduction;
}
