/*
 * Drives a Robolectric-built BeyondYnth activity through start-up, renderer callbacks, touch and
 * key input, pause and resume, music, sound effects and device helpers. Each behaviour is checked
 * by the call list NativeEngine records, and sound effects also by the calls a shadow SoundPool
 * records. The @Before method resets static sound and pause state, builds a fresh activity and
 * clears both records, so each test sees only its own calls. Input is handed to the engine on the
 * GL thread, so input tests read the calls through engineAfterGlThread, which first waits for that
 * thread.
 */
package com.BelvoNix.BeyondYnth;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.BelvoNix.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's own jobs, run on BeyondYnth as Robolectric starts it: start, renderer, input, lifecycle, audio, device helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTest.RecordingSoundPool.class)
public class GameTest
{
	/** Records what the sound manager asks of its SoundPool, which Robolectric leaves native. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool
	{
		/**
		 * Static, so one list serves every shadow instance; start() clears it, and the tests
		 * compare its readable entries as a whole list.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected int _load(java.io.FileDescriptor fd, long offset, long length, int priority) { calls.add("load"); return 1; }
		@Implementation
		protected int _play(int soundID, float left, float right, int priority, int loop, float rate, int playerId)
		{
			// The stream id returned is the list size after adding, so ids rise with each play;
			// after one load and two plays the second play returns 3.
			calls.add("play " + soundID + " " + loop);
			return calls.size();
		}
		@Implementation
		protected void setRate(int streamID, float rate) { calls.add("rate " + streamID + " " + rate); }
		@Implementation
		protected void setVolume(int streamID, float left, float right) { calls.add("volume " + streamID + " " + left + " " + right); }
		@Implementation
		protected void stop(int streamID) { calls.add("stop " + streamID); }
		@Implementation
		protected void autoPause() { calls.add("autoPause"); }
		@Implementation
		protected void autoResume() { calls.add("autoResume"); }
	}

	/**
	 * Kept so tests can step this same activity through pause, resume and window focus.
	 */
	private ActivityController<BeyondYnth> controller;
	private BeyondYnth game;

	@Before
	public void start()
	{
		// The sound manager singleton and both pause flags are static, so building a new activity
		// does not reset them; they are cleared here first.
		ReflectionHelpers.setStaticField(Y2SoundManagerAndroid.class, "_instance", null);
		ReflectionHelpers.setStaticField(BeyondYnth.class, "mPaused", false);
		ReflectionHelpers.setStaticField(BeyondYnth.class, "mWaitingForResumeOnWindowFocus", false);
		controller = Robolectric.buildActivity(BeyondYnth.class).setup();
		game = controller.get();
		// Cleared after setup, so the calls made during start-up appear in no test's expected
		// list.
		NativeEngine.clear();
		RecordingSoundPool.calls.clear();
	}

	/** Waits until the GL thread has run every event queued before this call. */
	private List<String> engineAfterGlThread() throws InterruptedException
	{
		// GLSurfaceView runs queued events in order, so once this marker has run, every event
		// queued earlier has run too; the assertion fails after 10 seconds.
		final CountDownLatch done = new CountDownLatch(1);
		game.mGLView.queueEvent(new Runnable() { public void run() { done.countDown(); } });
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return NativeEngine.calls();
	}

	/**
	 * Builds a touchscreen event from x,y pairs, one pointer per pair with ids 0, 1 and so on and
	 * pressure 1; touch(ACTION_MOVE, 11, 21, 31, 41) gives pointer 0 at (11, 21) and pointer 1 at
	 * (31, 41). A trailing odd value is dropped by the integer division.
	 */
	private static MotionEvent touch(int action, float... xy)
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void startShowsTheGlViewFullScreenInLandscape()
	{
		assertTrue(shadowOf(game).getContentView() instanceof BYGLSurfaceView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(BeyondYnth.canVibrate());
		// LVL_ACCESS is still false right after setup; under Robolectric the licence check
		// refuses, as LicenceTest also expects.
		assertFalse(game.LVL_ACCESS);
		assertNotNull(ReflectionHelpers.getStaticField(BeyondYnth.class, "gameHelper"));
	}

	@Test
	@Config(qualifiers = "navexposed")
	public void rendererInitsOnceThenRecreatesResizesAndRenders() throws Exception
	{
		// With this flag set, the expected list has nativeInit after the first onSurfaceCreated
		// and nativeRecreateSurface after the second.
		ReflectionHelpers.setStaticField(BYRenderer.class, "firstSurfaceCreated", true);
		// The manufacturer and model strings and the navexposed qualifier are in place before the
		// callbacks; the expected list puts nativeSetXperiaSliderOpen(true) before each surface
		// call.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Sony Ericsson");
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "R800i");
		BYRenderer renderer = ((BYGLSurfaceView) game.mGLView).mRenderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 720);
		renderer.onDrawFrame(null);
		// nativeInit is expected with the APK path, the files directory and 0.0 as its third
		// argument.
		String apk = game.getPackageManager().getApplicationInfo("com.BelvoNix.BeyondYnth", 0).sourceDir;
		assertEquals(Arrays.asList("nativeSetXperiaSliderOpen(true)",
				"nativeInit(" + apk + ", " + game.getFilesDir().getAbsolutePath() + ", 0.0)",
				"nativeSetXperiaSliderOpen(true)", "nativeRecreateSurface()",
				"nativeResize(1280, 720)", "nativeRender()"), NativeEngine.calls());
	}

	@Test
	public void touchesReachTheEngineOnlyOnceLicensed() throws Exception
	{
		View view = game.mGLView;
		// Unlicensed, the touch is not consumed and the engine gets nothing.
		assertFalse(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
		assertEquals(Arrays.asList(), engineAfterGlThread());

		game.LVL_ACCESS = true;
		// the engine's touches are reset on the GL thread, not on the UI thread while it renders
		final CountDownLatch rendering = new CountDownLatch(1);
		// Blocks the GL thread so the first licensed touch can be seen still waiting in the queue.
		// The call list stays empty until the latch is released, which shows the reset and the
		// touch run on the GL thread.
		game.mGLView.queueEvent(new Runnable() { public void run() { try { rendering.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { } } });
		assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20)));
		assertEquals(Arrays.asList(), NativeEngine.calls());
		rendering.countDown();
		// The action carries pointer index 1 in its index bits, so only the second pointer, at
		// (30, 40), is expected as a new touch with id 1.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		// A move is expected to report every pointer, while the indexed pointer-up reports only
		// pointer 1.
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		// After the final up, the expected list ends with nativeTouchUp for pointer 0 and then two
		// nativeResetTouches calls.
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 11, 21));
		assertEquals(Arrays.asList("nativeResetTouches()", "nativeTouchDown(10.0, 20.0, 0)", "nativeTouchDown(30.0, 40.0, 1)",
				"nativeTouchDragged(11.0, 21.0, 0)", "nativeTouchDragged(31.0, 41.0, 1)", "nativeTouchUp(31.0, 41.0, 1)",
				"nativeTouchUp(11.0, 21.0, 0)", "nativeResetTouches()", "nativeResetTouches()"), engineAfterGlThread());
	}

	@Test
	public void keysAndGamepadReachTheEngine() throws Exception
	{
		View view = game.mGLView;
		// Unlicensed, even a gamepad key is not consumed.
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		game.LVL_ACCESS = true;
		// 96 and 29 in the expected list are the Android codes of BUTTON_A and A; the second
		// argument is 1 for down and 0 for up.
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		assertTrue(view.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
		// The view returns false here, yet the expected list still has nativeKeyPressed(29, 1) for
		// this key.
		assertFalse(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// Back with ALT held is consumed by the view, unlike the plain back sent to the activity
		// further down, which finishes it.
		KeyEvent altBack = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON);
		assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, altBack));
		MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
		axes.setAxisValue(MotionEvent.AXIS_BRAKE, 0.6f);
		axes.setAxisValue(MotionEvent.AXIS_GAS, 0.5f);
		// The last entries of the expected list come from the alt-back key and this one joystick
		// event carrying brake 0.6 and gas 0.5.
		view.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
				new MotionEvent.PointerCoords[] { axes }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
		assertEquals(Arrays.asList("nativeKeyPressed(96, 1)", "nativeKeyPressed(96, 0)", "nativeKeyPressed(29, 1)",
				"nativeKeyPressed(10004, 1)", "nativeKeyPressed(10104, 1)", "nativeKeyPressed(10105, 0)"), engineAfterGlThread());

		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Advancing the main looper by 500 ms runs posted and delayed work before the decor view's
		// visibility is read.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(5894, game.getWindow().getDecorView().getSystemUiVisibility());
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}

	@Test
	public void pauseAndResumeReachTheEngineAndSounds() throws Exception
	{
		// The expected order is interruptAll and nativeOnPause, then resumeAll and nativeOnResume,
		// and the pool is expected to be auto-paused and auto-resumed once each.
		controller.pause().resume();
		controller.windowFocusChanged(true);
		assertEquals(Arrays.asList("interruptAll()", "nativeOnPause()", "resumeAll()", "nativeOnResume()"), engineAfterGlThread());
		assertEquals(Arrays.asList("autoPause", "autoResume"), RecordingSoundPool.calls);
		// Only the immersive-sticky bit of the content view's visibility is compared, so other
		// flags are free to differ.
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, game.findViewById(android.R.id.content).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Test
	public void musicPlaysAnAssetAndReportsItsCompletion()
	{
		// Every data source gets a 1000 ms duration and no preparation delay, so the shadow
		// players can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Y2AudioPlayer missing = new Y2AudioPlayer(6);
		// A missing asset does not play and is reported at once as complete, under the player's id
		// 6.
		missing.play("missing.ogg");
		assertFalse(missing.isPlaying());
		assertEquals(Arrays.asList("nativeMusicPlayerComplete(6)"), NativeEngine.calls());
		NativeEngine.clear();

		Y2AudioPlayer music = new Y2AudioPlayer(7);
		// The volume is set before play, yet it is expected on the player that play creates, 0.5
		// on the left channel.
		music.setVolume(0.5f);
		music.play("sound.ogg");
		// The private field is read so the volumes the shadow records can be checked on the real
		// player object.
		MediaPlayer player = ReflectionHelpers.getField(music, "_music");
		assertTrue(music.isPlaying());
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		music.pause();
		assertFalse(music.isPlaying());
		music.resume();
		music.setVolume(0.25f);
		assertEquals(0.25f, shadowOf(player).getRightVolume(), 0);
		// Completion ends playing and is reported under id 7.
		shadowOf(player).invokeCompletionListener();
		assertFalse(music.isPlaying());
		assertEquals(Arrays.asList("nativeMusicPlayerComplete(7)"), NativeEngine.calls());

		// A second play puts a new player in the field; stop is expected to leave that player's
		// shadow in the END state.
		music.play("sound.ogg");
		MediaPlayer second = ReflectionHelpers.getField(music, "_music");
		music.stop();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	@Test
	public void soundsLoadPlayAndChangeTheirStreams()
	{
		Y2SoundManagerAndroid sounds = Y2SoundManagerAndroid.getInstance();
		// A missing file loads as 0. The shadow's _load would have returned 1, and the recorded
		// list holds a single "load", so the missing file never reached the pool.
		assertEquals(0, sounds.sound_load("missing.ogg"));
		int id = sounds.sound_load("sound.ogg");
		assertEquals(1, id);
		// The expected entries show false played with loop 0 and true with loop -1.
		sounds.sound_play(id, 1, 0.5f, 1, false);
		// This is the id the shadow returned, 3 here, because one load and one play were recorded
		// before it.
		int stream = sounds.sound_play(id, 1, 1, 1, true);
		sounds.sound_setRate(stream, 1.5f);
		sounds.sound_setVolume(stream, 0.2f, 0.3f);
		sounds.sound_stop(stream);
		assertEquals(Arrays.asList("load", "play 1 0", "play 1 -1", "rate " + stream + " 1.5", "volume " + stream + " 0.2 0.3", "stop " + stream), RecordingSoundPool.calls);
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void deviceHelpersFollowTheDevice()
	{
		// Under the xlarge qualifier isTablet is expected true; isTV is false until the mode type
		// is changed just below.
		assertTrue(BeyondYnth.isTablet());
		assertFalse(BeyondYnth.isTV());
		shadowOf((UiModeManager) game.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(BeyondYnth.isTV());
		// The strings are set directly on Build's static fields; isAmazonBox is expected true for
		// them and isMotorola false.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "AFTS");
		assertTrue(BeyondYnth.isAmazonBox());
		assertFalse(BeyondYnth.isMotorola());

		assertTrue(BeyondYnth.BYhasNetworkConnection());
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(BeyondYnth.BYhasNetworkConnection());

		BeyondYnth.vibrate();
		// A vibrate call is expected to ask for 250 ms.
		assertEquals(250, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		String url = "https://www.youtube.com/watch?v=abc";
		BeyondYnth.openURL(url);
		// While nothing resolves the app-scheme intent, openURL is expected to start a view of the
		// web URL itself.
		assertEquals(Uri.parse(url), shadowOf(game).getNextStartedActivity().getData());
		Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc"));
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "video.player";
		player.activityInfo.name = "Player";
		// Once a package resolves the app-scheme intent built above, the same URL is expected to
		// open that intent instead.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(video, player);
		BeyondYnth.openURL(url);
		assertEquals(video.getData(), shadowOf(game).getNextStartedActivity().getData());
		BeyondYnth.openURL("https://example.org/page");
		assertEquals(Uri.parse("https://example.org/page"), shadowOf(game).getNextStartedActivity().getData());
		// Each started intent was taken in turn, so none remain.
		assertNull(shadowOf(game).getNextStartedActivity());

		BeyondYnth.BYterminate();
		// The kill is recorded by ShadowProcess instead of ending the test process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// A second activity has its vibrator service removed from its base context before setup
		// runs, and canVibrate then reports false.
		ActivityController<BeyondYnth> noVibrator = Robolectric.buildActivity(BeyondYnth.class);
		((ShadowContextImpl) Shadow.extract(noVibrator.get().getBaseContext())).removeSystemService(Context.VIBRATOR_SERVICE);
		noVibrator.setup();
		assertFalse(BeyondYnth.canVibrate());
	}
}
