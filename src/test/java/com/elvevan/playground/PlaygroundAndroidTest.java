/*
 * Exercises Playground's Android entry points under Robolectric: deep links, push delivery,
 * notification clicks, launch arguments, both webviews, toasts and vibration. Each test builds the
 * activities or sends the broadcasts it needs, then checks what Robolectric's shadows recorded or
 * what reached the game's log. Before every test, AsyncTasks are parked in a paused executor and
 * the current game activity is cleared. Messages to the game are read back from the "Unity" log
 * tag that UnityPlayer.UnitySendMessage writes.
 */
package com.elvevan.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs that Android or the game starts and that end in a screen, a notification or a stored
 * value.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaygroundAndroidTest {
	/**
	 * The application that broadcasts go out from; its shadow records the services and activities
	 * it starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	
	@Before
	public void holdBackgroundTasks() {
		// Push registration and sends wait here, unrun: these jobs don't reach the server.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		// The field is static, so it is reset here; UnityPlayer.onCreate sets it again only when a
		// test builds the game activity.
		UnityPlayer.currentActivity = null;
	}
	
	private void idle() {
		// Runs the tasks queued on the paused main looper, such as broadcast receivers and posted
		// UI work, so their effects exist before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private String lastUnityMessage() {
		// Message of the newest "Unity" log entry, i.e. the last call to UnitySendMessage; throws
		// if nothing was logged.
		return ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg;
	}
	
	/**
	 * Sends the push as an ordered broadcast and checks that it started PlaygroundGCMIntentService
	 * with a wake lock held. It then runs that service on this thread, checks that the lock was
	 * released, and returns the notification under id 61453, or null if none was posted.
	 */
	private Notification deliverPush(Intent push) {
		app.sendOrderedBroadcast(push, null);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PlaygroundGCMIntentService.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildIntentService(PlaygroundGCMIntentService.class, started).handleIntent();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The id must match the one the service posts under, or this returns null even when a
		// notification was shown.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(61453);
	}
	
	@Test
	public void deepLinkIsStoredAndLaunchesTheGame() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("playground://offer?id=7"));
		// The launcher activity, opened with a VIEW link, must finish at once and start the game
		// activity.
		Playground playground = Robolectric.buildActivity(Playground.class, link).create().get();
		assertTrue(playground.isFinishing());
		assertEquals(UnityPlayer.class.getName(), shadowOf(playground).getNextStartedActivity().getComponent().getClassName());
		// The link is read only after the game activity exists, which shows that it is still
		// stored once the game starts.
		Robolectric.buildActivity(UnityPlayer.class).setup();
		assertEquals("playground://offer?id=7", Playground.getLaunchArguments());
	}
	
	@Test
	public void pushMessagePostsANotificationThatViewsItsLaunchArguments() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Gift").putExtra("text", "Come back");
		// A send_error message type posts nothing, so deliverPush returns null.
		assertNull(deliverPush(new Intent(push).putExtra("message_type", "send_error")));
		
		// The launchArguments extra becomes the data of the notification's VIEW intent.
		Notification notification = deliverPush(new Intent(push).putExtra("launchArguments", "playground://gift"));
		assertEquals("Gift", shadowOf(notification).getContentTitle());
		assertEquals("Come back", shadowOf(notification).getContentText());
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent view = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("playground://gift", view.getDataString());
		// The VIEW intent is bound to this app's package.
		assertEquals(app.getPackageName(), view.getPackage());
		
		assertEquals("playground://", shadowOf(deliverPush(push).contentIntent).getSavedIntent().getDataString());
	}
	
	@Test
	public void notificationClickIsStoredOrForwardedToTheGame() {
		Intent click = new Intent(app, PlaygroundGCMIntentService.NotificationClickedReceiver.class);
		// No game activity exists yet, so the clicked link is kept as launch arguments for when
		// the game starts.
		app.sendBroadcast(new Intent(click).setData(Uri.parse("playground://gift")));
		idle();
		Robolectric.buildActivity(UnityPlayer.class).setup();
		assertEquals("playground://gift", Playground.getLaunchArguments());
		
		// With the game activity running, a second click is passed on as a VIEW intent to this
		// package instead of being stored.
		app.sendBroadcast(new Intent(click).setData(Uri.parse("playground://next")));
		idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("playground://next", view.getDataString());
		assertEquals(app.getPackageName(), view.getPackage());
	}
	
	@Test
	public void launchArgumentsAreClearedWhenTheGamePausesAndOnRequest() {
		ActivityController<UnityPlayer> game = Robolectric.buildActivity(UnityPlayer.class).setup();
		// Empty sender id, so no push registration is attempted.
		Playground.initialize("device-1", "v", "key", "http://127.0.0.1:1/message", "");
		Playground.setLaunchArguments(app, "playground://gift");
		// Pausing the game empties the launch arguments to "", not null.
		game.pause();
		assertEquals("", Playground.getLaunchArguments());
		
		Playground.setLaunchArguments(app, "playground://gift");
		Playground.clearLaunchArguments();
		assertEquals("", Playground.getLaunchArguments());
	}
	
	@Test
	public void webviewActivityLoadsPagesAndClosesOnRegistration() {
		UnityPlayer game = Robolectric.buildActivity(UnityPlayer.class).setup().get();
		Playground.openWebview("https://shop.example/register");
		// The intent that openWebview started from the game activity is used to build
		// WebviewActivity, as Android would.
		WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// The content view is a LinearLayout whose first child is the WebView.
		WebView view = (WebView) ((LinearLayout) shadowOf(webview).getContentView()).getChildAt(0);
		assertEquals("https://shop.example/register", shadowOf(view).getLastLoadedUrl());
		
		// Returning true means the client loaded .../terms itself in the same view, and the
		// activity stays open.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example/terms"));
		assertEquals("https://shop.example/terms", shadowOf(view).getLastLoadedUrl());
		assertFalse(webview.isFinishing());
		
		// For .../register/done the client returns false, finishes the activity and reports the
		// URL to the game.
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example/register/done"));
		assertTrue(webview.isFinishing());
		assertEquals("PlaygroundSDK.WebviewURLChanged: https://shop.example/register/done", lastUnityMessage());
	}
	
	@Test
	public void webviewFragmentShowsReportsNavigationAndCloses() {
		Robolectric.buildActivity(UnityPlayer.class).setup();
		Playground.openWebviewFragment("https://shop.example/news");
		// Closing before the main looper runs doesn't stop the queued opening: after idle the
		// dialog still shows.
		Playground.closeWebviewFragment();
		idle();
		AlertDialog dialog = Playground.webviewFragment;
		assertTrue(dialog.isShowing());
		WebView view = (WebView) shadowOf(dialog).getView();
		assertEquals("https://shop.example/news", shadowOf(view).getLastLoadedUrl());
		
		// Inside the dialog, navigating to news/2 loads it in place and reports it to the game,
		// and the dialog stays.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://shop.example/news/2"));
		assertEquals("https://shop.example/news/2", shadowOf(view).getLastLoadedUrl());
		assertEquals("PlaygroundSDK.WebviewURLChanged: https://shop.example/news/2", lastUnityMessage());
		
		// Once shown, closing hides the dialog at once, with no idle needed.
		Playground.closeWebviewFragment();
		assertFalse(dialog.isShowing());
	}
	
	@Test
	public void toastsAndVibrationReachTheDevice() throws Exception {
		Robolectric.buildActivity(UnityPlayer.class).setup();
		Playground.showToast("Saved", false);
		// Polls up to 200 times, 10 ms apart (about 2 s), idling the main looper each round until
		// the first toast appears; if none does, the next line fails.
		for(int i = 0; i < 200 && ShadowToast.shownToastCount() < 1; i++) { Thread.sleep(10); idle(); }
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		// true gives LENGTH_LONG, false gave LENGTH_SHORT.
		Playground.showToast("Level up", true);
		for(int i = 0; i < 200 && ShadowToast.shownToastCount() < 2; i++) { Thread.sleep(10); idle(); }
		assertEquals("Level up", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		Playground.vibrate(200);
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
		// Both the int and the long overloads reach the system vibrator.
		Playground.vibrate(300L);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
	}
}
