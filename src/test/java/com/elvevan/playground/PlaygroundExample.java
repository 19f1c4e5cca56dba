/*
 * Plays one game session from start to finish against a local PlaygroundServer and prints what the
 * game would see instead of asserting. It initializes, logs two events and then reads the cached
 * user, install, session, push and config values, ending with the message a trigger sends to
 * Unity.
 */
package com.elvevan.playground;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvevan.playground.server.PlaygroundServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the Unity game's part under Robolectric, against the Playground server stand-in:
 * mvn -q test -Dtest=PlaygroundExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlaygroundExample {
	
	@Test
	public void play() throws Exception {
		// Android's background threads, run to the end after each call of the game.
		PausedExecutorService background = new PausedExecutorService();
		// Every AsyncTask waits here. The runAll after each call sends that call's request before
		// the next call.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// The server sends version t1's triggers and c1's config to any message that doesn't
		// already carry those versions. The first answer therefore brings the level_up trigger and
		// difficulty=hard.
		PlaygroundServer server = new PlaygroundServer("example-key", new JSONObject(
				"{trigger_version: 't1', triggers: [['welcome', 'level_up', 'ShowOffer', 'gems=5']],"
				+ " config_version: 'c1', config: {difficulty: 'hard'}}"));
		Robolectric.buildActivity(UnityPlayer.class).setup();
		// Echoes all log output, including messages to Unity, while the calls run. It is turned
		// off before the summary is printed.
		ShadowLog.stream = System.out;
		
		Playground.initialize("device-42", "a", "example-key", server.getURL(), "sender-1");
		background.runAll();
		Playground.logEvent("progress", "level_up", "", "{\"level\": 2}");
		background.runAll();
		Playground.logEvent("purchase", "gems", "100", "{\"price\": 0.99}");
		background.runAll();
		// Applies the answers that background tasks posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		
		ShadowLog.stream = null;
		System.out.println("getUserID: " + Playground.getUserID());
		System.out.println("isNewInstall: " + Playground.isNewInstall());
		System.out.println("getSessionID: " + Playground.getSessionID());
		System.out.println("getPushIdentifier: " + Playground.getPushIdentifier());
		System.out.println("getConfigVariable(difficulty): " + Playground.getConfigVariable("difficulty"));
		// level_up matches the served trigger, so this should log ShowOffer with gems=5 to Unity.
		Playground.triggerResponses("level_up");
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) System.out.println("to Unity: " + item.msg);
		server.stop();
	}
}
