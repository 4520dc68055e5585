/*
 * Runs the GameCircle start-up twice on one Robolectric-built BeyondYnth activity. With the
 * default network, the engine is expected to hear it is ready, and the client is expected to
 * record a posted score, a progress value and both overlays. With no active network, the engine is
 * expected to hear it is not ready, a NOT_AUTHENTICATED line is expected under the BY log tag, and
 * a score posted afterwards is expected to leave the client's score map empty.
 */
package com.BelvoNix.BeyondYnth;

import android.content.Context;
import android.net.ConnectivityManager;

import com.BelvoNix.engine.NativeEngine;
import com.amazon.ags.api.AmazonGamesClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GameCircle: ready service, scores, progress and overlays; not ready without a network, and its scores dropped. */
@RunWith(RobolectricTestRunner.class)
public class GameCircleTest
{
	@Test
	public void readyServiceTakesScoresProgressAndOpensOverlays()
	{
		// The static flag is cleared before the activity is built, so the start-up below begins
		// from the uninitialized state.
		ReflectionHelpers.setStaticField(BeyondYnth.class, "_gameCircleInitialized", false);
		BeyondYnth game = Robolectric.buildActivity(BeyondYnth.class).setup().get();
		NativeEngine.clear();
		BeyondYnth.initializeGameCircle();
		// Pending main-looper work runs before the recorded engine calls are read.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("nativeGameCircleReady(true)"), NativeEngine.calls());

		BeyondYnth.GCLeaderboardPostScore("board", 42);
		BeyondYnth.GCAchievementUpdateProgression("ach", 50f);
		BeyondYnth.GCOpenLeaderboards();
		BeyondYnth.GCOpenAchievements();
		// The client comes from the game's static field, and the scores and progress are read
		// straight from it; 42 is compared as a Long and 50 as a Float.
		AmazonGamesClient client = ReflectionHelpers.getStaticField(BeyondYnth.class, "_agsClient");
		assertEquals(Long.valueOf(42), client.getLeaderboardsClient().scores.get("board"));
		assertEquals(Float.valueOf(50f), client.getAchievementsClient().progress.get("ach"));
		assertTrue(client.getLeaderboardsClient().overlayShown && client.getAchievementsClient().overlayShown);

		// A new start without a network: not ready, and scores posted then are dropped.
		ReflectionHelpers.setStaticField(BeyondYnth.class, "_gameCircleInitialized", false);
		// Removing the active network info makes the second start see no connection.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NativeEngine.clear();
		BeyondYnth.initializeGameCircle();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("nativeGameCircleReady(false)"), NativeEngine.calls());
		assertTrue(ShadowLog.getLogsForTag("BY").toString().contains("GC NOT_AUTHENTICATED"));
		BeyondYnth.GCLeaderboardPostScore("offline", 7);
		// Read again after the second start, so the check is made on whatever client that start
		// left in the field.
		client = ReflectionHelpers.getStaticField(BeyondYnth.class, "_agsClient");
		assertTrue(client.getLeaderboardsClient().scores.isEmpty());
	}
}
