/*
 * Receives each location delivered by the PendingIntent that LocationManager registers, and
 * handles it on IntentService's worker thread. It queues the location in the push model and sends
 * the queued locations to the server. If the device is no longer registered or location use has
 * been turned off, it asks LocationManager to cancel the updates instead.
 */
package com.lorlerex.push;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.lorlerex.push.model.PushLocation;
import com.melrotia.common.DebugHelper;

import java.util.ArrayList;

public class LocationService extends IntentService {

	public LocationService() {
		super("Fused Location");
	}

	public LocationService(String name) {
		super("Fused Location");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent that carries no location under this key yields null, and the call then does
		// nothing.
		final Location location = (Location) intent.getParcelableExtra("com.google.android.location.LOCATION");
		if (location != null) {
			DebugHelper.d("--[" + intent.getPackage() + "] onHandleIntent " +
                    location.getLatitude() + "," + location.getLongitude());
			PushPlatform push = PushPlatform.getInstance();
			PushPlatformModel model = push.getModel();
			// Model may not be in memory, so try to load it from disk
			if (model == null || model.getToken() == null) {
				model = push.loadModel(this);
			}
			if (model != null) {
				if (model.isRegisteredOnServer() && model.isUseLocation()) {
					ArrayList<PushLocation> pushLocations = model
							.getPushLocations();
					if (pushLocations != null) {
						DebugHelper.d("Print push locations");
						for (PushLocation p : pushLocations) {
							DebugHelper.d("Push location :" + p);
						}
					}
					// The model decides whether to keep the location; only a kept one is persisted
					// and triggers a send of every queued location.
					boolean shouldSend = model
							.addPushLocation(new PushLocation(location));
					if (!shouldSend) {
						DebugHelper.d("Location rejected");
					} else {
						push.saveModel(this);
						push.locations(this);
					}
				} else {
					// Stops further deliveries, so this service isn't woken for locations it would
					// not queue.
					DebugHelper.d("Ask to disconnect service");
					com.lorlerex.push.LocationManager.getInstance(this).cancelUpdates(this);
				}
			}
		}
	}


    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugHelper.d("LocationService onDestroy");
    }
}
