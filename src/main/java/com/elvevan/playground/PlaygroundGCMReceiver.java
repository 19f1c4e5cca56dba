package com.elvevan.playground;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Passes GCM broadcasts to the intent service under a wake lock. Also keeps the push ID in
 * preferences, tied to the app's versionCode.
 */
public class PlaygroundGCMReceiver extends WakefulBroadcastReceiver {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	//Registers this device with the GCM servers when no push ID is stored yet
	public static void registerWithGCM(Activity context, String senderID) {
		String pushID = "";
		if(checkGooglePlayServices(context)) {
			pushID = PlaygroundGCMReceiver.getPushID(context);
			// Registers only when no usable ID is stored. An ID saved under another versionCode
			// reads as empty, so an upgrade registers again.
			if(pushID.isEmpty()) registerInBackground(context, senderID);
		}
	}
	
	public static String getPushID(Context context) {
		int versionNumber = -1;
		try { versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; } catch (PackageManager.NameNotFoundException e) {}
		// The ID counts only when the current versionCode equals PUSH_VERSION, or when the lookup
		// failed (-1). Stored 3 with current 4 returns "".
		if(versionNumber == -1 || versionNumber == context.getSharedPreferences(context.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).getInt("PUSH_VERSION", -1))
			return context.getSharedPreferences(context.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).getString("PUSH_ID", "");
		return "";
	}
	
	public static boolean setPushID(Context context, String pushID) {
		SharedPreferences.Editor e = context.getSharedPreferences(context.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).edit();
		try {
			int versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			e.putInt("PUSH_VERSION", versionNumber);
		} catch (PackageManager.NameNotFoundException notFound) {e.putInt("PUSH_VERSION", -1);}
		e.putString("PUSH_ID", pushID);
		// The commit result tells the caller whether to contact the server.
		return e.commit();
	}
	
	// Check the device to make sure it has the Google Play Services APK. If
    // it does not, display a dialog to let the user know they have to get
    // the service
    private static boolean checkGooglePlayServices(Activity context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Either branch returns false, so registration is skipped for this call.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) GooglePlayServicesUtil.getErrorDialog(resultCode, context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            else Log.i("Unity", "This device is not supported for Google Play Services.");
            return false;
        }
        return true;
	}
    
    // Registers the application with GCM servers asynchronously. Stores the
    // registration ID and the app versionCode in the application's shared
    // preferences.
    private static void registerInBackground(Activity context, final String senderID) {
        new AsyncTask<Activity, Void, Void>() {

        	@Override
            protected Void doInBackground(Activity... params) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(params[0]);
                try {
	                // register blocks on the network. An IOException leaves the ID empty, so the
	                // next registerWithGCM call tries again.
	                String regid = gcm.register(senderID);
	                //Store the push ID in shared preferences
	                if(setPushID(params[0], regid)) {
	                	// A newly stored ID triggers an immediate send of cached events.
	                	Playground.sendMessageToPlayground();
	                }
                } catch (IOException e) {}
				return null;
            }
        }.execute(context);
    }
	//---------------------------------------//
	//--- Wakeful Broadcast Receiver Code ---//
	//---------------------------------------//
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The explicit component routes the intent to the service whatever its action.
		ComponentName comp = new ComponentName(context.getPackageName(), PlaygroundGCMIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        PlaygroundGCMReceiver.startWakefulService(context, (intent.setComponent(comp)));
        // Marks the ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
	}
}
