/*
 * Keeps one connection to the Play services location client and uses it to start or stop fused
 * location updates, which go to LocationService through a PendingIntent rather than to a listener.
 * Every connect call only opens the connection; the real work happens in onConnected. There the
 * current PushPlatform model is read and updates are either requested with that model's priority
 * and intervals or removed. initManager, reConnect and cancelUpdates therefore all act by
 * connecting, so the model must hold the wanted location flag by the time the connection
 * completes.
 */
package com.lorlerex.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.melrotia.common.DebugHelper;

public class LocationManager implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener {

	/**
	 * Created on demand by the connect paths and set to null by disconnectManager, so each method
	 * that uses it first rebuilds it from the application context.
	 */
	private LocationClient locationClient;
	/**
	 * The same PendingIntent serves both requesting and removing updates, so a removal matches the
	 * updates this class registered.
	 */
	private PendingIntent pendingIntent;

	/**
	 * Built from the context of the first getInstance call; contexts passed later are ignored.
	 */
	private static LocationManager instance;

	private LocationManager(Context context) {
		Intent mIntentService = new Intent(context, LocationService.class);
		pendingIntent = PendingIntent.getService(context, 1, mIntentService,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static LocationManager getInstance(Context context){
		if(instance == null){
			instance = new LocationManager(context);
		}
		return instance;
	}

	/**
	 * Returns false while the model is missing or not registered on the server, which makes
	 * PushPlatform retry. It returns true once registered even when location use is off, so the
	 * retry loop stops without connecting.
	 */
	public boolean initManager(Context context) {
		PushPlatform push = PushPlatform.getInstance();
		PushPlatformModel model = push.getModel();
		boolean inited = true;
		if (model == null || !model.isRegisteredOnServer()) {
			inited = false;
		}
		else {
			if (model.isUseLocation()) {
				DebugHelper.d("initManager");
				initLocationClient(context);
			}
		}
		return inited;
	}

	private void initLocationClient(Context context) {
		if (locationClient == null) {
			locationClient = new LocationClient(context.getApplicationContext(), this, this);
		}
		// A connection already open or pending is left alone, so repeated init calls don't stack
		// connects; onConnected then registers the updates.
		if (!locationClient.isConnected() && !locationClient.isConnecting()) {
			DebugHelper.d("Trying to connect");
			locationClient.connect();
		}
	}


	
	public void disconnectManager() {
		if(locationClient != null){
			DebugHelper.d("Disconnect manager : "+locationClient.isConnected());
			if(locationClient.isConnected() || locationClient.isConnecting()){
				locationClient.disconnect();
			}
			// Dropping the client means the next init, reConnect or cancelUpdates call builds a
			// fresh one.
			locationClient=null;
		}
	}

	public void reConnect(Context context) {
		DebugHelper.d("Ask to reconnect");
		if (locationClient == null) {
			locationClient = new LocationClient(context.getApplicationContext(), this, this);
		}
		// Disconnecting and connecting again makes onConnected run once more, which re-requests
		// updates with the model's current intervals, for example after the configuration changes
		// the minimum time.
		if (locationClient.isConnected()) {
			locationClient.disconnect();
		}
		locationClient.connect();
	}
	
	public void cancelUpdates(Context context){
		if(locationClient== null){
			locationClient = new LocationClient(context.getApplicationContext(), this, this);
		}
		// When not connected this only connects; the removal then happens in onConnected, and only
		// if the model's location flag is off by then.
		if(locationClient.isConnected()){
			DebugHelper.d("LocationManager - cancelUpdates");
			locationClient.removeLocationUpdates(pendingIntent);
		}else{
			locationClient.connect();
		}
	}

	private LocationRequest createLocationRequest(PushPlatformModel model) {
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(model.getLocationPriority());
		mLocationRequest.setInterval(model.getLocationRequestInterval());
		mLocationRequest.setFastestInterval(model
				.getLocationRequestFastestInterval());
		return mLocationRequest;
	}

	@Override
	public void onConnected(Bundle dataBundle) {
		DebugHelper.d("PushLocationCallbacks::onConnected");
		PushPlatform push = PushPlatform.getInstance();
		PushPlatformModel model = push.getModel();
		// With no model, updates are neither requested nor removed.
		if (model != null) {
			LocationRequest mLocationRequest = createLocationRequest(model);
			if (model.isUseLocation()) {
				DebugHelper.d("Request location updates");
				locationClient.requestLocationUpdates(mLocationRequest,
						pendingIntent);
			} else {
				DebugHelper.d("Remove location updates");
				locationClient.removeLocationUpdates(pendingIntent);
			}
		}
	}

	@Override
	public void onDisconnected() {
		DebugHelper.d("PushLocationCallbacks::onDisconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		DebugHelper.d("PushLocationCallbacks::onConnectionFailed");
	}

	/**
	 * Only logs: the updates requested in this class go to the PendingIntent, so they reach
	 * LocationService rather than this method.
	 */
	@Override
	public void onLocationChanged(Location location) {
		String msg = "Updated Location: " + Double.toString(location.getLatitude()) + "," +
                Double.toString(location.getLongitude());
		DebugHelper.d("onLocationChanged : " + msg);
	}


}
