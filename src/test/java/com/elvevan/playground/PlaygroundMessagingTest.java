/*
 * Tests the calls that talk to the server and cache its answers: event logging, offline queuing,
 * triggers, config, session and push ids, and plain HTTP calls to named game objects. Before each
 * test, a game activity is built and a local recorder is started that logs each request as "path
 * body" and echoes it back. Requests whose paths start with /message get an empty answer instead.
 * Requests wait in the paused executor until runBackground sends them and applies their answers.
 * Some tests pass crafted answers straight to handleServerResponse.
 */
package com.elvevan.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elvevan.playground.server.PlaygroundServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The calls that talk to the Playground server and cache what it answers, made as the game makes
 * them. AsyncTasks wait in a paused executor until the test runs them, as Android's background
 * threads would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaygroundMessagingTest {
	private final PausedExecutorService background = new PausedExecutorService();
	private HttpServer recorder;
	private String recorderURL;
	/**
	 * Filled on the recorder's handler thread and read by the test, hence the lock around add.
	 */
	private final List<String> requests = new ArrayList<String>();
	/**
	 * Written by the handler thread and read by the test thread.
	 */
	private volatile String contentType;
	
	@Before
	public void startGame() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(background);
		Robolectric.buildActivity(UnityPlayer.class).setup();
		// Records each request as "path body" and answers the same, or nothing to a message.
		recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", exchange -> {
			String request = exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized(requests) { requests.add(request); }
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			// "/messages" also starts with "/message", so batched sends get an empty answer too.
			byte[] answer = (request.startsWith("/message") ? "" : request).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		recorder.start();
		recorderURL = "http://127.0.0.1:" + recorder.getAddress().getPort();
	}
	
	@After
	public void stopServer() {
		recorder.stop(0);
	}
	
	private void runBackground() {
		background.runAll();
		// Order matters: runAll sends the requests on this thread, then idle runs the result
		// handlers posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}
	
	@Test
	public void loggedEventReachesTheServerAndItsAnswerIsApplied() throws Exception {
		// With empty versions served, a message whose versions are empty or absent gets no
		// triggers or config back, only user, install and session fields.
		PlaygroundServer server = new PlaygroundServer("key", new JSONObject("{trigger_version: '', triggers: [], config_version: '', config: []}"));
		try {
			Playground.initialize("device-1", "v", "key", server.getURL(), "");
			Playground.logEvent("progress", "level_up", "3", "{\"stars\": 2}");
			runBackground();
			
			assertEquals(1, server.getEvents().size());
			JSONObject event = server.getEvents().get(0);
			assertEquals("level_up", event.getString("key"));
			assertEquals("v1.0", event.getString("application_version"));
			// "stars" from the JSON parameters shows up as a top-level field of the event.
			assertEquals(2, event.getInt("stars"));
			assertEquals("device-1", Playground.getDeviceIdentifier());
			assertFalse(Playground.getUserID().equals("default_id"));
			assertFalse(Playground.isNewInstall());
			// The local event cache is emptied once the send succeeds.
			assertEquals(0, Playground.cache.getEventCacheSize());
		} finally {
			server.stop();
		}
	}
	
	@Test
	public void offlineEventsWaitAndGoTogether() throws Exception {
		Playground.initialize("device-1", "v", "key", recorderURL + "/message", "");
		ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// No active network means offline: events are queued, not sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		Playground.logEvent("progress", "first", "", "{}");
		// An answer handled while offline is ignored, so the user id stays "default_id".
		Playground.handleServerResponse("{\"user_id\": \"dropped\"}");
		runBackground();
		assertTrue(requests.isEmpty());
		assertEquals("default_id", Playground.getUserID());
		
		shadowOf(cm).setActiveNetworkInfo(online);
		// Back online, the next event sends both queued events in one POST to /messages, oldest
		// first, though the URL given was /message.
		Playground.logEvent("progress", "second", "", "{}");
		runBackground();
		assertEquals(1, requests.size());
		String request = requests.get(0);
		assertTrue(request.startsWith("/messages "));
		JSONArray events = new JSONObject(request.substring(request.indexOf(' ') + 1)).getJSONArray("events");
		assertEquals("first", events.getJSONObject(0).getString("key"));
		assertEquals("second", events.getJSONObject(1).getString("key"));
	}
	
	@Test
	public void triggersFireOnceAndConfigIsKeptUntilItsVersionChanges() {
		Playground.initialize("device-1", "v", "key", recorderURL + "/message", "");
		// Triggers as arrays of [tag, event, response key, params], and config as [key, value]
		// pairs.
		Playground.handleServerResponse("{trigger_version: 't1', triggers: [['tag-1', 'level_up', 'ShowOffer', 'gems=5']],"
				+ " config_version: 'c1', config: [['difficulty', 'hard']]}");
		runBackground();
		assertEquals("hard", Playground.getConfigVariable("difficulty"));
		// An unknown config key yields "".
		assertEquals("", Playground.getConfigVariable("speed"));
		Playground.triggerResponses("level_up");
		// The second call logs nothing: a trigger fires only once.
		Playground.triggerResponses("level_up");
		assertEquals(List.of("PlaygroundSDK.TriggeredEvent: ShowOffer|gems=5"), unityMessages());
		
		// The versions are still t1 and c1, so the new trigger and the object-form config are
		// ignored. tag-2 never fires, and difficulty stays "hard".
		Playground.handleServerResponse("{trigger_version: 't1', triggers: [['tag-2', 'level_up', 'Other', '']],"
				+ " config_version: 'c1', config: {difficulty: 'easy'}}");
		runBackground();
		Playground.triggerResponses("level_up");
		assertEquals(1, unityMessages().size());
		assertEquals("hard", Playground.getConfigVariable("difficulty"));
	}
	
	@Test
	public void spentObjectTriggerIsNotLoadedAgain() {
		Playground.initialize("device-1", "v", "key", recorderURL + "/message", "");
		// The object form of a trigger, identified by id.
		String trigger = "[{id: 7, trigger: 'level_up', response_key: 'ShowOffer', response_params: 'gems=5'}]";
		Playground.handleServerResponse("{trigger_version: 't1', triggers: " + trigger + "}");
		runBackground();
		Playground.triggerResponses("level_up");
		assertEquals(1, unityMessages().size());
		
		// A new version t2 brings back the already fired id 7, which is not loaded again, so
		// level_up still produces one message.
		Playground.handleServerResponse("{trigger_version: 't2', triggers: " + trigger + "}");
		runBackground();
		Playground.triggerResponses("level_up");
		assertEquals(1, unityMessages().size());
	}
	
	@Test
	public void sessionIDIsLearnedFromTheAnswerAndKept() {
		Playground.initialize("device-1", "v", "key", recorderURL + "/message", "");
		Playground.handleServerResponse("{session_id: 'session-9'}");
		runBackground();
		assertEquals("session-9", Playground.getSessionID());
		// A fresh PlaygroundLocalCache reads the same id, so it was saved to storage, not only
		// held in memory.
		assertEquals("session-9", new PlaygroundLocalCache(UnityPlayer.currentActivity).getSessionID());
	}
	
	@Test
	public void pushRegistrationGivesAnIDThatMessagesCarry() throws Exception {
		Playground.initialize("device-1", "v", "key", recorderURL + "/message", "");
		runBackground();
		// With an empty sender id, no push id is obtained.
		assertEquals("", Playground.getPushIdentifier());
		
		Playground.initialize("device-1", "v", "key", recorderURL + "/message", "sender-1");
		runBackground();
		String pushID = Playground.getPushIdentifier();
		assertFalse(pushID.isEmpty());
		// The first recorded request already carries the new id as push_identifier.
		String request = requests.get(0);
		assertEquals(pushID, new JSONObject(request.substring(request.indexOf(' ') + 1)).getString("push_identifier"));
		
		// Setting PUSH_VERSION to 0 in the app's preferences makes getPushIdentifier return ""
		// again. The stored id is returned only while that stored version has its expected value.
		UnityPlayer.currentActivity.getSharedPreferences(UnityPlayer.currentActivity.getPackageName() + "_PlaygroundPreferences", 0).edit().putInt("PUSH_VERSION", 0).commit();
		assertEquals("", Playground.getPushIdentifier());
	}
	
	@Test
	public void httpAnswersReachTheNamedRespondent() {
		// These calls finish before returning, as the asserts right after them need no
		// runBackground.
		Playground.getHTTP(recorderURL + "/page?q=1", "Shop", "OnPage");
		Playground.postHTTP(recorderURL + "/form", "a=1&b", "Shop", "OnPosted");
		assertEquals("application/x-www-form-urlencoded", contentType);
		// With an empty game object name the request is still made, but nothing is sent to the
		// game.
		Playground.getHTTP(recorderURL + "/ping", "", "OnPage");
		assertEquals(3, requests.size());
		// The recorder echoes "path body". The GET has an empty body, giving "/page?q=1 ", and the
		// posted "a=1&b" arrives as "a=1&b=", with an '=' added to the valueless field.
		assertEquals(List.of("Shop.OnPage: /page?q=1 ", "Shop.OnPosted: /form a=1&b="), unityMessages());
	}
}
