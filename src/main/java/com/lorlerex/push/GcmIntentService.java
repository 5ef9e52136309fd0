/*
 * Handles incoming GCM intents on a worker thread and, for data messages, re-sends their extras as
 * a broadcast to a receiver class named in the target package's meta-data. onHandleIntent sorts
 * each intent by message type: it only logs send errors and deleted-message notices, and it passes
 * data messages to sendNotification, which wraps the extras in a PushMessage. The wake lock is
 * released at the end of onHandleIntent on every path, including the early returns inside
 * sendNotification.
 */
package com.lorlerex.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lorlerex.push.model.PushMessage;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melrotia.common.DebugHelper;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls
 * {@code GcmBroadcastReceiver.completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    public static final String TAG="ArxPushPlatform";
    
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        DebugHelper.d("Received message ");

        // An intent with no extras skips all handling but still reaches the wake-lock release
        // below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message
             * type is ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                DebugHelper.d("Errror  : " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                DebugHelper.d("Errror  (deleted): " + extras.toString());

                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                
                DebugHelper.d("1. Sent notification message : " + extras.toString());

                // Forward the received message.
                sendNotification(intent,"Received: " + extras.toString(),extras);
                
                DebugHelper.d("2.Sent notification message : " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Broadcasts the message to the receiver class declared in the
    // application's meta-data.
    private NotificationManager mNotificationManager;
    /**
     * Returns early without broadcasting when the package or the named class cannot be found; the
     * meta-data is read from the package the intent was addressed to.
     */
    private void sendNotification(Intent intent, String msg,Bundle extras) {
        mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        
        String refPackageName = intent.getPackage();
        ApplicationInfo appInfo;
		try {
			DebugHelper.d("Get applicationInfo from package : "+refPackageName);
			appInfo = getPackageManager().getApplicationInfo(refPackageName,
		            PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		
		
		String activityClassName=null;
        if(appInfo != null) {
            Bundle bundle = appInfo.metaData;
            if(bundle != null) {
       		 // The meta-data value must be a fully qualified class name; when it is absent,
       		 // nothing is broadcast.
       		 activityClassName = bundle.getString("com.lorlerex.push.receiver");
       	 }
        }
		
        Class receiverActivityClass=null;
        if(activityClassName==null){
        	DebugHelper.d("No class found on "+GcmIntentService.class.getSimpleName());
        }else{
        	DebugHelper.d("Activity class : "+activityClassName);
        	DebugHelper.d("Notification : "+msg);
	        try {
	        	// Class.forName resolves the name with this service's class loader, so the class
	        	// must be in this app's code.
	        	receiverActivityClass = Class.forName(activityClassName);
	        } catch (ClassNotFoundException e) {
	        	e.printStackTrace();
	        	return;
	        }
	        
	        // The intent names the class directly, so only that component receives it, with the
	        // custom action and the PushMessage as a serializable extra.
	        Intent notificationIntent = new Intent(this, receiverActivityClass);
	        notificationIntent.setAction("com.lorlerex.push.ACTION_PUSH_RECEIVED");
	    	Bundle bundle = new Bundle();
	    	PushMessage pushMessage = new PushMessage(extras);
	    	bundle.putSerializable("com.lorlerex.push.EXTRA_PUSHMESSAGE", pushMessage);

	        notificationIntent.putExtras(bundle);
	        sendBroadcast(notificationIntent);
        }
        
    }

    
}
