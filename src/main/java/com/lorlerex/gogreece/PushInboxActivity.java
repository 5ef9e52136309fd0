/*
 * Serves both the inbox list and a single rich message, and onCreate chooses between them from the
 * push message extra. In list mode the adapter is made, and onResume reloads the list through
 * PushPlatform.inboxList. In message mode no adapter exists, and inboxRead fetches the body into a
 * WebView. Row clicks come back to onClick, which either confirms and then deletes through
 * inboxDelete and reloads, or opens the message in a new instance of this screen. Each network
 * call is wrapped in CustomActivity's loading dialog.
 */
package com.lorlerex.gogreece;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlerex.gogreece.widgets.PushInboxAdapter;
import com.lorlerex.push.PushConfiguration;
import com.lorlerex.push.PushPlatform;
import com.lorlerex.push.model.Inbox;
import com.lorlerex.push.model.PushMessage;
import com.melrotia.common.android.CustomDialogFragment;

import java.util.ArrayList;

/**
 * Push inbox: the device's messages, newest first. A row opens its message in a new inbox screen,
 * as the push notification does (extra com.lorlerex.push.EXTRA_PUSHMESSAGE); delete mode removes a
 * message after a confirmation.
 */
public class PushInboxActivity extends CustomActivity implements View.OnClickListener {

	/**
	 * Made only in list mode, so a null value tells onResume there is no list to load.
	 */
	private PushInboxAdapter adapter;
	/**
	 * Switched by the garbage button; onClick deletes only while it is true.
	 */
	private boolean deleteMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		extras = getIntent().getExtras();
		init();
		// Opened from a notification the app may not have run: the platform then loads its model,
		// as LocationService does.
		PushPlatform push = PushPlatform.getInstance();
		// A null token is taken to mean that the model is not loaded yet.
		if (push.getModel().getToken() == null) {
			push.loadModel(this);
		}
		PushMessage pushMessage = extras == null ? null
				: (PushMessage) extras.getSerializable(PushConfiguration.RECEIVER_EXTRA_PUSH_MESSAGE);
		// Only a rich push has an inbox message to read; a plain one shows the list.
		if (pushMessage != null && pushMessage.isRich()) {
			setContentView(R.layout.push_notification);
			readMessage(pushMessage);
		} else {
			setContentView(R.layout.push_inbox);
			((TextView) findViewById(R.id.header_text_activity_title)).setText(R.string.push_inbox);
			adapter = new PushInboxAdapter(this, getLayoutInflater(), getResources());
			((ListView) findViewById(R.id.push_list)).setAdapter(adapter);
		}
		setupListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading or deleting a message changes the list, so it is fetched on every return.
		if (adapter != null) {
			loadList();
		}
	}

	private void loadList() {
		displayLoading(R.string.loading_data);
		final PushPlatform push = PushPlatform.getInstance();
		// The first callback runs when the list has arrived and the second on failure; both close
		// the loading dialog first.
		push.inboxList(context, new Runnable() {
			public void run() {
				closeDialog();
				// a copy: the platform refills its list on the next call
				ArrayList<Inbox> inboxes = new ArrayList<Inbox>(push.getModel().getInboxes());
				adapter.updateData(inboxes);
				// An empty inbox shows the no-results text instead.
				findViewById(R.id.push_list_no_results).setVisibility(inboxes.size() == 0 ? View.VISIBLE : View.GONE);
			}
		}, new Runnable() {
			public void run() {
				closeDialog();
				displayDialog(R.string.network_error);
			}
		});
	}

	private void readMessage(PushMessage pushMessage) {
		// An empty Inbox for inboxRead to fill. The same Runnable is passed for success and for
		// failure, so a failed read also shows up as a missing body.
		final Inbox inbox = new Inbox();
		displayLoading(R.string.loading_data);
		Runnable shown = new Runnable() {
			public void run() {
				closeDialog();
				// the reply has no inbox_message when the message is gone
				if (inbox.getBody() == null) {
					displayDialog(R.string.push_message_not_available);
				} else {
					((TextView) findViewById(R.id.header_text_activity_title)).setText(inbox.getTitle());
					((WebView) findViewById(R.id.push_webview)).loadDataWithBaseURL(null, inbox.getBody(),
							inbox.getContentType(), "utf-8", null);
				}
			}
		};
		// The body is loaded with a null base URL, its own content type and utf-8.
		PushPlatform.getInstance().inboxRead(context, pushMessage, inbox, shown, shown);
	}

	/**
	 * The layout's garbage button: switches delete mode, in which a row's icon deletes it.
	 */
	public void toggleDeleteMode(View v) {
		deleteMode = !deleteMode;
		v.setSelected(deleteMode);
		// The adapter is given the mode so it can show or hide the delete icons.
		adapter.setDeleteMode(deleteMode);
	}

	/**
	 * A row or its icon, tagged with its Inbox by the adapter.
	 */
	@Override
	public void onClick(View v) {
		final Inbox inbox = (Inbox) v.getTag();
		// Outside delete mode, or on a click on the row rather than its icon, the message is
		// opened instead.
		if (deleteMode && v.getId() == R.id.push_inbox_delete) {
			CustomDialogFragment.showRegularDialog(this, null, getString(R.string.push_delete_confirm),
					new CustomDialogFragment.OnClickListener() {
						@Override
						public void onClick(DialogFragment fragment, int which) {
							// After a delete the list is reloaded. The failure callback is null,
							// so a failed delete shows nothing.
							PushPlatform.getInstance().inboxDelete(context, inbox.generatePushMessage(), inbox,
									new Runnable() {
										public void run() {
											loadList();
										}
									}, null);
						}
					}, new CustomDialogFragment.OnClickListener() {
						@Override
						public void onClick(DialogFragment fragment, int which) {
						}
					});
		} else {
			// onCreate of the new screen shows the message only when it is rich; otherwise it
			// shows a new list.
			Intent intent = new Intent(context, PushInboxActivity.class);
			intent.putExtra(PushConfiguration.RECEIVER_EXTRA_PUSH_MESSAGE, inbox.generatePushMessage());
			startActivity(intent);
		}
	}
}
