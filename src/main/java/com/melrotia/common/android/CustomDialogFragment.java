/*
 * A DialogFragment that builds either a progress dialog or an alert with optional OK and Cancel
 * buttons, chosen by the type stored in its arguments. The static show methods put the type, title
 * and message into the argument Bundle, attach listener objects directly to the fragment, and show
 * it under FRAGMENT_TAG. onCreateDialog later reads that Bundle to build the dialog. Cancelling
 * (back key) and the Cancel button both call the negative listener, and any dismissal pops back
 * stack entries named FRAGMENT_TAG. The listeners are plain fields, not saved in the arguments.
 */
package com.melrotia.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melrotia.common.DebugHelper;
import com.melrotia.common.R;

public class CustomDialogFragment extends DialogFragment {

	private OnClickListener positiveClick = null;
	private OnClickListener negativeClick = null;

	/**
	 * which is the Android button constant for button clicks, or 0 when the call comes from
	 * onCancel.
	 */
	public interface OnClickListener {
		public void onClick(DialogFragment fragment, int which);
	}

	/**
	 * Takes a string resource id for the title; getRegularDialog uses it only when no EXTRA_TITLE
	 * string is present.
	 */
	public static CustomDialogFragment newInstance(int title) {
		CustomDialogFragment frag = new CustomDialogFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_TYPE, TYPE_DIALOG);
		args.putInt("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must run here, before onCreateDialog, for the theme to apply to the dialog.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo);
	}

	public static final String FRAGMENT_TAG = "CustomDialogFragment";
	public static final int TYPE_LOADER = 1;
	public static final int TYPE_DIALOG = 2;
	public static final String EXTRA_TYPE = "dialog.type";
	public static final String EXTRA_TITLE = "dialog.title";
	public static final String EXTRA_MESSAGE = "dialog.message";

	/**
	 * Empty body: the superclass is not called, so nothing is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog returnDialog = null;
		Bundle arguments = getArguments();
		if (arguments == null) {
		} else {

			switch (arguments.getInt(EXTRA_TYPE)) {
			case TYPE_LOADER:
				DebugHelper.d("Create loading dialog...");
				returnDialog = getRegularLoadingDialog(savedInstanceState);
				break;
			case TYPE_DIALOG:
				returnDialog = getRegularDialog(savedInstanceState);
				break;
			}

			// Stops a touch outside the dialog from cancelling it, so only the back key reaches
			// onCancel.
			returnDialog.setCanceledOnTouchOutside(false);
		}

		return returnDialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// which is passed as 0 because no button was pressed; CustomAsyncTask relies on this path
		// to cancel its task from the loading dialog.
		if (negativeClick != null) {
			negativeClick.onClick(this, 0);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// getActivity is null once the fragment is detached, and the back-stack pop is skipped
		// then.
		Activity activity = getActivity();
		if (activity != null) {
			popBackStack((FragmentActivity) activity);
		} else {
			DebugHelper.d("Null activity on CustomDialogFragment.onDismiss()");
		}
	}

	/**
	 * Takes the activity from the caller, so the pop runs even if the fragment is already
	 * detached.
	 */
	public void dismiss(Activity activity) {
		super.dismiss();
		popBackStack((FragmentActivity) activity);
	}

	private void popBackStack(FragmentActivity activity) {
		FragmentManager fragmentManager = activity
				.getSupportFragmentManager();
		int backStackEntries = fragmentManager.getBackStackEntryCount();
		DebugHelper.d(" - onDismiss Entries : " + backStackEntries);
		// With an empty back stack the pop is skipped; otherwise POP_BACK_STACK_INCLUSIVE pops
		// down to and including the entry named FRAGMENT_TAG.
		if (backStackEntries > 0) {
			fragmentManager.popBackStackImmediate(FRAGMENT_TAG,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	private Dialog getRegularLoadingDialog(Bundle savedInstanceState) {

		Bundle arguments = getArguments();
		String title = arguments.getString(EXTRA_TITLE);
		String message = arguments.getString(EXTRA_MESSAGE);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (title != null) {
			builder.setTitle(title);
		}

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.progress_dialog, null);
		TextView messageTextView = (TextView) layout
				.findViewById(R.id.progress_text);
		// A null message leaves the text empty, since TextView shows null as an empty string.
		messageTextView.setText(message);

		builder.setView(layout);

		return builder.create();
	}

	private Dialog getRegularDialog(Bundle savedInstanceState) {

		Bundle arguments = getArguments();
		String title = arguments.getString(EXTRA_TITLE);
		String message = arguments.getString(EXTRA_MESSAGE);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		// Title precedence: the EXTRA_TITLE string first, then the resource id from newInstance
		// when it is nonzero, otherwise no title. For example, showRegularDialog with a null title
		// stores no "title" int, getInt returns 0, and the dialog gets no title.
		if (title != null) {
			alertDialogBuilder.setTitle(title);
		} else if (arguments.getInt("title") != 0) {
			alertDialogBuilder.setTitle(arguments.getInt("title"));
		}
		if (message != null) {
			alertDialogBuilder.setMessage(message);
		}

		// Buttons are decided when the dialog is built, so only listeners set before
		// onCreateDialog add buttons; a null positive listener gives no OK button.
		if (positiveClick != null) {
			alertDialogBuilder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							positiveClick.onClick(CustomDialogFragment.this,
									which);
						}
					});

		}

		if (negativeClick != null) {
			alertDialogBuilder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							negativeClick.onClick(CustomDialogFragment.this,
									which);
						}
					});
		}

		return alertDialogBuilder.create();
	}

	public static DialogFragment showRegularDialog(FragmentActivity activity,
			String title, String message, final OnClickListener positiveClick,
			OnClickListener negativeClick) {

		// The listeners are set before show, so they are in place when onCreateDialog builds the
		// buttons.
		CustomDialogFragment newFragment = new CustomDialogFragment();

		Bundle args = new Bundle();
		args.putInt(EXTRA_TYPE, CustomDialogFragment.TYPE_DIALOG);
		args.putString(EXTRA_TITLE, title);
		args.putString(EXTRA_MESSAGE, message);

		newFragment.setArguments(args);
		newFragment.setPositiveClick(positiveClick);
		newFragment.setNegativeClick(negativeClick);

		newFragment.show(activity.getSupportFragmentManager(), FRAGMENT_TAG);
		return newFragment;
	}

	public static DialogFragment showLoadingDialog(FragmentActivity activity,
			String message, OnClickListener cancelRunnable) {

		CustomDialogFragment newFragment = new CustomDialogFragment();

		Bundle args = new Bundle();
		args.putInt(EXTRA_TYPE, CustomDialogFragment.TYPE_LOADER);
		args.putString(EXTRA_MESSAGE, message);

		newFragment.setArguments(args);
		// show throws IllegalStateException when the activity has already saved its state; the
		// caller then gets null and no dialog is shown.
		try{
			newFragment.show(activity.getSupportFragmentManager(), FRAGMENT_TAG);
		}catch(IllegalStateException e){
			return null;
		}
		// Setting this after show still works, because the loading dialog reads it only in
		// onCancel and not while it is being built.
		newFragment.setNegativeClick(cancelRunnable);
		return newFragment;
	}

	public void setPositiveClick(OnClickListener positiveClick) {
		this.positiveClick = positiveClick;
	}

	public void setNegativeClick(OnClickListener negativeClick) {
		this.negativeClick = negativeClick;
	}
}
