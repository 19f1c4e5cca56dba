package com.elvevan.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaygroundActivityTest {
	
	@Test
	public void deepLinkIsStoredAndLaunchesTheGame() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("playground://offer?id=7"));
		Playground playground = Robolectric.buildActivity(Playground.class, link).create().get();
		assertTrue(playground.isFinishing());
		assertEquals(UnityPlayer.class.getName(), shadowOf(playground).getNextStartedActivity().getComponent().getClassName());
		UnityPlayer.currentActivity = playground;
		assertEquals("playground://offer?id=7", Playground.getLaunchArguments());
	}
}
