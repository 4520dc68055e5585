package com.ixrilia.zc;

import static com.ixrilia.zc.HidTestSupport.addDevice;
import static com.ixrilia.zc.HidTestSupport.find;
import static com.ixrilia.zc.HidTestSupport.key;
import static com.ixrilia.zc.HidTestSupport.motion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.hid.android.HidButton;
import com.ixrilia.zc.hid.android.HidEvent;
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.HidEventConfigure;
import com.ixrilia.zc.hid.android.HidEventConfigureManager;
import com.ixrilia.zc.hid.android.HidJoystick;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AndroidHidEventAdapterTest {
	/**
	 * Short names for the two key actions used in every key event below.
	 */
	private static final int DOWN = KeyEvent.ACTION_DOWN, UP = KeyEvent.ACTION_UP;

	@Test
	public void gamepadIsFoundConnectedRoutedAndDisconnectedWhenItGoesAway() throws Exception {
		addDevice(21, "Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK,
				InputDevice.KEYBOARD_TYPE_NONE, MotionEvent.AXIS_X, MotionEvent.AXIS_Y);
		// The device id is the last part of the URI, and it is also appended to the name.
		IStreamConnector pad = find("hid://gamepad/21");
		assertEquals("Pad(21)", pad.getName());
		Controller c = new Controller(1);
		HidTestSupport.Recorder r = new HidTestSupport.Recorder(c);
		c.connect(pad);
		Configuration cfg = c.getConfiguration();
		// The default gamepad configuration gives 39 buttons and one joystick for the two axes.
		assertEquals(39, cfg.getButtonCount());
		assertEquals(ButtonEvent.BUTTON_B, cfg.getButtonGameAction(1));
		assertEquals("B", cfg.getButtonLabel(1));
		assertEquals(1, cfg.getJoystickCount());

		ActivityController<IxriliaActivity> ac = Robolectric.buildActivity(IxriliaActivity.class).setup();
		IxriliaActivity a = ac.get();
		assertTrue(a.dispatchKeyEvent(key(DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 21)));
		// The repeat count of 1 adds no second press to the recorded events.
		a.dispatchKeyEvent(key(DOWN, KeyEvent.KEYCODE_BUTTON_B, 1, 21));	// auto-repeat
		a.dispatchKeyEvent(key(UP, KeyEvent.KEYCODE_BUTTON_B, 0, 21));
		// a TYPE_JS1 controller takes but does not report buttons past the first four
		assertTrue(a.dispatchKeyEvent(key(DOWN, KeyEvent.KEYCODE_BUTTON_START, 0, 21)));
		// flat 0.1 is cut off and the rest scaled to the full range
		assertTrue(a.dispatchGenericMotionEvent(motion(21, MotionEvent.AXIS_X, 1f, MotionEvent.AXIS_Y, -1f)));
		// Button B is id 1 with game action 6. The full-scale axis values 1 and -1 come out as 127
		// and -128 of -128..127. The START press appears nowhere.
		assertEquals(Arrays.asList("connected", "pressed 1/6", "released 1/6", "joystick 127,-128"), r.events);

		// The device leaves the input manager before the detach notice, which then returns true
		// and disconnects the controller.
		HidTestSupport.removeDevice(21);
		// what the USB/Bluetooth detach broadcast runs for each connected adapter
		assertTrue(((AndroidHidEventAdapter) pad).notifyUsbDeviceDetached());
		assertFalse(c.isConnected());
		// Once the controller is disconnected, the manager no longer consumes key events from
		// device 21.
		assertFalse(HidEventAdapterManager.getInstance().dispatchKeyEvent(key(DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 21)));
		assertEquals("disconnected", r.events.get(r.events.size() - 1));
		// The search no longer lists a removed device.
		assertNull(find("hid://gamepad/21"));
		ac.pause();
	}

	@Test
	public void configuredSticksMovingTogetherAreAllReportedAndAConfigurationWithoutSticksConnects() throws Exception {
		// Four axes, which the configuration below pairs into two sticks.
		addDevice(24, "Twin Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE,
				MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ);
		// A gamepad with no axes at all.
		addDevice(25, "Bare Pad", InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);
		// Configurations are matched by device name; this one has no buttons and two joysticks,
		// each built over two of the device's axes.
		HidEventConfigure twin = new HidEventConfigure(Collections.singleton("Twin Pad"), HidEvent.DEVICE_TYPE_GAMEPAD,
				new ArrayList<HidButton>(), Arrays.asList(
						new HidJoystick(MotionEvent.AXIS_X, 1f, -1f, 0f, MotionEvent.AXIS_Y, 1f, -1f, 0f),
						new HidJoystick(MotionEvent.AXIS_Z, 1f, -1f, 0f, MotionEvent.AXIS_RZ, 1f, -1f, 0f)));
		// The Bare Pad configuration passes null for its joysticks.
		HidEventConfigure bare = new HidEventConfigure(Collections.singleton("Bare Pad"), HidEvent.DEVICE_TYPE_GAMEPAD,
				new ArrayList<HidButton>(), null);
		HidEventConfigureManager.addConfigure(twin);
		HidEventConfigureManager.addConfigure(bare);
		// Removing both configurations in finally keeps them from staying registered after the
		// test.
		try {
			Controller c = new Controller(1, Controller.TYPE_GP1);
			HidTestSupport.Recorder r = new HidTestSupport.Recorder(c);
			c.connect(find("hid://gamepad/24"));
			// Both configured sticks are used.
			assertEquals(2, c.getConfiguration().getJoystickCount());
			// both sticks released at once
			HidEventAdapterManager.getInstance().dispatchGenericMotionEvent(motion(24, MotionEvent.AXIS_X, 1f, MotionEvent.AXIS_RZ, -1f));
			HidEventAdapterManager.getInstance().dispatchGenericMotionEvent(motion(24, MotionEvent.AXIS_X, 0f, MotionEvent.AXIS_RZ, 0f));
			// One move of X and RZ together gives one event per stick: 127,0 for the first and
			// 0,-128 for the second. The move back to rest reports both sticks at 0,0.
			assertEquals(Arrays.asList("connected", "joystick 127,0", "joystick 0,-128", "joystick 0,0", "joystick 0,0"), r.events);
			c.disconnect();

			Controller bareController = new Controller(2);
			bareController.connect(find("hid://gamepad/25"));
			// A configuration without sticks still connects.
			assertTrue(bareController.isConnected());
			bareController.disconnect();
		} finally {
			HidEventConfigureManager.removeConfigure(twin);
			HidEventConfigureManager.removeConfigure(bare);
		}
	}

	@Test
	public void keyboardCheckDialogMarksArcadeOrKeyboard() throws Exception {
		ActivityController<IxriliaActivity> ac = Robolectric.buildActivity(IxriliaActivity.class).setup();
		IxriliaActivity a = ac.get();
		// Two alphabetic keyboards with the same name, told apart only by their ids.
		addDevice(22, "Keys", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
		addDevice(23, "Keys", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);

		// W then E is a key pair of an arcade encoder
		Controller arcade = connectAnswering(find("hid://keyboard/22"), 22, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E);
		// Answered as an arcade encoder, the keyboard gets 12 buttons.
		assertEquals(12, arcade.getConfiguration().getButtonCount());
		HidTestSupport.Recorder r = new HidTestSupport.Recorder(arcade);
		// X and Z are the two keys of arcade slot 2, button 9 (DOWN): each key down toggles it
		assertTrue(a.dispatchKeyEvent(key(DOWN, KeyEvent.KEYCODE_X, 0, 22)));
		a.dispatchKeyEvent(key(UP, KeyEvent.KEYCODE_X, 0, 22));
		a.dispatchKeyEvent(key(DOWN, KeyEvent.KEYCODE_Z, 0, 22));
		// Down X presses button 9, up X is ignored, and down Z releases it.
		assertEquals(Arrays.asList("pressed 9/2", "released 9/2"), r.events);

		// Enter answers the dialog as a plain keyboard, which gets 25 buttons.
		Controller keyboard = connectAnswering(find("hid://keyboard/23"), 23, KeyEvent.KEYCODE_ENTER);
		assertEquals(25, keyboard.getConfiguration().getButtonCount());
		r = new HidTestSupport.Recorder(keyboard);
		a.dispatchKeyEvent(key(DOWN, KeyEvent.KEYCODE_X, 0, 23));
		a.dispatchKeyEvent(key(UP, KeyEvent.KEYCODE_X, 0, 23));
		// On the plain keyboard, X is button 0 with action 5, pressed on down and released on up.
		assertEquals(Arrays.asList("pressed 0/5", "released 0/5"), r.events);
		arcade.disconnect();
		keyboard.disconnect();
		ac.pause();
	}

	/** Connects on another thread, as the check dialog waits for the user, and presses the keys on it. */
	private static Controller connectAnswering(final IStreamConnector keys, int deviceId, int... answer)
			throws Exception {
		final Controller c = new Controller(1);
		// A one-element array lets the thread hand its exception back to this one.
		final Exception[] failure = new Exception[1];
		Thread t = new Thread() {
			public void run() {
				try {
					c.connect(keys);
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		// Notes the latest dialog before connecting, so a dialog that was already shown is not
		// taken for this connect's dialog.
		Dialog d, before = ShadowDialog.getLatestDialog();
		t.start();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// One 10 s deadline covers both waits below.
		long deadline = System.currentTimeMillis() + 10000;
		// Waits until the latest dialog is a newer one and is a HidDeviceCheckDialog.
		while ((d = ShadowDialog.getLatestDialog()) == before || !(d instanceof HidDeviceCheckDialog)) {
			// If the thread ended without showing the dialog, its exception is rethrown if it has
			// one; otherwise an IllegalStateException is thrown.
			if (!t.isAlive() || System.currentTimeMillis() > deadline)
				throw failure[0] != null ? failure[0] : new IllegalStateException("no check dialog");
			// Runs main-thread work, such as showing the dialog, while the other thread waits.
			main.idle();
			Thread.sleep(10);
		}
		// Each answer key is sent down and then up, with the keyboard's device id.
		for (int k : answer) {
			d.dispatchKeyEvent(key(DOWN, k, 0, deviceId));
			d.dispatchKeyEvent(key(UP, k, 0, deviceId));
		}
		// Keeps the main looper running while connect finishes, joining in 50 ms steps until the
		// thread ends or the deadline passes.
		while (t.isAlive() && System.currentTimeMillis() < deadline) {
			main.idle();
			t.join(50);
		}
		// Fails if the thread is still alive after the deadline.
		assertFalse("connect still waits for the user", t.isAlive());
		// An exception from connect is rethrown only after the thread has ended.
		if (failure[0] != null)
			throw failure[0];
		return c;
	}
}
