/*
 * Sends events through the game's mogaController on a Robolectric-built BeyondYnth and checks the
 * engine calls and the wake lock. A connection state is reported and leaves the lock held, and
 * buttons and joystick moves reach the engine. A disconnection is reported and leaves the lock
 * released. While paused nothing arrives; after resume keys arrive again and the latest lock is
 * held; after destroy no latest lock is held.
 */
package com.BelvoNix.BeyondYnth;

import android.os.PowerManager;

import com.BelvoNix.engine.NativeEngine;
import com.bda.controller.Controller;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The MOGA controller joined at start: keys, motion, connection state, wake lock, pause/resume/exit. */
@RunWith(RobolectricTestRunner.class)
public class MogaTest
{
	private BeyondYnth game;

	/** Delivers the events through the controller, then waits for the GL thread to pass them to the engine. */
	private List<String> deliver(Controller moga, Object... events) throws InterruptedException
	{
		// Cleared first, so the returned list holds only the calls these events caused.
		NativeEngine.clear();
		for (Object event : events)
			moga.deliver(event);
		// Main-looper work runs first, then the marker is queued and awaited on the GL thread, so
		// events passed through both threads have reached the engine before the calls are read.
		ShadowLooper.idleMainLooper();
		final CountDownLatch done = new CountDownLatch(1);
		game.mGLView.queueEvent(() -> done.countDown());
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return NativeEngine.calls();
	}

	@Test
	public void controllerEventsReachTheEngineWhileTheGameRuns() throws Exception
	{
		ActivityController<BeyondYnth> controller = Robolectric.buildActivity(BeyondYnth.class).setup();
		game = controller.get();
		Controller moga = game.mogaController;

		assertEquals(Arrays.asList("nativeMogaConnected(true)", "nativeButtonPressed(96, true)", "nativeButtonPressed(96, false)"),
				deliver(moga, new StateEvent(1, 1), new KeyEvent(KeyEvent.ACTION_DOWN, 96), new KeyEvent(KeyEvent.ACTION_UP, 96)));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals(Arrays.asList("nativeJoystickMoved(0.5, -0.25)"),
				deliver(moga, new MotionEvent(0.5f, -0.25f), new StateEvent(4, 1), new MotionEvent(0.5f, -0.25f)));
		// StateEvent(1, 0) is expected as nativeMogaConnected(false), after which the lock is
		// released.
		assertEquals(Arrays.asList("nativeMogaConnected(false)"), deliver(moga, new StateEvent(1, 0)));
		assertFalse(lock.isHeld());

		controller.pause();
		// While paused, a key is expected to reach nothing.
		assertEquals(Arrays.asList(), deliver(moga, new KeyEvent(KeyEvent.ACTION_DOWN, 97)));
		controller.resume();
		assertEquals(Arrays.asList("nativeButtonPressed(97, true)"), deliver(moga, new KeyEvent(KeyEvent.ACTION_DOWN, 97)));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause().stop().destroy();
		// Delivered after destroy, and the latest wake lock is still expected to be released
		// afterwards.
		moga.deliver(new KeyEvent(KeyEvent.ACTION_DOWN, 98));
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
