package com.google.android.gms.common;

/**
 * Stand-in for Play Services' ConnectionResult: the result code of a connection attempt. Only
 * SUCCESS is ever produced here.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
}
