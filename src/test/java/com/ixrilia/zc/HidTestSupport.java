/*
 * Helpers for the HID tests. addDevice and removeDevice change Robolectric's input manager, and
 * find runs the library's device search for one URI. key and motion build the events a device
 * sends. Recorder logs a controller's reports as the strings the tests compare.
 */
package com.ixrilia.zc;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Input devices, events and a controller listener for the HID tests. */
public final class HidTestSupport {
	private HidTestSupport() {
	}

	/** Adds an input device to Robolectric's input manager; each axis ranges -1..1 with flat 0.1. */
	public static void addDevice(int id, String name, int sources, int keyboardType, int... axes) {
		InputDevice.Builder b = new InputDevice.Builder().setId(id).setName(name)
				.setSources(sources).setKeyboardType(keyboardType);
		for (int axis : axes)
			b.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
				.addInputDevice(b.build());
	}

	/**
	 * Removes the device from the input manager, so a later search no longer finds it.
	 */
	public static void removeDevice(int id) {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class))
				.removeInputDevice(id);
	}

	/** Runs the library's device search and returns the connector with that URI, or null. */
	public static IStreamConnector find(String uri) throws IOException {
		IDeviceSearch search = DeviceFactory.getDeviceSearch();
		search.findDevices(null);
		// Returns the first connector whose URI matches exactly.
		for (IStreamConnector c : search.getStreamConnectorList())
			if (uri.equals(c.getUri()))
				return c;
		return null;
	}

	public static KeyEvent key(int action, int keyCode, int repeat, int deviceId) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; meta state and scan code are 0; repeat count and
		// device id come from the caller.
		return new KeyEvent(now, now, action, keyCode, repeat, 0, deviceId, 0);
	}

	/** A joystick move of the device to the given axis values (axis, value, axis, value...). */
	public static MotionEvent motion(int deviceId, float... axisValues) {
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		pp.id = 0;
		pp.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		// Values come in (axis, value) pairs, with the axis number stored as a float; an odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < axisValues.length; i += 2)
			pc.setAxisValue((int) axisValues[i], axisValues[i + 1]);
		long now = SystemClock.uptimeMillis();
		// One pointer, no meta or button state, precision 1, from a joystick source with the given
		// device id.
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] {pp}, new MotionEvent.PointerCoords[] {pc},
				0, 0, 1f, 1f, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
	}

	/** Records what the controller reports, e.g. "pressed 1/6" (button id / game action). */
	public static final class Recorder implements IButtonListener, IJoystickListener, IStatusListener {
		/**
		 * Synchronized so a listener call on another thread and the test's reads of the list do
		 * not race.
		 */
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		/**
		 * Registers for buttons, joysticks and status at once, so every kind of report is logged
		 * from construction on.
		 */
		public Recorder(Controller c) {
			c.addButtonListener(this);
			c.addJoystickListener(this);
			c.addStatusListener(this);
		}
		public void buttonPressed(ButtonEvent e) {
			events.add("pressed " + e.getButtonID() + "/" + e.getButtonGameAction());
		}
		public void buttonReleased(ButtonEvent e) {
			events.add("released " + e.getButtonID() + "/" + e.getButtonGameAction());
		}
		public void joystickMoved(JoystickEvent e) {
			// Both axes are scaled to -128..127, so full deflection gives 127 or -128.
			events.add("joystick " + e.getScaledX(-128, 127) + "," + e.getScaledY(-128, 127));
		}
		public void connected(ControllerEvent e) {
			events.add("connected");
		}
		public void disconnected(DisconnectEvent e) {
			events.add("disconnected");
		}
		/**
		 * Battery updates are not logged.
		 */
		public void batteryUpdate(BatteryEvent e) {
		}
	}
}
