package com.BelvoNix.BeyondYnth;

import com.BelvoNix.engine.NativeEngine;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** GameCircle: ready service, scores, progress and overlays; a score before ready is dropped; not ready. */
@RunWith(RobolectricTestRunner.class)
public class GameCircleTest
{
	@Test
	public void readyServiceTakesScoresProgressAndOpensOverlays()
	{
		ReflectionHelpers.setStaticField(BeyondYnth.class, "_gameCircleInitialized", false);
		BeyondYnth game = Robolectric.buildActivity(BeyondYnth.class).setup().get();
		BeyondYnth.GCLeaderboardPostScore("early", 1);
		NativeEngine.clear();
		BeyondYnth.initializeGameCircle();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("nativeGameCircleReady(true)"), NativeEngine.calls());

		BeyondYnth.GCLeaderboardPostScore("board", 42);
		BeyondYnth.GCAchievementUpdateProgression("ach", 50f);
		BeyondYnth.GCOpenLeaderboards();
		BeyondYnth.GCOpenAchievements();
		AmazonGamesClient client = AmazonGamesClient.getInstance();
		assertEquals(Long.valueOf(42), client.getLeaderboardsClient().scores.get("board"));
		assertEquals(false, client.getLeaderboardsClient().scores.containsKey("early"));
		assertEquals(Float.valueOf(50f), client.getAchievementsClient().progress.get("ach"));
		assertTrue(client.getLeaderboardsClient().overlayShown && client.getAchievementsClient().overlayShown);

		NativeEngine.clear();
		game.agsGameCallback.onServiceNotReady(AmazonGamesStatus.CANNOT_BIND);
		assertEquals(Arrays.asList("nativeGameCircleReady(false)"), NativeEngine.calls());
	}
}
