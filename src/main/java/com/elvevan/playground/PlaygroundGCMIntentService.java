package com.elvevan.playground;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

/**
 * Handles intents handed over by PlaygroundGCMReceiver on a worker thread. Only plain messages
 * produce a notification.
 */
public class PlaygroundGCMIntentService extends IntentService {
	/**
	 * A fixed ID, so each new push replaces the previous notification instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 61453;

	public PlaygroundGCMIntentService() {
		super("PlaygroundGCMIntentService");
	}
	
	//-------------------------------------//
	//--- Google Cloud Messaging Callbacks ---//
	//-------------------------------------//
	
	@Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM will be extended in the future with new message types,
             * just ignore any message types you're not interested in, or that you don't recognize.
             * */
			if(messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
                try {
					sendNotification(extras.getString("title", ""), extras.getString("text", ""), extras.getString("launchArguments", "playground://"));
				} catch (PackageManager.NameNotFoundException e) {}
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        PlaygroundGCMReceiver.completeWakefulIntent(intent);
    }

	// Put the message into a notification and post it.
    private void sendNotification(String title, String message, String launchArguments) throws PackageManager.NameNotFoundException {
        NotificationCompat.Builder mBuilder =
        		new NotificationCompat.Builder(this)
        .setSmallIcon(getApplicationInfo().icon)
        .setContentTitle(title)
        .setContentText(message);

        // Limited to this package, so the URI opens only an activity of this app that handles VIEW
        // with it.
        Intent resultIntent = new Intent();
        resultIntent.setAction(Intent.ACTION_VIEW);
        resultIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Uri launchAction = Uri.parse(launchArguments);
		resultIntent.setData(launchAction);
		resultIntent.setPackage(getPackageName());
         
        // Request code 0 with no flags. The same URI reuses the existing PendingIntent; a
        // different URI yields a distinct one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // Overwrites any builder flags; auto-cancel removes the notification when tapped.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
        
        ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
    }
    
    public static class NotificationClickedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With no Unity activity, the URI is stored for the next start; otherwise it is
			// forwarded inside this package. intent.getData() must be non-null.
			if(UnityPlayer.currentActivity == null) Playground.setLaunchArguments(context, intent.getData().toString());
			else {
				Intent i = new Intent();
		        i.setAction(Intent.ACTION_VIEW);
		        i.addCategory(Intent.CATEGORY_BROWSABLE);
		        i.setData(intent.getData());
		        i.setPackage(context.getPackageName());
		        // A receiver has no activity context, so the activity starts in a new task.
		        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(i);
			}
		}
    }
}
