/*
 * Robolectric tests that drive the BeyondYnth activity's static GPG entry points and check what
 * reaches the native side: the "nativeGPG" calls that NativeEngine records, and the activities
 * started for result. Before each test the static gameHelper and the recorded calls are reset.
 * gpgCalls drains the recorded calls and clears them, so every assertion sees only the calls made
 * since the previous one.
 */
package com.BelvoNix.BeyondYnth;

import android.content.Context;
import android.net.ConnectivityManager;

import com.BelvoNix.engine.NativeEngine;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play Games through GameHelper: sign-in at start, scores and ranks, achievements, screens, sign-out, reconnect-required. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
	@Before
	public void freshHelper()
	{
		// gameHelper is static and outlives activities that were never destroyed
		ReflectionHelpers.setStaticField(BeyondYnth.class, "gameHelper", null);
		// Drops calls recorded by earlier activity setups, so the first gpgCalls here starts
		// empty.
		NativeEngine.clear();
	}

	private static List<String> gpgCalls()
	{
		// Runs main-looper work that is due now, so reports posted to the main thread are recorded
		// before the list is read.
		ShadowLooper.idleMainLooper();
		List<String> calls = NativeEngine.calls().stream().filter(c -> c.startsWith("nativeGPG")).collect(Collectors.toList());
		NativeEngine.clear();
		return calls;
	}

	@Test
	public void signedInPlayerPostsScoresGetsRanksAndSignsOut()
	{
		ActivityController<BeyondYnth> controller = Robolectric.buildActivity(BeyondYnth.class).setup();
		ShadowActivity game = shadowOf(controller.get());
		// Sign-in at start reports signed out first and then signed in, in that order.
		assertEquals(Arrays.asList("nativeGPGLogin(false)", "nativeGPGLogin(true)"), gpgCalls());

		BeyondYnth.GPGLeaderboardPostScore("board", 500);
		assertEquals(Arrays.asList("nativeGPGRankReceived(board, 1)"), gpgCalls());
		BeyondYnth.GPGLeaderboardPostScore("board", 300);
		// The lower second score ranks behind the 500 already posted, so it gets rank 2.
		assertEquals(Arrays.asList("nativeGPGRankReceived(board, 2)"), gpgCalls());
		BeyondYnth.GPGAchievementUpdateProgression("ach", 40);
		assertEquals(40, (int) Games.Achievements.steps.get("ach"));

		BeyondYnth.GPGOpenAchievements();
		BeyondYnth.GPGOpenLeaderboards();
		// Both screens start for result with RC_GPGDIALOG, and they are read back in the order
		// they were opened.
		assertEquals(BeyondYnth.RC_GPGDIALOG, game.getNextStartedActivityForResult().requestCode);
		assertEquals(BeyondYnth.RC_GPGDIALOG, game.getNextStartedActivityForResult().requestCode);

		BeyondYnth.GPGSetOnline(false);
		assertFalse(BeyondYnth.GPGIsOnline());
		// Going offline records nothing at once; the signed-out report comes only after the looper
		// clock moves 500 ms.
		assertEquals(Arrays.asList(), gpgCalls());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("nativeGPGLogin(false)"), gpgCalls());
		BeyondYnth.GPGSetOnline(true);
		// Coming back online reports signed in without any clock advance.
		assertEquals(Arrays.asList("nativeGPGLogin(true)"), gpgCalls());

		// The player signed out on a games screen: no more sign-in at start.
		controller.get().onActivityResult(BeyondYnth.RC_GPGDIALOG, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		controller.pause().stop().start();
		// The restart reports signed out twice and never signed in, because the reconnect-required
		// result turned sign-in at start off.
		assertEquals(Arrays.asList("nativeGPGLogin(false)", "nativeGPGLogin(false)"), gpgCalls());
		assertFalse(BeyondYnth.GPGIsOnline());
	}

	@Test
	public void withoutANetworkSignInFailsWithANetworkError()
	{
		// With no active network, the sign-in tried at start fails.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		BeyondYnth game = Robolectric.buildActivity(BeyondYnth.class).setup().get();
		assertEquals(Arrays.asList("nativeGPGLogin(false)", "nativeGPGLogin(false)"), gpgCalls());
		// The helper is a private static field, so it is read by reflection.
		GameHelper helper = ReflectionHelpers.getStaticField(BeyondYnth.class, "gameHelper");
		assertTrue(helper.hasSignInError());
		assertTrue(helper.getSignInError().toString().contains("NETWORK_ERROR"));

		// Signed out, scores and screens are dropped.
		BeyondYnth.GPGLeaderboardPostScore("offline", 10);
		BeyondYnth.GPGOpenAchievements();
		// While signed out, posting a score and opening a screen record no native call, and no
		// activity is started.
		assertEquals(Arrays.asList(), gpgCalls());
		assertNull(shadowOf(game).getNextStartedActivity());
	}
}
