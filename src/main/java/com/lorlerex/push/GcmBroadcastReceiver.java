/*
 * Starts GcmIntentService with a copy of each received broadcast while a partial wake lock keeps
 * the CPU running. Each lock is stored in a static map under a fresh id, which the intent carries
 * as an extra. completeWakefulIntent reads the id back, then releases and forgets that lock, so
 * the service must pass in the very intent it received.
 */
package com.lorlerex.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives the GCM message broadcast and hands it to GcmIntentService, holding a wake lock until
 * the service calls completeWakefulIntent with the intent it was given.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "com.lorlerex.push.wakelockid";
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setPackage(context.getPackageName());
		// The copy keeps the broadcast's action and extras but is aimed explicitly at
		// GcmIntentService in this package.
		service.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "push:gcm");
		synchronized (wakeLocks) {
			// Ids start at 1, so an intent without the extra reads the default 0 in
			// completeWakefulIntent, finds no lock and returns false.
			int id = nextId++;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);
			// the timeout frees the device should the service never finish
			wakeLock.acquire(60 * 1000);
			wakeLocks.put(id, wakeLock);
		}
		context.startService(service);
		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Releases the wake lock taken for intent; false when it holds none.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.get(id);
			if (wakeLock == null) {
				return false;
			}
			wakeLock.release();
			wakeLocks.remove(id);
			return true;
		}
	}
}
