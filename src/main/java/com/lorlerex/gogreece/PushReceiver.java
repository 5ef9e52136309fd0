/*
 * Turns each received push message into one notification. The tap goes to the home screen, with
 * the URL as an extra, when the text holds a custom URL, and to the inbox screen otherwise.
 */
package com.lorlerex.gogreece;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lorlerex.push.GcmIntentService;
import com.lorlerex.push.PushConfiguration;
import com.lorlerex.push.model.PushMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's push receiver, named in the manifest meta-data "com.lorlerex.push.receiver": posts a
 * notification of the message. A tap opens the custom URL that the message text carries (e.g.
 * deal://12) on the home screen, else the message in the inbox screen.
 */
public class PushReceiver extends BroadcastReceiver {

	private static final Pattern CUSTOM_URL = Pattern.compile("[a-z]+://\\S*");

	@Override
	public void onReceive(Context context, Intent intent) {
		PushMessage pushMessage = (PushMessage) intent.getSerializableExtra(PushConfiguration.RECEIVER_EXTRA_PUSH_MESSAGE);
		String text = pushMessage.getMessage();
		Matcher url = CUSTOM_URL.matcher(text);
		Intent open;
		// Only the first match is used.
		if (url.find()) {
			open = new Intent(context, MainActivity2.class);
			open.putExtra("com.lorlerex.gogreece.custom-url", url.group());
			// the home screen, started anew, handles the URL
			open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			open = new Intent(context, PushInboxActivity.class);
			open.putExtra(PushConfiguration.RECEIVER_EXTRA_PUSH_MESSAGE, pushMessage);
		}
		// NEW_TASK is required because a receiver's context is not an activity.
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and FLAG_UPDATE_CURRENT, each new notification updates the extras of
		// the earlier pending intent.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_gcm)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is fixed, so a new message replaces the notification already shown instead of
		// adding another.
		manager.notify(GcmIntentService.NOTIFICATION_ID, builder.getNotification());
	}
}
