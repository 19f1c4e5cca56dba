/*
 * Provides static entry points that Unity code calls, each working through
 * UnityPlayer.currentActivity. Events are logged into a local cache, which is posted to a server
 * once its size reaches a threshold, and server replies are fed back into the same cache.
 * Settings, identifiers and launch arguments are kept in one shared-preferences file named after
 * the package plus "_PlaygroundPreferences". initialize must run first, because it assigns the
 * cache and registers the lifecycle callback that the other methods rely on. As an Activity, the
 * class stores the URI it was opened with as launch arguments and then relaunches the app's main
 * activity.
 */
package com.elvevan.playground;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class Playground extends Activity {
	/**
	 * Holds the dialog shown by openWebviewFragment so closeWebviewFragment can dismiss it; it is
	 * null while no dialog is open.
	 */
	static AlertDialog webviewFragment;
	static PlaygroundLocalCache cache;
	private static ApplicationMonitorCallback callback;
	
	/**
	 * WebViews, dialogs and toasts are built on the main thread by posting them to this handler.
	 */
	static final Handler handler = new Handler(Looper.getMainLooper());
	
	public static void initialize(String deviceID, String versionPrefix, String apiKey, String serverURL, String senderID) {
		setDeviceID(deviceID);
		setVersion(versionPrefix);
		setAPIKey(apiKey);
		setServerURL(serverURL);
		
		// Any registration exception is discarded, so a device without Play Services still gets a
		// cache and a lifecycle callback.
		try {registerWithGCM(senderID); } catch(Exception e) {}
		cache = new PlaygroundLocalCache(UnityPlayer.currentActivity);
		webviewFragment = null;
		
		// Kept in a static field so onActivityDestroyed can unregister this same instance.
		callback = new ApplicationMonitorCallback();
		UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(callback);
	}
	
	public static void logEvent(String type, String key, String value, String extras) {
		cache.logEvent(type, key, value, extras);
		// Otherwise the cache is flushed only by an explicit sendMessageToPlayground call.
		if(cache.getEventCacheSize() >= PlaygroundLocalCache.CACHE_SIZE_THRESHOLD) sendMessageToPlayground();
	}
	
	public static void triggerResponses(String name) {
		ArrayList<String[]> responses = cache.getTriggeredEvents(name);
		for(String[] response : responses) {
			// Each response is sent as its first two fields joined by "|", so {"a","b"} becomes
			// "a|b".
			UnityPlayer.UnitySendMessage("PlaygroundSDK", "TriggeredEvent", response[0] + "|" + response[1]);
		}
	}
	
	public static String getConfigVariable(String key) {
		return cache.getConfigVariable(key);
	}
	
	public static void openWebview(String address) {
		Intent i = new Intent(UnityPlayer.currentActivity, WebviewActivity.class);
		i.putExtra("address", address);
		UnityPlayer.currentActivity.startActivity(i);
	}
	
	public static void openWebviewFragment(final String address) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				WebView view = new WebView(UnityPlayer.currentActivity);
				view.loadUrl(address);
				view.getSettings().setJavaScriptEnabled(true);
				AlertDialog ad = new AlertDialog.Builder(UnityPlayer.currentActivity).setView(view).create();
				
				WebViewClient webViewClient = new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Each link navigation is reported to Unity with the new URL and then
						// loaded in the same view; returning true keeps the system from handling
						// it elsewhere.
						UnityPlayer.UnitySendMessage("PlaygroundSDK", "WebviewURLChanged", url);
						view.loadUrl(url);
						return true;
					}
				};
				view.setWebViewClient(webViewClient);
				// Stored before show so that closeWebviewFragment can dismiss it.
				webviewFragment = ad;
				ad.show();
			}
		});
	}

	public static void closeWebviewFragment() {
		// The null check and reset make a second call do nothing.
		if(webviewFragment != null) {
			webviewFragment.dismiss();
			webviewFragment = null;
		}
	}
	
	public static void showToast(final String message, final boolean isLong) {
		(new Thread() {
			public void run() {
				// The thread only posts to the handler, so the toast itself is shown on the main
				// thread.
				handler.post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(UnityPlayer.currentActivity, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
	
	public static String getLaunchArguments() {
		// Returns an empty string when nothing has been stored.
		return UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).getString("LAUNCH_ARGUMENTS", "");
	}
	
	public static void clearLaunchArguments() {
		setLaunchArguments(UnityPlayer.currentActivity, "");
	}
	
	public static void handleServerResponse(final String response) {
		// Without a network the response is dropped unparsed; when a network is present, parsing
		// runs on a background thread.
		if(isNetworkReachable()) {
			(new AsyncTask<Void, Void, Void> () {

				@Override
				protected Void doInBackground(Void... param) {
					try {cache.handlePlaygroundResponse(response);} catch (JSONException e) {e.printStackTrace();}
					return null;
				}
			}).execute();
		}
	}
	
	public static String getSessionID() {
		return cache.getSessionID();
	}
	
	public static String getUserID() {
		return UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).getString("USER_ID", "default_id");
	}
	
	public static String getDeviceIdentifier() {
		// Uses DEVICE_ID as written by setDeviceID and falls back to the system ANDROID_ID when
		// that key is absent.
		return UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).getString("DEVICE_ID", Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
	}
	
	public static boolean isNewInstall() {
		// Defaults to true, and no code in this class writes NEW_INSTALL.
		return UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).getBoolean("NEW_INSTALL", true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		getActionBar().hide();
		super.onCreate(savedInstanceState);
		// Stores the opening URI as launch arguments, finishes this activity, then starts the
		// package's launcher activity so the game can read them through getLaunchArguments.
		setLaunchArguments(this, getIntent().getData().toString());
		finish();
		Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
		startActivity(i);
	}
	
	public static void setLaunchArguments(Context context, String text) {
		SharedPreferences.Editor e = context.getSharedPreferences(context.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).edit();
		e.putString("LAUNCH_ARGUMENTS", text);
		// commit writes synchronously, so the value is stored before the caller goes on, for
		// example before onCreate relaunches the app.
		e.commit();
	}
	
	public static void registerWithGCM(String senderID) {
		PlaygroundGCMReceiver.registerWithGCM(UnityPlayer.currentActivity, senderID);
	}
	
	public static String getPushIdentifier() {
		return PlaygroundGCMReceiver.getPushID(UnityPlayer.currentActivity);
	}
	
	public static boolean isNetworkReachable() {
        ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Also counts as reachable while a connection is still being made.
        return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	//Sends the currently cached events to the playground server
	public static void sendMessageToPlayground() {
		// SERVER_URL is read on each call, and the built-in default applies when it was never set.
		final String serverURL = UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).getString("SERVER_URL", "http://server.example/message");
		if(isNetworkReachable()) {
			(new AsyncTask<Void, Void, Void> () {
				
				@Override
				protected Void doInBackground(Void... param) {
					try {
						String body = cache.buildPlaygroundMessage().toString();
						// The cache size is read after the body is built; with one event the
						// stored URL is used, while three events post to that URL plus "s".
						postHTTP(serverURL + (cache.getEventCacheSize() > 1 ? "s" : ""), body, new HTTPResponseHandler() {

							@Override
							public void run() {
								// The server reply is passed to the cache on the same background
								// thread.
								try {cache.handlePlaygroundResponse(response);} catch (JSONException e) {e.printStackTrace();}
							}
						});
					} catch (JSONException e) {e.printStackTrace();}
					return null;
				}
			}
					).execute();
		}
	}
	
	/**
	 * Blocks the calling thread; the body goes to the Unity object respondent through method
	 * callback only when respondent is non-empty, and network errors send nothing.
	 */
	public static void getHTTP(String address, String respondent, String callback) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(address);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if(!respondent.isEmpty()) {
				UnityPlayer.UnitySendMessage(respondent, callback, EntityUtils.toString(response.getEntity()));
			}
		} catch (ClientProtocolException e) {} catch (IOException e) {} finally {httpClient.getConnectionManager().shutdown();}
	}
	
	public static void getHTTP(String address, HTTPResponseHandler respondant) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(address);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			// On a protocol or IO error the handler is never called.
			respondant.run(EntityUtils.toString(response.getEntity()));
		} catch (ClientProtocolException e) {} catch (IOException e) {} finally {httpClient.getConnectionManager().shutdown();}
	}
	
	public static void postHTTP(String address, String pairs, String respondent, String callback) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(address);

		try {
			// Parses "a=1&b" into (a,"1") and (b,""); for "k=x=y" only the first value part is
			// kept, giving (k,"x").
			String[] params = pairs.split("&");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(params.length);
			for(int idx = 0; idx < params.length; ++idx) {
				String[] pair = params[idx].split("=");
				if(pair.length == 1) nameValuePairs.add(idx, new BasicNameValuePair(pair[0], ""));
				else nameValuePairs.add(idx, new BasicNameValuePair(pair[0], pair[1]));
			}
			// UrlEncodedFormEntity percent-encodes the names and values again for the form body.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
			HttpResponse response = httpclient.execute(httppost);
			if(!respondent.isEmpty()) {
				UnityPlayer.UnitySendMessage(respondent, callback, EntityUtils.toString(response.getEntity()));
			}	
		} catch (ClientProtocolException e) {} catch (IOException e) {}
	}
	
	public static void postHTTP(String address, String json, HTTPResponseHandler respondant) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(address);

		try {
			// The JSON text is sent unchanged as the body, typed application/json.
			httppost.setEntity(new StringEntity(json));
			httppost.setHeader("Content-type", "application/json");
			HttpResponse response = httpclient.execute(httppost);
			respondant.run(EntityUtils.toString(response.getEntity()));	
		} catch (ClientProtocolException e) {} catch (IOException e) {}
	}
	
	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
	 * string if there is none or any exception occurs.
	 */
	public static String getIPAddress() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for(NetworkInterface intf: interfaces) {
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr: addrs) {
					if (!addr.isLoopbackAddress()) {
						String ip = addr.getHostAddress();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(ip);
						if(isIPv4) return ip;
					}
				}
			}
		}catch(Exception e) {}
		return "";
	}
	
	/**
	 * run(String) stores the body in response before calling run(), so subclasses read response
	 * inside run().
	 */
	public static abstract class HTTPResponseHandler implements Runnable {
		protected String response;
		
		public void run(String response) {
			this.response = response;
			run();
		}
	}
	
	/**
	 * Watches the activities of the application that initialize registered it with.
	 */
	private static class ApplicationMonitorCallback implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		
		@Override
		public void onActivityDestroyed(Activity activity) {
			// Unregisters itself once an activity whose class is assignable to UnityPlayer is
			// destroyed.
			if(UnityPlayer.class.isAssignableFrom(activity.getClass())) activity.getApplication().unregisterActivityLifecycleCallbacks(callback);
		}
		
		@Override
		public void onActivityPaused(Activity activity) {if(UnityPlayer.class.isAssignableFrom(activity.getClass())) setLaunchArguments(activity, "");}
		
		@Override
		public void onActivityResumed(Activity activity) {}
		
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		
		@Override
		public void onActivityStarted(Activity activity) {}
		
		@Override
		public void onActivityStopped(Activity activity) {}
	}
	
	/**
	 * Both overloads reach Vibrator.vibrate(long); here the int is widened.
	 */
	public static void vibrate(int millis) {
		((Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
	}
	
	public static void vibrate(long millis) {
		((Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
	}
	
	public static void setAPIKey(String APIKey) {
		UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).edit().putString("API_KEY", APIKey).commit();
	}
	
	public static void setServerURL(String serverURL) {
		UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).edit().putString("SERVER_URL", serverURL).commit();
	}
	
	public static void setDeviceID(String deviceID) {
		UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).edit().putString("DEVICE_ID", deviceID).commit();
	}
	
	public static void setVersion(String versionLabelPrefix) {
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		String versionNumber = "i";
		// versionNumber stays "i" when the package lookup fails; a prefix "and-" with versionName
		// "1.2" stores "and-1.2".
		try { versionNumber = pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) {}
		UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + "_PlaygroundPreferences", Context.MODE_PRIVATE).edit().putString("VERSION_LABEL", versionLabelPrefix + versionNumber).commit();
	}
}
