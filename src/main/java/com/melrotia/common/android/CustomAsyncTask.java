/*
 * Runs a NetworkAction off the UI thread and reports success or failure through optional
 * callbacks. It also offers factory methods that wrap this in a loading dialog and a network-error
 * dialog. doInBackground turns a NetworkException into FALSE and a normal return into TRUE, and
 * onPostExecute then picks the success or failure runnable on the UI thread. The factories show
 * the loading dialog before the task exists, wrap the caller's callbacks so each first dismisses
 * that dialog, and tie the dialog's cancel to cancelling the task. The caller must still call
 * execute() on the returned task.
 */
package com.melrotia.common.android;

import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.melrotia.common.DebugHelper;
import com.melrotia.common.R;
import com.melrotia.common.net.NetworkAction;
import com.melrotia.common.net.NetworkException;

public class CustomAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private NetworkAction action;

	/**
	 * Any of these may be null, and a null runnable is simply skipped.
	 */
	private Runnable preExecuteRunnable, postExecuteRunnableSuccess, postExecuteRunnableFailure;

	public CustomAsyncTask(NetworkAction action, Runnable preExecuteRunnable,
			Runnable postExecuteRunnableSuccess,
			Runnable postExecuteRunnableFailure) {
		this.action = action;
		this.preExecuteRunnable = preExecuteRunnable;
		this.postExecuteRunnableSuccess = postExecuteRunnableSuccess;
		this.postExecuteRunnableFailure = postExecuteRunnableFailure;
	}

	@Override
	protected void onPreExecute() {
		if (preExecuteRunnable != null) {
			preExecuteRunnable.run();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {
			// Runs on the AsyncTask worker thread, so the action must not touch views.
			action.run();
		} catch (NetworkException e) {
			DebugHelper.d("GOT EXEPTION");
			e.printStackTrace();
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	/**
	 * AsyncTask does not call this after cancel(true); it calls onCancelled instead, so neither
	 * runnable runs for a cancelled task.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			if (postExecuteRunnableSuccess != null) {
				postExecuteRunnableSuccess.run();
			}
		} else {

			if (postExecuteRunnableFailure != null) {
				postExecuteRunnableFailure.run();
			}
		}

	}

	/**
	 * Same as the five-argument form, with no action for the negative button.
	 */
	public static CustomAsyncTask createAsyncTask(
			final FragmentActivity mainActivity, final NetworkAction action,
			final Runnable postExecutionSuccess,
			final Runnable postExecutionRetry) {
		return createAsyncTask(mainActivity, action, postExecutionSuccess,
				postExecutionRetry, null);
	}

	public static CustomAsyncTask createAsyncTask(
			final FragmentActivity mainActivity, final NetworkAction action,
			final Runnable postExecutionSuccess,
			final Runnable postExecutionRetry,
			final Runnable failureNegativeButtonAction) {
		// Defaults to showing the loading dialog.
		return createAsyncTask(mainActivity, action, postExecutionSuccess,
				postExecutionRetry, failureNegativeButtonAction, true);
	}

	public static CustomAsyncTask createAsyncTask(
			final FragmentActivity mainActivity, final NetworkAction action,
			final Runnable postExecutionSuccess,
			final Runnable postExecutionRetry,
			final Runnable failureNegativeButtonAction, boolean showDialog) {

		final DialogFragment dialogFragment;
		// showLoadingDialog returns null when the fragment cannot be shown, so dialogFragment may
		// be null even when showDialog is true, and every later use checks for that.
		if (showDialog) {
			dialogFragment = CustomDialogFragment.showLoadingDialog(mainActivity,
					mainActivity.getString(R.string.please_wait), null);
		} else {
			dialogFragment = null;
		}

		Runnable fullPostExecutionFailure = new Runnable() {

			@Override
			public void run() {
				if (dialogFragment != null) {
					// Any exception from dismiss is ignored, so the error dialog is still shown.
					try {
						dialogFragment.dismiss();
					} catch (Exception e) {
					}
				}
				DebugHelper.d("Network Failure");
				// OK retries through postExecutionRetry. Cancel, or backing out through onCancel,
				// runs failureNegativeButtonAction.
				CustomDialogFragment.showRegularDialog(mainActivity, null,
						mainActivity.getString(R.string.network_error),
						new CustomDialogFragment.OnClickListener() {
							@Override
							public void onClick(DialogFragment fragment,
									int which) {
								if (postExecutionRetry != null) {
									postExecutionRetry.run();
								}
							}
						}, new CustomDialogFragment.OnClickListener() {

							@Override
							public void onClick(DialogFragment fragment,
									int which) {
								if (failureNegativeButtonAction != null) {
									failureNegativeButtonAction.run();
								}
							}
						});
			}
		};
		Runnable fullPostExecutionSuccess = new Runnable() {

			@Override
			public void run() {
				if (dialogFragment != null) {
					try {
						dialogFragment.dismiss();
					} catch (Exception e) {
					}
				}
				if (postExecutionSuccess != null) {
					postExecutionSuccess.run();
				}
			}
		};
		// No pre-execute runnable is passed, because the loading dialog was already shown above,
		// before the task was created.
		final CustomAsyncTask goGreeceAsyncTask = new CustomAsyncTask(action,
				null, fullPostExecutionSuccess, fullPostExecutionFailure);

		// Cancelling the loading dialog cancels the task
		CustomDialogFragment.OnClickListener loadingCancelRunnable = new CustomDialogFragment.OnClickListener() {
			@Override
			public void onClick(DialogFragment fragment, int which) {
				// A cancelled task skips onPostExecute, so the network-error dialog is not shown
				// and the caller's negative action runs here instead.
				goGreeceAsyncTask.cancel(true);
				if (failureNegativeButtonAction != null) {
					failureNegativeButtonAction.run();
				}
			}
		};
		
		// The loading dialog has no buttons, so this listener fires only through onCancel (for
		// example the back key), since touching outside the dialog is disabled.
		if(dialogFragment != null){
			((CustomDialogFragment)dialogFragment).setNegativeClick(loadingCancelRunnable);
		}
		return goGreeceAsyncTask;
	}
}
