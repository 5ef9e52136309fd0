/*
 * Singleton that starts the push client and runs every server action. start loads the persisted
 * model, registers with GCM when no token is stored, then tries to set up location updates. Each
 * action wraps a DataDownloader call in a PushNetworkAction and hands it to executeNetworkAction.
 * That runs the call on a pooled AsyncTask, retries with doubling sleeps while credentials or
 * registration are missing, and calls at most one of the success or failure callbacks on the main
 * thread after the final attempt. All these tasks read and change the one model, which saveModel
 * writes to disk.
 */
package com.lorlerex.push;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.lorlerex.push.model.Inbox;
import com.lorlerex.push.model.MissingCredentials;
import com.lorlerex.push.model.PushLocation;
import com.lorlerex.push.model.PushMessage;
import com.lorlerex.push.model.PushNetworkAction;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melrotia.common.AndroidUtils;
import com.melrotia.common.Cacher;
import com.melrotia.common.DebugHelper;
import com.melrotia.common.net.HttpNetworkException;
import com.melrotia.common.net.NetworkException;

import java.io.IOException;
import java.util.ArrayList;

public class PushPlatform {

	/**
	 * Request code passed to the Play services error dialog; the activity receives the dialog's
	 * result under this code.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Shared limit for both retry loops: a network action runs at most six times (timesAsked 0 to
	 * 5), and initManager at most five times.
	 */
	public static final int MAX_SECRET_CHECK_RETRIES = 5;
	/**
	 * Base delay in ms for network retries: 1300, 2600, 5200, 10400, 20800, about 40 s in total
	 * before the action gives up.
	 */
	public static final int INITIAL_SLEEP_TIME = 1300;
	private static PushPlatform instance;

	private GoogleCloudMessaging gcm;
	/**
	 * Starts as an empty model; loadModel replaces it with the stored copy, and every action reads
	 * and changes this object.
	 */
	private PushPlatformModel model;
	private volatile boolean modelDiskLoaded = false;
	private volatile boolean started;

	private PushPlatform() {
		DebugHelper.setTag(PushConfiguration.TAG);
		DebugHelper.d("Initializing PushPlatform");
		started = false;
		model = new PushPlatformModel();
		modelDiskLoaded = false;
	}

	public static PushPlatform getInstance() {
		if (instance == null) {
			instance = new PushPlatform();
		}
		return instance;
	}

	public static void showDebug(boolean show) {
		DebugHelper.setDebug(show);
	}

	public static void setDebugTag(String tag) {
		DebugHelper.setTag(tag);
	}

	/**
	 * You can call this only once
	 */
	public PushPlatform start(Activity activity, String appId,
			String secret, String gcmSenderId, Runnable success) {
		// A second call only logs and returns the instance, ignoring the new credentials and
		// callback.
		if (started) {
			DebugHelper.d("You can start only once");
		} else {
			// Loading first keeps a stored token, so a device already registered skips GCM
			// registration and runs success at once.
			this.model = loadModel(activity);
			started = true;
			model.init(appId, secret, gcmSenderId,
					AndroidUtils.getAppVersion(activity));
			if (checkPlayServices(activity)) {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(activity);
				}
				if (model.getToken() == null) {
					gcmRegister(activity, success);
				} else if (success != null) {
					success.run();
				}
				// This runs without waiting for registration to finish; the retry loop keeps
				// trying until initManager sees a registered model.
				tryInitLocationManager(0, activity);
			} else {
				DebugHelper.d("There are no Google Play Services.");
			}
		}
		return instance;
	}

	private void tryInitLocationManager(final int timesAsked, final Activity activity) {
		
		// Obtaining the manager here, on the caller's thread, builds its PendingIntent from the
		// activity before any background task runs.
		final LocationManager locationManager = LocationManager.getInstance(activity);
		execute(new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// initManager is tried only while timesAsked < 5. After a failed try the task
				// sleeps 2^timesAsked seconds (1, 2, 4, 8, 16) and starts a new task, so the last
				// 16 s sleep leads to a task that does nothing.
				if (timesAsked < MAX_SECRET_CHECK_RETRIES
						&& !locationManager.initManager(activity)) {
					try {
						DebugHelper.d("Sleep for : "
								+ (long) (Math.pow(2, timesAsked) * 1000));
						Thread.sleep((long) (Math.pow(2, timesAsked) * 1000));
						tryInitLocationManager(timesAsked + 1,
								activity);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		});
	}

	public PushPlatformModel loadModel(Context context) {
		// Returns null only when the singleton has not been created. Otherwise the in-memory model
		// is replaced by the stored one, or by a new empty model when the read yields null, so
		// unsaved in-memory changes are lost.
		if (PushPlatform.instance != null) {
			model = (PushPlatformModel) Cacher.readObjectFromFile(context,
					PushConfiguration.FILEPREFS_MODEL);
			if (model == null) {
				model = new PushPlatformModel();
			}
			modelDiskLoaded = true;
		} else {
			return null;
		}
		return model;
	}

	public void saveModel(Context context) {
		Cacher.writeObjectToFile(context, model,
				PushConfiguration.FILEPREFS_MODEL);
	}

	/**
	 * For Debug Only , store History Locations
	 */
	@SuppressWarnings("unchecked")
	public void saveDebugLocationsAfterSending(Context context) {
		// Appends the batch about to be cleared to a history file; with debug off or nothing
		// queued, it returns before touching storage.
		ArrayList<PushLocation> curLocations = model.getPushLocations();
		if (curLocations == null || curLocations.size() == 0
				|| !DebugHelper.debug) {
			return;
		}
		String debugFile = "debug_locations_list";
		ArrayList<PushLocation> historyPushLocations = (ArrayList<PushLocation>) Cacher
				.readObjectFromFile(context, debugFile);
		if (historyPushLocations == null) {
			historyPushLocations = new ArrayList<PushLocation>();
		}
		for (PushLocation p : curLocations) {
			historyPushLocations.add(p);
		}
		DebugHelper.d("History Push Locations saved. Records : "
				+ historyPushLocations.size());
		Cacher.writeObjectToFile(context, historyPushLocations, debugFile);
	}

	// Actions

	private void gcmRegister(final Activity activity, final Runnable success) {
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(activity);
		}
		PushNetworkAction networkAction = new PushNetworkAction() {

			@Override
			public void run() throws NetworkException, HttpNetworkException,
					MissingCredentials {
				DebugHelper.d("Try to GCM Register");
				try {
					// This is a blocking call; it runs on the AsyncTask's worker thread, not the
					// main thread.
					String regid = gcm.register(model.getGcmSenderId());
					model.setToken(regid);
					model.setRegisteredVersion(AndroidUtils
							.getAppVersion(activity));
					DebugHelper.d("Device registered, registration ID=" + regid);
					// Runs only when the register_device action succeeds. It marks the model
					// registered, which releases the actions waiting with needsRegister, and
					// persists the model.
					Runnable registerSuccess = new Runnable() {
						@Override
						public void run() {
							model.setRegisteredOnServer(true);
							model.setWebId(DataDownloader.uuidCode);
							saveModel(activity);
							if (success != null) {
								success.run();
							}

						}
					};
					// register starts its own network action, so this outer action succeeds as
					// soon as that one is queued; the outer success callback is null anyway.
					register(activity, regid, registerSuccess, null);
				} catch (IOException e1) {
					DebugHelper.e(e1);
					// Missing Credentials throw to escape from calling Runnable
					// success
					throw new MissingCredentials("GCM Register Emulation");
				}
			}
		};
		// needsRegister stays false here, because registration cannot wait for itself.
		executeNetworkAction(activity, 0, networkAction, null, null);
	}

	/**
	 * @param token
	 *            :Already Gcm Registered
	 */
	public void register(final Context context, String token,
			Runnable postExecutionSuccess, Runnable failure) {
		// The token is stored before the request is queued, so it is in the model even if the
		// request never runs.
		model.setToken(token);
		PushNetworkAction networkAction = new PushNetworkAction() {

			@Override
			public void run() throws NetworkException, HttpNetworkException,
					MissingCredentials {
				DataDownloader.registerDevice(context, model);
			}
		};
		executeNetworkAction(context, 0, networkAction, postExecutionSuccess,
				failure);
	}

	public void configuration(final Context context,
			Runnable postExecutionSuccess, Runnable failure) {
		DebugHelper.d("Action : configuration  ");
		// Both values are captured before the download so they can be compared with what
		// DataDownloader.configuration leaves in the model.
		final boolean oldLocationPref = model.isUseLocation();
		final int locationConfInitialMinTime = model
				.getLocationConfInitialMinTime();
		PushNetworkAction networkAction = new PushNetworkAction() {

			@Override
			public void run() throws NetworkException, HttpNetworkException,
					MissingCredentials {
				DataDownloader.configuration(context, model);
				// Off to on starts the client and on to off cancels updates. On to on reconnects
				// only when the initial min time changed to a positive value: 900 to 600
				// reconnects, while 900 to 0 does not.
				if (!oldLocationPref && model.isUseLocation()) {
					LocationManager.getInstance(context).initManager(context);
				} else if (!model.isUseLocation() && oldLocationPref) {
					LocationManager.getInstance(context)
							.cancelUpdates(context);
				}
				// CHECK For location times
				else if (model.isUseLocation()) {
					int locationConfInitialMinTimeNew = model
							.getLocationConfInitialMinTime();
					DebugHelper.d("Check minTime , old=" + locationConfInitialMinTime
									+ " , new=" + locationConfInitialMinTimeNew);
					if (locationConfInitialMinTimeNew > 0
							&& locationConfInitialMinTime != locationConfInitialMinTimeNew) {
						LocationManager.getInstance(context).reConnect(context);
					}
				}
			}
		};
		executeNetworkAction(context, 0, networkAction, postExecutionSuccess,
				failure, true);
	}

	public void locations(final Context context) {
		final ArrayList<PushLocation> locations = model.getPushLocations();
		// An empty queue sends nothing, so neither a request nor a callback follows.
		if (locations.size() == 0) {
			return;
		}
		Runnable postExecutionSuccess = new Runnable() {
			@Override
			public void run() {
				// For debug only. In PROD will not save
				saveDebugLocationsAfterSending(context);
				// The queue is cleared and saved only after a successful send; on failure the
				// locations stay queued and go out with the next batch.
				model.emptyPushLocations();
				saveModel(context);
			}
		};

		DebugHelper.d("Action : locations  :" + locations.size());
		PushNetworkAction networkAction = new PushNetworkAction() {

			@Override
			public void run() throws NetworkException, HttpNetworkException,
					MissingCredentials {
				DataDownloader.locations(context, model, locations);
			}
		};
		executeNetworkAction(context, 0, networkAction, postExecutionSuccess,
				null, true);
	}

	public void device(final Context context, Runnable postExecutionSuccess,
			Runnable failure) {
		DebugHelper.d("Action : device,[");
		PushNetworkAction networkAction = new PushNetworkAction() {

			@Override
			public void run() throws NetworkException, HttpNetworkException,
					MissingCredentials {
				DataDownloader.device(context, model);
			}
		};
		executeNetworkAction(context, 0, networkAction, postExecutionSuccess,
				failure, true);

	}

	public void freeTags(final Context context,
			Runnable postExecutionSuccess, Runnable failure) {
		DebugHelper.d("Action : freeTags,");
		PushNetworkAction networkAction = new PushNetworkAction() {

			@Override
			public void run() throws NetworkException, HttpNetworkException,
					MissingCredentials {
				DataDownloader.freeTags(context, model);
			}
		};
		executeNetworkAction(context, 0, networkAction, postExecutionSuccess,
				failure, true);

	}
	
	public void inboxList(final Context context,
			Runnable postExecutionSuccess, Runnable failure) {
		DebugHelper.d("Action : inbox");
		PushNetworkAction networkAction = new PushNetworkAction() {

			@Override
			public void run() throws NetworkException, HttpNetworkException,
					MissingCredentials {
				DataDownloader.inbox(context, model,PushConfiguration.SUBACTION_INBOX_LIST,null,null);
			}
		};
		executeNetworkAction(context, 0, networkAction, postExecutionSuccess,
				failure, true);
	}
	
	public void inboxRead(final Context context, final PushMessage pushMessage,
			final Inbox inbox,
			Runnable postExecutionSuccess, Runnable failure) {
		DebugHelper.d("Action : inbox");
		PushNetworkAction networkAction = new PushNetworkAction() {
	
			@Override
			public void run() throws NetworkException, HttpNetworkException,
			MissingCredentials {
				DataDownloader.inbox(context, model,PushConfiguration.SUBACTION_INBOX_GET,pushMessage,inbox);
			}
		};
		executeNetworkAction(context, 0, networkAction, postExecutionSuccess,
				failure, true);
	}
	
	
	public void inboxDelete(final Context context, final PushMessage pushMessage,
			final Inbox inbox,
			Runnable postExecutionSuccess, Runnable failure) {
		DebugHelper.d("Action : inbox");
		PushNetworkAction networkAction = new PushNetworkAction() {
	
			@Override
			public void run() throws NetworkException, HttpNetworkException,
			MissingCredentials {
				DataDownloader.inbox(context, model,PushConfiguration.SUBACTION_INBOX_DELETE,pushMessage,inbox);
			}
		};
		executeNetworkAction(context, 0, networkAction, postExecutionSuccess,
				failure, true);
	}

	// Internal
	private void executeNetworkAction(final Context context,
			final int timesAsked, final PushNetworkAction action,
			final Runnable postExecutionSuccess, final Runnable failure) {
		executeNetworkAction(context, timesAsked, action, postExecutionSuccess,
				failure, false);
	}

	private void executeNetworkAction(final Context context,
			final int timesAsked, final PushNetworkAction action,
			final Runnable postExecutionSuccess, final Runnable failure,
			final boolean needsRegister) {
		// With no connection the action is dropped: it isn't retried, and neither callback runs.
		if (!isNetworkConnected(context)) {
			DebugHelper.d("We do not have internet !! ");
		} else {
			execute(new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						// Actions that need registration wait here, sleeping and retrying until
						// the model reports registration or the retries run out.
						if (!needsRegister || model.isRegisteredOnServer()) {
							DebugHelper.d("Execute action [" + timesAsked + "] ... ");
							action.run();
						} else {
							// null: the retry runs the callbacks; FALSE once no retry is left
							return sleepNExecuteAction(timesAsked, context, action,
									postExecutionSuccess, failure,
									needsRegister) ? null : Boolean.FALSE;
						}
						return Boolean.TRUE;
					} catch (HttpNetworkException e) {
						DebugHelper.e(e);
					} catch (NetworkException e) {
						DebugHelper.e(e);
					} catch (MissingCredentials e) {
						DebugHelper.e(e);
						if (sleepNExecuteAction(timesAsked, context, action,
								postExecutionSuccess, failure, needsRegister)) {
							return null;
						}
					}
					return Boolean.FALSE;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// null marks an attempt that scheduled a retry, because the callbacks belong
					// to the final attempt.
					if (result == null) {
						return;
					} else if (result) {
						if (postExecutionSuccess != null) {
							postExecutionSuccess.run();
						}
					} else if (failure != null) {
						failure.run();
					}
				}

			});

		}
	}

	/**
	 * Runs the task on the thread pool, as execute() did before API 11: the retries sleep in their
	 * tasks, which on the serial executor would hold up every other task of the app.
	 */
	@SuppressLint("NewApi")
	private static void execute(AsyncTask<Void, ?, ?> task) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	/** Sleeps and runs the action again; false when no retry is left. */
	private boolean sleepNExecuteAction(int timesAsked, Context context,
			PushNetworkAction action, Runnable postExecutionSuccess,
			Runnable failure, boolean needsRegister) {
		// The sleep blocks the current worker task; the next attempt is then queued as a new task,
		// and this task returns without running callbacks.
		if (timesAsked < MAX_SECRET_CHECK_RETRIES) {
			try {
				DebugHelper.d("Sleep for : "
						+ (long) (Math.pow(2, timesAsked) * INITIAL_SLEEP_TIME));
				Thread.sleep((long) (Math.pow(2, timesAsked) * INITIAL_SLEEP_TIME));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// If the network is gone by now, executeNetworkAction drops the attempt and no
			// callback ever runs.
			executeNetworkAction(context, timesAsked + 1, action,
					postExecutionSuccess, failure, needsRegister);
			return true;
		}
		return false;
	}

	private boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		// A recoverable error shows the Play services dialog; in either case start skips GCM and
		// location setup.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				DebugHelper.d("This device is not supported.");
			}
			return false;
		}
		return true;
	}

	private boolean isNetworkConnected(Context context) {
		PackageManager pm = context.getPackageManager();
		int hasPerm = pm.checkPermission(
				Manifest.permission.ACCESS_NETWORK_STATE,
				context.getPackageName());
		if (hasPerm != PackageManager.PERMISSION_GRANTED) {
			DebugHelper.d("We do not have connectivity permission ");
			// Without the permission the state is unknown, so assume connected
			return true;
		} else {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// No active network counts as offline; a network that is still connecting counts as
			// connected.
			return activeNetwork != null
					&& activeNetwork.isConnectedOrConnecting();
		}
	}

	// Getters

	public PushPlatformModel getModel() {
		return model;
	}

	/**
	 * Set by the first start call and never reset.
	 */
	public boolean isStarted() {
		return started;
	}
}
