/*
 * Adapts one Android input device, a gamepad or a keyboard picked by its numeric device id, into a
 * controller that reports button presses and joystick moves. On connect it settles the device
 * type, builds a button and joystick layout from a loaded HID configuration or from built-in
 * defaults, fills the lookup tables, registers itself with the shared adapter manager and fires
 * the connection event. After that the Android key and motion callbacks are routed here, filtered
 * by device id, translated through the tables and forwarded as fire_* calls on the controller. A
 * static broadcast receiver reacts to USB-detach and Bluetooth-disconnect broadcasts by running a
 * retrying task that disconnects every registered adapter whose device id has vanished. The type
 * the user picked for a keyboard URI is cached statically so that reconnecting the same URI skips
 * the choice.
 */
package com.ixrilia.zc;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.internal.AndroidLibUtil;
import com.ixrilia.zc.InputDeviceZC.MotionRangeZC;
import com.ixrilia.zc.hid.android.ArcadeButton;
import com.ixrilia.zc.hid.android.HidButton;
import com.ixrilia.zc.hid.android.HidEvent;
import com.ixrilia.zc.hid.android.HidEventAdapterManager;
import com.ixrilia.zc.hid.android.HidEventConfigure;
import com.ixrilia.zc.hid.android.HidEventConfigureManager;
import com.ixrilia.zc.hid.android.HidJoystick;
import com.ixrilia.zc.hid.android.IHidEventAdapter;
import com.ixrilia.zc.ui.android.HidDeviceCheckDialog;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Instances are made by createInstance or by the checking constructor, and connect must follow
 * setController. The key and motion callbacks need connect to have run first, because they read
 * zc_ and the tables it fills.
 */
class AndroidHidEventAdapter extends EventAdapter implements IHidEventAdapter {
	private static final String TAG = AndroidHidEventAdapter.class.getSimpleName();
	private static final Logger log_ = Logger.getLogger(TAG);
	static {
		// With a null level, java.util.logging makes this logger take its effective level from its
		// parent, the global logger.
		log_.setParent(Logger.getLogger("global"));
		log_.setLevel(null);
	}
	/**
	 * DEFAULT_BUTTON_CNT matches the 39 gamepad entries, indices 0 to 38, set in
	 * setDefaultButtonConf.
	 */
	private static final int
			DEFAULT_BUTTON_CNT = 39,
			HID_DEVICE_UNKNOWN = -1;
	/**
	 * When set, connect takes the device name from name_ instead of asking InputDeviceZC. The
	 * device must still be found there later if the default joystick layout is built.
	 */
	static boolean TESTMODE = false;
	static IStreamConnector createInstance(String uri, String name) {
		log_.info("createInstance() " + uri + "," + name);
		int id = -1;
		if (uri.startsWith("hid://gamepad/")) {
			id = Integer.valueOf(uri.substring(14));
		} else if (uri.startsWith("hid://keyboard/")) {
			id = Integer.valueOf(uri.substring(15));
		} else {
			return null;
		}
		return new AndroidHidEventAdapter(uri, id, name);
	}
	/**
	 * Builds the URI as uri_start plus id, so only the two known prefixes give a known device
	 * type. It then rejects an id that InputDeviceZC does not currently list, after the private
	 * constructor has already run.
	 */
	AndroidHidEventAdapter(int id, String name, String uri_start) {
		this(uri_start + id, id, name);
		if (checkIdExist(id) == false) {
			throw new IllegalArgumentException(STR_NOT_FOUND + id);
		}
	}

	/**
	 * Reads a KeyEvent constant by name through reflection. Below API level 12 (HONEYCOMB_MR1) no
	 * lookup is made, and a failed lookup prints the stack trace; both cases return 0.
	 */
	private static int KeyEvent_get(String str) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			try {
				return KeyEvent.class.getField(str).getInt(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	// looked up by reflection, 0 when not available
	private static final int
		KEYCODE_BUTTON_A = KeyEvent_get("KEYCODE_BUTTON_A"),
		KEYCODE_BUTTON_B = KeyEvent_get("KEYCODE_BUTTON_B"),
		KEYCODE_BUTTON_C = KeyEvent_get("KEYCODE_BUTTON_C"),
		KEYCODE_BUTTON_X = KeyEvent_get("KEYCODE_BUTTON_X"),
		KEYCODE_BUTTON_Y = KeyEvent_get("KEYCODE_BUTTON_Y"),
		KEYCODE_BUTTON_Z = KeyEvent_get("KEYCODE_BUTTON_Z"),
		KEYCODE_BUTTON_L1 = KeyEvent_get("KEYCODE_BUTTON_L1"),
		KEYCODE_BUTTON_R1 = KeyEvent_get("KEYCODE_BUTTON_R1"),
		KEYCODE_BUTTON_L2 = KeyEvent_get("KEYCODE_BUTTON_L2"),
		KEYCODE_BUTTON_R2 = KeyEvent_get("KEYCODE_BUTTON_R2"),
		KEYCODE_BUTTON_THUMBL = KeyEvent_get("KEYCODE_BUTTON_THUMBL"),
		KEYCODE_BUTTON_THUMBR = KeyEvent_get("KEYCODE_BUTTON_THUMBR"),
		KEYCODE_BUTTON_START = KeyEvent_get("KEYCODE_BUTTON_START"),
		KEYCODE_BUTTON_SELECT = KeyEvent_get("KEYCODE_BUTTON_SELECT"),
		KEYCODE_BUTTON_MODE = KeyEvent_get("KEYCODE_BUTTON_MODE"),
		KEYCODE_ESCAPE = KeyEvent_get("KEYCODE_ESCAPE"),
		KEYCODE_BUTTON_1 = KeyEvent_get("KEYCODE_BUTTON_1"),
		KEYCODE_BUTTON_2 = KeyEvent_get("KEYCODE_BUTTON_2"),
		KEYCODE_BUTTON_3 = KeyEvent_get("KEYCODE_BUTTON_3"),
		KEYCODE_BUTTON_4 = KeyEvent_get("KEYCODE_BUTTON_4"),
		KEYCODE_BUTTON_5 = KeyEvent_get("KEYCODE_BUTTON_5"),
		KEYCODE_BUTTON_6 = KeyEvent_get("KEYCODE_BUTTON_6"),
		KEYCODE_BUTTON_7 = KeyEvent_get("KEYCODE_BUTTON_7"),
		KEYCODE_BUTTON_8 = KeyEvent_get("KEYCODE_BUTTON_8"),
		KEYCODE_BUTTON_9 = KeyEvent_get("KEYCODE_BUTTON_9"),
		KEYCODE_BUTTON_10 = KeyEvent_get("KEYCODE_BUTTON_10"),
		KEYCODE_BUTTON_11 = KeyEvent_get("KEYCODE_BUTTON_11"),
		KEYCODE_BUTTON_12 = KeyEvent_get("KEYCODE_BUTTON_12"),
		KEYCODE_BUTTON_13 = KeyEvent_get("KEYCODE_BUTTON_13"),
		KEYCODE_BUTTON_14 = KeyEvent_get("KEYCODE_BUTTON_14"),
		KEYCODE_BUTTON_15 = KeyEvent_get("KEYCODE_BUTTON_15"),
		KEYCODE_BUTTON_16 = KeyEvent_get("KEYCODE_BUTTON_16");

	/**
	 * Only the URI prefix decides the starting device type. Any other prefix leaves it
	 * HID_DEVICE_UNKNOWN, which makes connect fail.
	 */
	private AndroidHidEventAdapter(String uri, int id, String name) {
		uri_ = uri;
		id_ = id;
		name_ = name;
		if (uri_.startsWith("hid://gamepad/")) {
			Log.d(TAG, "HID GAMEPAD :" + name_);
			mDeviceType = HidEvent.DEVICE_TYPE_GAMEPAD;
		} else if (uri_.startsWith("hid://keyboard/")) {
			Log.d(TAG, "HID KEYBOARD :" + name_);
			mDeviceType = HidEvent.DEVICE_TYPE_KEYBOARD;
		}
	}
	private static final void setButtonCodeAndLabel(Configuration configuration, 
														  int index,
														  int code, String label) {
		configuration.setButtonGameAction(index, code);
		configuration.setButtonLabel(index, label);
	}
	/**
	 * Fills the built-in layout of button count, game-action code and label per button index. The
	 * index order must stay in step with setDefaultZKeyCodeTable, which maps Android keys onto
	 * these same indices.
	 */
	private void setDefaultButtonConf(Configuration configuration) {
		switch (mDeviceType) {
		case HidEvent.DEVICE_TYPE_KEYBOARD:
			configuration.setButtonCount(25);
			setButtonCodeAndLabel(configuration, 0, 5, "X");
			setButtonCodeAndLabel(configuration, 1, 6, "C");
			setButtonCodeAndLabel(configuration, 2, 7, "S");
			setButtonCodeAndLabel(configuration, 3, 8, "D");
			setButtonCodeAndLabel(configuration, 4, 9, "F");
			setButtonCodeAndLabel(configuration, 5, 10, "V");
			setButtonCodeAndLabel(configuration, 6, 11, "G");
			setButtonCodeAndLabel(configuration, 7, 12, "B");

			// The I, K, J, L keys and the four arrow keys share codes 1 to 4, so both groups drive
			// the same game actions.
			setButtonCodeAndLabel(configuration, 8, 1, "I");
			setButtonCodeAndLabel(configuration, 9, 2, "K");
			setButtonCodeAndLabel(configuration, 10, 3, "J");
			setButtonCodeAndLabel(configuration, 11, 4, "L");

			setButtonCodeAndLabel(configuration, 12, 1, "UP");
			setButtonCodeAndLabel(configuration, 13, 2, "DOWN");
			setButtonCodeAndLabel(configuration, 14, 3, "LEFT");
			setButtonCodeAndLabel(configuration, 15, 4, "RIGHT");

			setButtonCodeAndLabel(configuration, 16, 102, "1");
			setButtonCodeAndLabel(configuration, 17, 103, "2");
			setButtonCodeAndLabel(configuration, 18, 104, "3");
			setButtonCodeAndLabel(configuration, 19, 105, "4");

			setButtonCodeAndLabel(configuration, 20, 106, "LALT");
			setButtonCodeAndLabel(configuration, 21, 107, "RALT");
			setButtonCodeAndLabel(configuration, 22, 108, "ENTER");
			setButtonCodeAndLabel(configuration, 23, 109, "SPACE");
			setButtonCodeAndLabel(configuration, 24, 110, "TAB");
			break;
		case HidEvent.DEVICE_TYPE_GAMEPAD:
		// Any type other than keyboard or arcade falls through to the gamepad layout.
		default:
			configuration.setButtonCount(DEFAULT_BUTTON_CNT);
			setButtonCodeAndLabel(configuration, 0, 5, "A");
			setButtonCodeAndLabel(configuration, 1, 6, "B");
			setButtonCodeAndLabel(configuration, 2, 7, "C");
			setButtonCodeAndLabel(configuration, 3, 8, "D");
			setButtonCodeAndLabel(configuration, 4, 9, "E");
			setButtonCodeAndLabel(configuration, 5, 10, "F");
			setButtonCodeAndLabel(configuration, 6, 11, "G");
			setButtonCodeAndLabel(configuration, 7, 12, "H");

			setButtonCodeAndLabel(configuration, 8, 1, "UP");
			setButtonCodeAndLabel(configuration, 9, 2, "DOWN");
			setButtonCodeAndLabel(configuration, 10, 3, "LEFT");
			setButtonCodeAndLabel(configuration, 11, 4, "RIGHT");
			setButtonCodeAndLabel(configuration, 12, 31, "CENTER");
			setButtonCodeAndLabel(configuration, 13, 102, "L1");
			setButtonCodeAndLabel(configuration, 14, 103, "R1");
			setButtonCodeAndLabel(configuration, 15, 104, "L2");
			setButtonCodeAndLabel(configuration, 16, 105, "R2");
			setButtonCodeAndLabel(configuration, 17, 106, "THUMBL");
			setButtonCodeAndLabel(configuration, 18, 107, "THUMBR");
		
			setButtonCodeAndLabel(configuration, 19, 108, "START");
			setButtonCodeAndLabel(configuration, 20, 109, "SELECT");
			setButtonCodeAndLabel(configuration, 21, 110, "MODE");
			setButtonCodeAndLabel(configuration, 22, 111, "POWER");

			setButtonCodeAndLabel(configuration, 23, 188, "1");
			setButtonCodeAndLabel(configuration, 24, 189, "2");
			setButtonCodeAndLabel(configuration, 25, 190, "3");
			setButtonCodeAndLabel(configuration, 26, 191, "4");
			setButtonCodeAndLabel(configuration, 27, 192, "5");
			setButtonCodeAndLabel(configuration, 28, 193, "6");
			setButtonCodeAndLabel(configuration, 29, 194, "7");
			setButtonCodeAndLabel(configuration, 30, 195, "8");
			setButtonCodeAndLabel(configuration, 31, 196, "9");
			setButtonCodeAndLabel(configuration, 32, 197, "10");
			setButtonCodeAndLabel(configuration, 33, 198, "11");
			setButtonCodeAndLabel(configuration, 34, 199, "12");
			setButtonCodeAndLabel(configuration, 35, 200, "13");
			setButtonCodeAndLabel(configuration, 36, 201, "14");
			setButtonCodeAndLabel(configuration, 37, 202, "15");
			setButtonCodeAndLabel(configuration, 38, 203, "16");
			
			break;
			// Java matches case labels before default whatever their order, so the arcade type
			// still reaches this 12-button layout.
			case HidEvent.DEVICE_TYPE_ARCADE:
				configuration.setButtonCount(12);
				setButtonCodeAndLabel(configuration, 0, 5, "A");
				setButtonCodeAndLabel(configuration, 1, 6, "B");
				setButtonCodeAndLabel(configuration, 2, 7, "C");
				setButtonCodeAndLabel(configuration, 3, 8, "D");
				setButtonCodeAndLabel(configuration, 4, 9, "E");
				setButtonCodeAndLabel(configuration, 5, 10, "F");
				setButtonCodeAndLabel(configuration, 6, 11, "G");
				setButtonCodeAndLabel(configuration, 7, 12, "H");
				setButtonCodeAndLabel(configuration, 8, 1, "UP");
				setButtonCodeAndLabel(configuration, 9, 2, "DOWN");
				setButtonCodeAndLabel(configuration, 10, 3, "LEFT");
				setButtonCodeAndLabel(configuration, 11, 4, "RIGHT");
				break;
		}
	}
	/**
	 * Holds one entry per reported joystick and is rebuilt on each connect. onGenericMotionEvent
	 * reads it, and while it is null that method falls back to the raw X and Y of the event.
	 */
	private Vector<JoystickInfo> _joystickInfoList = null;
	/**
	 * Pairs the device's motion axes into joysticks in a fixed order: X/Y, Z/RZ, the hat, then
	 * each trigger alone. Each pair or trigger found takes the next id. Every range still left
	 * becomes a single-axis joystick with no Y axis. For example, a pad with all eight of these
	 * axes and one more gives ids 0 to 4 to the pairs and triggers, id 5 to the extra axis, and a
	 * joystick count of 6.
	 */
	private void setDefaultJoystickConf(Configuration configuration, InputDeviceZC idzc) {
		List<MotionRangeZC> ranges = idzc.getMotionRanges();
		_joystickInfoList = new Vector<JoystickInfo>();
		int joystickID = 0;

		if (_searchMotionRanges(joystickID, ranges, MotionEventZC.AXIS_X, MotionEventZC.AXIS_Y))
			joystickID++;
		if (_searchMotionRanges(joystickID, ranges, MotionEventZC.AXIS_Z, MotionEventZC.AXIS_RZ))
			joystickID++;
		if (_searchMotionRanges(joystickID, ranges, MotionEventZC.AXIS_HAT_X, MotionEventZC.AXIS_HAT_Y))
			joystickID++;
		if (_searchMotionRanges(joystickID, ranges, MotionEventZC.AXIS_LTRIGGER, -1))
			joystickID++;
		if (_searchMotionRanges(joystickID, ranges, MotionEventZC.AXIS_RTRIGGER, -1))
			joystickID++;
		for (MotionRangeZC range : ranges) {
			HidJoystick hidJoystick = new HidJoystick(range.getAxis(), 
									   								  range.getMax(), range.getMin(),
									   								  range.getFlat(), -1, 0.0f, 0.0f, 0.0f);
			JoystickInfo fi = new JoystickInfo(joystickID, hidJoystick);
			_joystickInfoList.add(fi);
			joystickID++;
		}
		// joystickID is one past the last id handed out, so it equals the number of joysticks even
		// when a step found nothing.
		configuration.setJoystickCount(joystickID);
	}
	/**
	 * Looks for the two axes in ranges. The second axis of a pair found in the same scan is merged
	 * into the entry the first created, so a pair yields one JoystickInfo with id JoyID. Y_axis
	 * set to -1 makes a single-axis search. The matched ranges are removed from the list, which
	 * keeps setDefaultJoystickConf's final loop from adding them a second time.
	 */
	private boolean _searchMotionRanges(int JoyID, List<MotionRangeZC> ranges, int X_axis, int Y_axis) {
		boolean result = false;
		MotionRangeZC xaxis = null;
		MotionRangeZC yaxis = null;
		for (MotionRangeZC range : ranges) {
			if (X_axis == range.getAxis()) {
				JoystickInfo fi;
				if ((Y_axis != -1) && 
				    ((fi = _searchJoystickInfoList(Y_axis)) != null)) {
					fi.getHidJoystick().setXaxisInfo(range.getAxis(), range.getMax(), range.getMin(),
																						range.getFlat());
				} else {
					HidJoystick hidJoystick = new HidJoystick();
					hidJoystick.setXaxisInfo(range.getAxis(), range.getMax(), range.getMin(),
																		 range.getFlat());
					fi = new JoystickInfo(JoyID, hidJoystick);
				 	_joystickInfoList.add(fi);
				}
				result = true;
				xaxis = range;
			} else if (Y_axis == range.getAxis()) {
				JoystickInfo fi;
				if ((X_axis != -1) && 
				    ((fi = _searchJoystickInfoList(X_axis)) != null)) {
					fi.getHidJoystick().setYaxisInfo(range.getAxis(), range.getMax(), range.getMin(),
																						range.getFlat());
				} else {
					HidJoystick hidJoystick = new HidJoystick();
					hidJoystick.setYaxisInfo(range.getAxis(), range.getMax(), range.getMin(),
																		 range.getFlat());
					fi = new JoystickInfo(JoyID, hidJoystick);
					_joystickInfoList.add(fi);
				}
				result = true;
				yaxis = range;
			}
		}
		if (xaxis != null)
			ranges.remove(xaxis);
		if (yaxis != null)
			ranges.remove(yaxis);
		return result;
	}
	/**
	 * Returns the first entry, in insertion order, whose X or Y axis id equals axis, or null when
	 * there is none.
	 */
	private JoystickInfo _searchJoystickInfoList(int axis) {
		for (JoystickInfo fi : _joystickInfoList) {
			if ((fi.getXAxisId() == axis) || (fi.getYAxisId() == axis)) {
				return fi;
			}
		}
		return null;
	}
	/**
	 * Marks every Android keycode and every arcade key as unmapped. This clears mappings left over
	 * from an earlier connect before new ones are written.
	 */
	private void initZKeyCodeTable() {
		int i, max = keyCodeTable_.length;
		for (i = 0; i < max; i++) {
			keyCodeTable_[i] = INVALID_KEY;
		}
		max = arcadeKeyTable_.length;
		for (i = 0; i < max; i++) {
			arcadeKeyTable_[i] = INVALID_KEY;
		}
	}
	/**
	 * The indices given out here must match the button indices in setDefaultButtonConf. Keyboard
	 * keys X through TAB get 0 to 24. On the gamepad, A/B/C/X/Y/Z get 0 to 5, the D-pad gets 8 to
	 * 12, L1 through MODE get 13 to 21, and BUTTON_1 to BUTTON_16 get 23 to 38.
	 */
	private void setDefaultZKeyCodeTable() {
		initZKeyCodeTable();
		switch (mDeviceType) {
		case HidEvent.DEVICE_TYPE_KEYBOARD:
			short zkey = 0;
			keyCodeTable_[KeyEvent.KEYCODE_X] =	zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_C] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_S] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_D] = zkey++;

			keyCodeTable_[KeyEvent.KEYCODE_F] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_V] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_G] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_B] = zkey++;

			keyCodeTable_[KeyEvent.KEYCODE_I] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_K] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_J] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_L] = zkey++;

			keyCodeTable_[KeyEvent.KEYCODE_DPAD_UP] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_DPAD_DOWN] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_DPAD_LEFT] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_DPAD_RIGHT] = zkey++;

			keyCodeTable_[KeyEvent.KEYCODE_1] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_2] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_3] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_4] = zkey++;

			keyCodeTable_[KeyEvent.KEYCODE_ALT_LEFT] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_ALT_RIGHT] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_ENTER] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_SPACE] = zkey++;
			keyCodeTable_[KeyEvent.KEYCODE_TAB] = zkey++;
			break;
		case HidEvent.DEVICE_TYPE_GAMEPAD:
			// The KEYCODE_BUTTON_* fields used here come from KeyEvent_get, so on a platform where
			// a lookup failed the write lands on slot 0 of the table.
			short index = 0;
			keyCodeTable_[KEYCODE_BUTTON_A] = index++;
			keyCodeTable_[KEYCODE_BUTTON_B] = index++;
			keyCodeTable_[KEYCODE_BUTTON_C] = index++;
			keyCodeTable_[KEYCODE_BUTTON_X] = index++;
			keyCodeTable_[KEYCODE_BUTTON_Y] = index++;
			keyCodeTable_[KEYCODE_BUTTON_Z] = index++;
			index += 2;		// buttons G and H have no default key

			keyCodeTable_[KeyEvent.KEYCODE_DPAD_UP] = index++;
			keyCodeTable_[KeyEvent.KEYCODE_DPAD_DOWN] = index++;
			keyCodeTable_[KeyEvent.KEYCODE_DPAD_LEFT] = index++;
			keyCodeTable_[KeyEvent.KEYCODE_DPAD_RIGHT] = index++;
			keyCodeTable_[KeyEvent.KEYCODE_DPAD_CENTER] = index++;
			
			keyCodeTable_[KEYCODE_BUTTON_L1] = index++;
			keyCodeTable_[KEYCODE_BUTTON_R1] = index++;
			keyCodeTable_[KEYCODE_BUTTON_L2] = index++;
			keyCodeTable_[KEYCODE_BUTTON_R2] = index++;
			keyCodeTable_[KEYCODE_BUTTON_THUMBL] = index++;
			keyCodeTable_[KEYCODE_BUTTON_THUMBR] = index++;

			keyCodeTable_[KEYCODE_BUTTON_START] = index++;
			keyCodeTable_[KEYCODE_BUTTON_SELECT] = index++;
			keyCodeTable_[KEYCODE_BUTTON_MODE] = index++;
			index++;		// POWER has no default key
			keyCodeTable_[KEYCODE_BUTTON_1] = index++;
			keyCodeTable_[KEYCODE_BUTTON_2] = index++;
			keyCodeTable_[KEYCODE_BUTTON_3] = index++;
			keyCodeTable_[KEYCODE_BUTTON_4] = index++;
			keyCodeTable_[KEYCODE_BUTTON_5] = index++;
			keyCodeTable_[KEYCODE_BUTTON_6] = index++;
			keyCodeTable_[KEYCODE_BUTTON_7] = index++;
			keyCodeTable_[KEYCODE_BUTTON_8] = index++;
			keyCodeTable_[KEYCODE_BUTTON_9] = index++;
			keyCodeTable_[KEYCODE_BUTTON_10] = index++;
			keyCodeTable_[KEYCODE_BUTTON_11] = index++;
			keyCodeTable_[KEYCODE_BUTTON_12] = index++;
			keyCodeTable_[KEYCODE_BUTTON_13] = index++;
			keyCodeTable_[KEYCODE_BUTTON_14] = index++;
			keyCodeTable_[KEYCODE_BUTTON_15] = index++;
			keyCodeTable_[KEYCODE_BUTTON_16] = index++;
			break;
		case HidEvent.DEVICE_TYPE_ARCADE:
			// The slots are indexed by the ArcadeButton key constants, and the values 0 to 11 are
			// button indices matching the 12-button arcade layout.
			short arcadeIndex = 0;
			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_1] = arcadeIndex++;
			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_2] = arcadeIndex++;
			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_3] = arcadeIndex++;
			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_4] = arcadeIndex++;

			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_5] = arcadeIndex++;
			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_6] = arcadeIndex++;
			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_7] = arcadeIndex++;
			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_8] = arcadeIndex++;

			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_UP] = arcadeIndex++;
			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_DOWN] = arcadeIndex++;
			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_LEFT] = arcadeIndex++;
			arcadeKeyTable_[ArcadeButton.ARCADE_KEY_RIGHT] = arcadeIndex++;
			break;
		// An unknown type throws here. connect has already rejected HID_DEVICE_UNKNOWN by the time
		// it calls this.
		default:
			throw new RuntimeException("unknown DEVICE_TYPE");
		}
	}
	private static final String STR_NOT_FOUND = "device not found for id:"; 
	private final String uri_;
	private final int id_;
	private final String name_;
	private Controller zc_;
	private boolean isConnected_;
	private static final int KEYCODE_ENTER = KeyEvent.KEYCODE_ENTER;
	private static final int KEYCODE_ALT_LEFT = KeyEvent.KEYCODE_ALT_LEFT;
	private static final int KEYCODE_ALT_RIGHT = KeyEvent.KEYCODE_ALT_RIGHT;
	private static final int KEYCODE_TAB = KeyEvent.KEYCODE_TAB;
	private static final int KEYCODE_SPACE = KeyEvent.KEYCODE_SPACE;
	private static final int KEYCODE_DPAD_UP = KeyEvent.KEYCODE_DPAD_UP;
	private static final int KEYCODE_DPAD_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	private static final int KEYCODE_DPAD_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
	private static final int KEYCODE_DPAD_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	private static final int KEYCODE_DPAD_CENTER = KeyEvent.KEYCODE_DPAD_CENTER;
	private static final int KEYCODE_A = KeyEvent.KEYCODE_A;
	private static final int KEYCODE_B = KeyEvent.KEYCODE_B;
	private static final int KEYCODE_C = KeyEvent.KEYCODE_C;
	private static final int KEYCODE_D = KeyEvent.KEYCODE_D;
	private static final int KEYCODE_F = KeyEvent.KEYCODE_F;
	private static final int KEYCODE_I = KeyEvent.KEYCODE_I;
	private static final int KEYCODE_J = KeyEvent.KEYCODE_J;
	private static final int KEYCODE_K = KeyEvent.KEYCODE_K;
	private static final int KEYCODE_L = KeyEvent.KEYCODE_L;
	private static final int KEYCODE_S = KeyEvent.KEYCODE_S;
	private static final int KEYCODE_X = KeyEvent.KEYCODE_X;
	private static final int KEYCODE_Z = KeyEvent.KEYCODE_Z;
	private static final int KEYCODE_G = KeyEvent.KEYCODE_G;
	private static final int KEYCODE_V = KeyEvent.KEYCODE_V;
	private static final int KEYCODE_M = KeyEvent.KEYCODE_M;
	private static final int KEYCODE_1 = KeyEvent.KEYCODE_1;
	private static final int KEYCODE_2 = KeyEvent.KEYCODE_2;
	private static final int KEYCODE_3 = KeyEvent.KEYCODE_3;
	private static final int KEYCODE_4 = KeyEvent.KEYCODE_4;
	/**
	 * Marks a keycode or arcade key that has no button. onKeyDown and onKeyUp compare against it
	 * before touching ZKEY_STATE.
	 */
	private static final short INVALID_KEY = (short)0xFE;
	// arcade key index for each of KEYCODE_A .. KEYCODE_Z, 0 = not mapped
	private static final short KEYCODETABLE_ARCADE[] = {
		3,		// A
		0,		// B
		4,		// C
		4,		// D
		1,		// E
		8,		// F
		11,		// G
		5,		// H
		9,		// I
		6,		// J
		10,		// K
		12,		// L
		9,		// M
		6,		// N
		11,		// O
		10,		// P
		3,		// Q
		5,		// R
		0,		// S
		7,		// T
		8,		// U
		12,		// V
		1,		// W
		2,		// X
		7,		// Y
		2};		// Z

	/**
	 * Starts from the URI prefix. connect may replace a keyboard type with the arcade type, or
	 * with the type cached for the last connected URI.
	 */
	private int mDeviceType = HID_DEVICE_UNKNOWN;
	/**
	 * Pressed state per button index, 1 for down and 0 for up. It lets repeated key-downs and
	 * unmatched key-ups be ignored, and drives the arcade toggle.
	 */
	private final byte[] ZKEY_STATE = new byte[253];
	/**
	 * Maps each Android keycode up to getMaxKeyCode() to a button index, or to INVALID_KEY. It is
	 * used by the keyboard and gamepad types.
	 */
	private final short[] keyCodeTable_ = new short[KeyEvent.getMaxKeyCode() + 1];
	/**
	 * Maps an arcade key constant to a button index, or to INVALID_KEY. It is used only by the
	 * arcade type.
	 */
	private final short[] arcadeKeyTable_ = new short[13];
	private static final Disconnector disconnector_;
	private HidEventConfigure hidEventConfigure_;
	private static final AndroidHidEventAdapterManagerImpl manager_;
	static {
		// Static initializers run in textual order, so manager_ is set here before the later block
		// builds the Disconnector. That matters because the Disconnector's field initializer calls
		// manager_.getAdapters().
		manager_ = (AndroidHidEventAdapterManagerImpl)HidEventAdapterManager.getInstance();
	}
	/**
	 * Bound to the main looper, so the retries posted by Disconnector run on the main thread.
	 */
	private static final Handler handler_ = new Handler(Looper.getMainLooper());
	/**
	 * Disconnects adapters whose devices have gone. A device may still be listed just after the
	 * broadcast, so when no adapter was disconnected the check is retried every 250 ms.
	 */
	private static class Disconnector implements Runnable {
		Disconnector() {
		}
		private int trycnt_;
		private final List<IHidEventAdapter> adapters_ = manager_.getAdapters();
		/**
		 * Resets the budget to 5 retries and checks once at once, so a broadcast gives up to six
		 * checks spread over about 1.25 seconds.
		 */
		public void kick() {
			trycnt_ = 5;
			run();
		}
		public void run() {
			boolean disconnect = false;
			// Holds the lock on the shared adapter list, the same object connect locks for its
			// duplicate-id check.
			synchronized (adapters_) {
				if (adapters_.size() == 0)
					return;
				for (IHidEventAdapter adapter : adapters_) {
					if (adapter instanceof AndroidHidEventAdapter) {
						disconnect |= ((AndroidHidEventAdapter)adapter).notifyUsbDeviceDetached();
					}
				}
			}
			// Once any adapter has been disconnected no further retry is posted, even if other
			// listed devices are still present.
			if ((disconnect == false) && (trycnt_ > 0)) {
				Log.d(TAG, "tring to disconnect. trycnt=" + trycnt_);
				trycnt_--;
				handler_.postDelayed(this, 250);	// 0.25s
			}
		}
	}
	static {
		disconnector_ = new Disconnector();
		// The receiver is registered only on API level 12 and up, and only when an Application is
		// available. Otherwise no automatic disconnect on detach happens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			log_.info("<stinit>");
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
			filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
			Application app = AndroidLibUtil.getApplication();
			if (app != null) {
				app.registerReceiver(new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) {
						Log.i(getClass().getSimpleName(), "onReceive:" + intent.getAction());
						disconnector_.kick();
					}
				}, filter);
			}
		}
	}
	// device detached
	boolean notifyUsbDeviceDetached() {
		// Returns true only when the id has vanished from the device list and disconnect has been
		// called. Its IOException is swallowed, so a failing disconnect still counts as done.
		log_.fine("notifyUsbDeviceDetached() id=" + id_);
		if (checkIdExist(id_)) {
			return false;
		}
		try {
			disconnect();
		} catch (IOException e) {
		}
		return true;
	}
	/**
	 * Scans the device ids InputDeviceZC currently reports, so the answer can change as devices
	 * come and go.
	 */
	private static boolean checkIdExist(int id) {
		for (int i : InputDeviceZC.getDeviceIds()) {
			if (id == i)
				return true;
		}
		return false;
	}
	/**
	 * Last connected URI and the device type it ended with, shared by all instances and guarded by
	 * sync. It lets a reconnected keyboard keep an arcade choice without asking again.
	 */
	private static int mLastConnectMode;
	private static String mLastConnectURI;
	private final static Object sync =  new Object();
	@Override public String getName() {
		return name_;
	}
	@Override public String getUri() throws IOException {
		return uri_;
	}
	@Override void setController(Controller controller) {
		zc_ = controller;
	}
	/**
	 * The order is: reject an id already registered, resolve the device name, settle the device
	 * type, build the Configuration from a loaded or default layout, register with the manager,
	 * then fire the connection event. A failure before registration throws and leaves the adapter
	 * disconnected.
	 */
	@Override public void connect() throws SecurityException, IOException {
		log_.info("connect() " + uri_ + ", " + id_ + ", " + name_);
		if (zc_ == null)
			throw new IllegalStateException("must set controller before connecting");
		// Compares against every registered adapter, so two adapters can never be connected to the
		// same device id at once.
		synchronized (manager_.getAdapters()) {
			for (IHidEventAdapter adapter : manager_.getAdapters()) {
				if (adapter instanceof AndroidHidEventAdapter) {
					if (((AndroidHidEventAdapter)adapter).id_ == id_) {
						throw new IOException("id(" + id_ + ") is using");
					}
				}
			}
		}

		String devname;
		InputDeviceZC idzc = InputDeviceZC.getDevice(id_);
		if (TESTMODE) {
			devname = name_;
		} else {
			if (idzc != null) {
				devname = idzc.getName();
			} else {
				throw new IOException(STR_NOT_FOUND + id_);
			}
		}
		// Settling the type and updating the cache happen under one lock, so concurrent connects
		// cannot interleave the cache read and write.
		synchronized (sync) {
			if (mDeviceType == HidEvent.DEVICE_TYPE_KEYBOARD) {
				if (uri_.equals(mLastConnectURI)) {
					mDeviceType = mLastConnectMode;
				} else {
					// A true answer from the dialog switches this keyboard to the arcade type.
					// Otherwise it stays a keyboard.
					if (HidDeviceCheckDialog.waitForUserChoice(id_))
						mDeviceType = HidEvent.DEVICE_TYPE_ARCADE;
				}
			}
			Log.d(TAG, "HID DEVICE TYPE: " + 
					   (mDeviceType == HidEvent.DEVICE_TYPE_GAMEPAD ? "GAMEPAD" :
						mDeviceType == HidEvent.DEVICE_TYPE_KEYBOARD ? "KEYBOARD" :
						mDeviceType == HidEvent.DEVICE_TYPE_ARCADE ? "ARCADE" :
						"UNKNOWN"));
			// Reached only for a URI with neither known prefix.
			if (mDeviceType == HID_DEVICE_UNKNOWN)
				throw new IOException("unknown device type");
			mLastConnectURI = uri_;
			mLastConnectMode = mDeviceType;
		}

		// build configuration and call fire_connectionEvent()
		if (HidEventConfigureManager.loadDefaultConfiguration() == false) {
			// A failed load is only logged. The lookups below still run and may fall back to the
			// built-in defaults.
			Log.w(TAG, "loadDefaultConfigureation() return false.");
		}
		// Looks for a configuration matching this device's name and type first, then one
		// registered under "default" for the type.
		hidEventConfigure_ = HidEventConfigureManager.findForInputDeviceName(devname, mDeviceType);
		if (hidEventConfigure_ == null) {
			hidEventConfigure_ = HidEventConfigureManager.findForInputDeviceName("default", mDeviceType);
		}
		Configuration configuration = new Configuration();
		if (hidEventConfigure_ != null) {
			// A non-empty button list replaces the whole built-in button layout. A null or empty
			// one makes both the key tables and the button layout fall back to the defaults.
			Log.i(TAG, "Found Setting " + hidEventConfigure_.getInputDeviceNameSet());
			// Button Configuration
			if ((hidEventConfigure_.getButtonList() != null) && (hidEventConfigure_.getButtonList().size() > 0)) {
				Log.i(TAG, "ButtonList size = " + hidEventConfigure_.getButtonList().size() + " > 0");
				configuration.setButtonCount(hidEventConfigure_.getButtonList().size());
				List<HidButton> listHidBtn = hidEventConfigure_.getButtonList();
				// Cleared first so that keys not listed in this configuration stay unmapped.
				initZKeyCodeTable();
				for (short index = 0; index < listHidBtn.size(); index++) {
					HidButton hidbtn = listHidBtn.get(index);
					configuration.setButtonGameAction(index, hidbtn.getButtonCode());
					configuration.setButtonLabel(index, hidbtn.getLabel());
					switch (mDeviceType) {
					case HidEvent.DEVICE_TYPE_KEYBOARD:
					case HidEvent.DEVICE_TYPE_GAMEPAD:
						// Keycodes above getMaxKeyCode() would fall outside keyCodeTable_, so such
						// buttons get a label and an action but can never be pressed by a key.
						if (hidbtn.getAndroidKeyCode() <= KeyEvent.getMaxKeyCode()) {
							keyCodeTable_[hidbtn.getAndroidKeyCode()] = index;
						}
						break;
					case HidEvent.DEVICE_TYPE_ARCADE:
						if (hidbtn instanceof ArcadeButton) {
							ArcadeButton agbtn = (ArcadeButton) hidbtn;
							// If two buttons name the same key, the later one in the list wins.
							arcadeKeyTable_[agbtn.getArcadeKey()] = index;
						} else {
				      Log.e(TAG, "connect(): HidButton class can not be used when deviceType is DEVICE_TYPE_ARCADE." +
				            " This button setting will be ignored.");
						}
						break;
					default:
						Log.e(TAG, "connect(): deviceType is invalid.");
					}
				}
			} else {
				Log.i(TAG, "ButtonList is null or empty");
				setDefaultZKeyCodeTable();
				setDefaultButtonConf(configuration);
			}
			
			// Joystick Configuration
			if ((hidEventConfigure_.getJoystickList() != null) && (hidEventConfigure_.getJoystickList().size() > 0)) {
				Log.i(TAG, "JoystickList size = " + hidEventConfigure_.getJoystickList().size() + " > 0");
				_joystickInfoList = new Vector<JoystickInfo>();
				List<HidJoystick> listHidJst = hidEventConfigure_.getJoystickList();
				for (short index = 0; index < listHidJst.size(); index++) {
					HidJoystick hidjst = listHidJst.get(index);
					JoystickInfo fi = new JoystickInfo(index, hidjst);
					_joystickInfoList.add(fi);
				}
				configuration.setJoystickCount(hidEventConfigure_.getJoystickList().size());
			} else {
				Log.i(TAG, "JoystickList is null or empty");
				// The default joystick layout is read from the live device. In TESTMODE the lookup
				// can return null when the id is unknown.
				setDefaultJoystickConf(configuration, idzc);
			}
		} else {
			Log.i(TAG, "Not found configuration.");
			setDefaultZKeyCodeTable();
			setDefaultButtonConf(configuration);
			setDefaultJoystickConf(configuration, idzc);
		}

		configuration.setModelName(devname);
		// Every joystick is declared as 8 bits per sample, matching the -128 to 127 values
		// onGenericMotionEvent sends.
		for (int index = configuration.getJoystickCount() - 1; index >= 0; index--) {
			configuration.setJoystickBitsPerSample(index, 8);
		}

		configuration.setPlatformId(0xF000);
		switch (mDeviceType) {
		case HidEvent.DEVICE_TYPE_GAMEPAD:
			configuration.setModelId(0);
			break;
		case HidEvent.DEVICE_TYPE_KEYBOARD:
			configuration.setModelId(1);
			break;
		case HidEvent.DEVICE_TYPE_ARCADE:
			configuration.setModelId(2);
			break;
		}
		// Expects a version string of at least three dot-separated numbers. For example, "2.5.1"
		// gives major 2, minor 5, revision 1. Fewer parts or a non-number throws before the
		// adapter is registered.
		String [] nums = Controller.getLibraryVersion().split("\\.");
		configuration.setFirmwareVersionMajor(Integer.valueOf(nums[0]));
		configuration.setFirmwareVersionMinor(Integer.valueOf(nums[1]));
		configuration.setFirmwareVersionRevision(Integer.valueOf(nums[2]));

		configuration.setProtocolVersionMajor(1);
		configuration.setProtocolVersionMinor(2);
		configuration.setProtocolVersionRevision(1);
		configuration.setMaximumBatteryLevel(65535);
		configuration.setWarningBatteryLevel(0);
		configuration.setMinimumBatteryLevel(0);
		// The configuration is handed to the controller before isConnected_ and registration are
		// set, and the connection event is fired last, after the adapter is registered.
		zc_.setConfiguration(configuration);
		isConnected_ = true;
		manager_.addHidEventAdapter(this);
		zc_.fire_connectionEvent(configuration);
	}
	/**
	 * This adapter only pushes events through the controller's fire_* methods, so byte-stream
	 * reads and writes are not supported.
	 */
	@Override public byte[] read(byte[] dtm) throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override public void write(byte[] dtm) throws IOException {
		throw new UnsupportedOperationException();
	}
	@Override public boolean isConnected() {
		return isConnected_;
	}

	/**
	 * Calling it again or while not connected has no effect. Clearing zc_ means the controller
	 * must be set again before a new connect.
	 */
	@Override public void disconnect() throws IOException {
		log_.fine("disconnect() isConnected=" + isConnected_);
		if (isConnected_) {
			manager_.removeHidEventAdapter(this);
			isConnected_ = false;
			zc_.fire_disconnectionEvent();
			zc_ = null;
		}
	}
	/**
	 * Returns false, and setAsyncReadListener always throws, so no asynchronous read listener can
	 * be installed.
	 */
	@Override public boolean supportsAsyncReading() throws IOException {
		log_.info("supportsAsyncReading()");
		return false;
	}
	@Override public void setAsyncReadListener(IAsyncReadListener l) throws IOException {
		throw new IOException();
	}
	/**
	 * Returns false for another device's events so that they can reach another handler. For this
	 * device it returns the controller's enabled state after the joysticks have been reported.
	 */
	@Override public boolean onGenericMotionEvent(MotionEvent event) {
		if (id_ != event.getDeviceId())
			return false;		// event from another device
		if (_joystickInfoList != null) {
			for (JoystickInfo fi : _joystickInfoList) {
				// A joystick is reported only when its dead-zoned value differs from what was last
				// reported, and the two get calls below update that stored value.
				if (fi.isMyMotionContainedInMotionEvent(event)) {
					// For a TYPE_JS1 controller, only joystick 0 is forwarded.
					if ((zc_.getType() == Controller.TYPE_JS1) && (fi.getId() != 0))
						continue;
					float fxmove = fi.getXFromMotionEvent(event);
					float fymove = fi.getYFromMotionEvent(event);
					// Scales -1..1 to -128..127 asymmetrically. For example, 0.5 becomes (int)63.5
					// = 63, while -1.0 becomes -128.
					int xmove = (int)(fxmove > 0 ? (fxmove * 127) : (fxmove * 128));
					int ymove = (int)(fymove > 0 ? (fymove * 127) : (fymove * 128));
					// The bounds come from getXmin and the other bound getters. An axis whose
					// range minimum is 0, such as a trigger, reports a lower bound of 0 instead of
					// -128.
					zc_.fire_joystickMoved(fi.getId(), xmove, ymove,
							(int)(fi.getXmin() * 128), (int)(fi.getXmax() * 127),
							(int)(fi.getYmin() * 128), (int)(fi.getYmax() * 127));
				}
			}
			// Every joystick whose value changed after the dead zone was applied has been reported.
			return zc_.isEnabled();
		} else {
			// Used only when no joystick list has been built. The raw X and Y of the event are
			// sent as joystick 0, with no dead zone applied.
			float fxmove = event.getX();
			float fymove = event.getY();
			int xmove = (int)(fxmove > 0 ? (fxmove * 127) : (fxmove * 128));
			int ymove = (int)(fymove > 0 ? (fymove * 127) : (fymove * 128));
			return zc_.fire_joystickMoved(0, xmove, ymove, -128, 127, -128, 127);	
		}
	}
	/**
	 * Binds one joystick id to its axis data. Through prevx and prevy it remembers the last
	 * dead-zoned value per axis, so unchanged motion is not reported again.
	 */
	private static class JoystickInfo {
		/**
		 * These hold the dead-zoned values stored before scaling, and
		 * isMyMotionContainedInMotionEvent compares against that same stage.
		 */
		float prevx = 0.0f;
		float prevy = 0.0f;
		private final HidJoystick _HidJoystick;
		private final int Id;
		public JoystickInfo(int id, HidJoystick hidJoystick) {
			_HidJoystick = hidJoystick;
			Id = id;
		}
		int getId() {
			return Id;
		}
		HidJoystick getHidJoystick() {
			return _HidJoystick;
		}
		int getXAxisId() {
			return _HidJoystick.getXaxisId();
		}
		int getYAxisId() {
			return _HidJoystick.getYaxisId();
		}
		/**
		 * Applies the same dead-zone subtraction as the getters but does not store the result. For
		 * example, with a flat of 0.1, raw 0.05 gives 0 and raw 0.3 gives 0.2.
		 */
		boolean isMyMotionContainedInMotionEvent(MotionEvent event) {
			float newx = 0.0f;
			float xar = MotionEventZC.getAxisValue(event, _HidJoystick.getXaxisId());
			if (xar < 0) {
				if (xar < -_HidJoystick.getFlatX()) {
					newx = xar + _HidJoystick.getFlatX();
				} else
					newx = 0.0f;
			} else {
				if (xar > _HidJoystick.getFlatX()) {
					newx = xar - _HidJoystick.getFlatX();
				} else
					newx = 0.0f;
			}
			
			float newy = 0.0f;
			float yar = MotionEventZC.getAxisValue(event, _HidJoystick.getYaxisId());
			if (yar < 0) {
				if (yar < -_HidJoystick.getFlatY()) {
					newy = yar + _HidJoystick.getFlatY();
				} 
			} else {
				if (yar > _HidJoystick.getFlatY()) {
					newy = yar - _HidJoystick.getFlatY();
				} 
			}
			// A joystick whose only axis is X still works here, because its Y value is read for
			// axis id -1 and then compared against prevy.
			return ((prevx != newx) || (prevy != newy));
		}
		/**
		 * Subtracts the flat dead zone, stores the result in prevx, then scales each side by the
		 * room left past the dead zone and clamps to -1..1. For example, with min -1, max 1 and
		 * flat 0.1, raw 0.55 becomes 0.45, then 0.45 / 0.9 = 0.5. Raw -1.0 becomes -0.9, then
		 * -1.0.
		 */
		float getXFromMotionEvent(MotionEvent event) {
			float newx = 0.0f;
			float xar = MotionEventZC.getAxisValue(event, _HidJoystick.getXaxisId());
			if (xar < 0) {
				if (xar < -_HidJoystick.getFlatX()) 
					newx = xar + _HidJoystick.getFlatX();
			} else {
				if (xar > _HidJoystick.getFlatX()) 
					newx = xar - _HidJoystick.getFlatX();
			}
			prevx = newx;
			// A side whose range is 0 or lies entirely inside the dead zone reports 0 instead of
			// dividing by zero or by a negative width.
			if (newx < 0.0f) {
				if ((_HidJoystick.getMinX() < 0.0f) &&
					((-_HidJoystick.getMinX() - Math.abs(_HidJoystick.getFlatX())) > 0.0f)) {
					newx = 1.0f / (-_HidJoystick.getMinX() - Math.abs(_HidJoystick.getFlatX())) * newx;
					if (newx < -1.0f) {
						newx = -1.0f;
					}
				} else {
					newx = 0;
				}
			} else if (newx > 0.0f) {
				if ((_HidJoystick.getMaxX() > 0.0f) &&
					((_HidJoystick.getMaxX() - Math.abs(_HidJoystick.getFlatX())) > 0.0f)) {
					newx = 1.0f / (_HidJoystick.getMaxX() - Math.abs(_HidJoystick.getFlatX())) * newx;
					if (newx > 1.0f) {
						newx = 1.0f;
					}
				} else {
					newx = 0;
				}
			}

			return newx;
		}
		/**
		 * Same dead-zone, scaling and clamping steps as getXFromMotionEvent, applied to the Y axis
		 * with its own min, max and flat, storing into prevy.
		 */
		float getYFromMotionEvent(MotionEvent event) {
			float newy = 0.0f;
			float yar = MotionEventZC.getAxisValue(event, _HidJoystick.getYaxisId());
			if (yar < 0) {
				if (yar < -_HidJoystick.getFlatY()) 
					newy = yar + _HidJoystick.getFlatY();
			} else {
				if (yar > _HidJoystick.getFlatY()) 
					newy = yar - _HidJoystick.getFlatY();
			}
			prevy = newy;
			if (newy < 0.0f) {
				if ((_HidJoystick.getMinY() < 0.0f) &&
					((-_HidJoystick.getMinY() - Math.abs(_HidJoystick.getFlatY())) > 0.0f)) {
					newy = 1.0f / (-_HidJoystick.getMinY() - Math.abs(_HidJoystick.getFlatY())) * newy;
					if (newy < -1.0f) {
						newy = -1.0f;
					}
				} else {
					newy = 0;
				}
			} else if (newy > 0.0f) {
				if ((_HidJoystick.getMaxY() > 0.0f) &&
					((_HidJoystick.getMaxY() - Math.abs(_HidJoystick.getFlatY())) > 0.0f)) {
					newy = 1.0f / (_HidJoystick.getMaxY() - Math.abs(_HidJoystick.getFlatY())) * newy;
					if (newy > 1.0f) {
						newy = 1.0f;
					}
				} else {
					newy = 0;
				}
			}

			return newy;
		}
		/**
		 * These return unit bounds: -1 or 1 when the axis range reaches that side, 0 when that
		 * limit is exactly 0.
		 */
		float getXmin() {
			return (_HidJoystick.getMinX() != 0.0f) ? -1.0f : 0.0f;
		}
		float getXmax() {
			return (_HidJoystick.getMaxX() != 0.0f) ? 1.0f : 0.0f;
		}
		float getYmin() {
			return (_HidJoystick.getMinY() != 0.0f) ? -1.0f : 0.0f;
		}
		float getYmax() {
			return (_HidJoystick.getMaxY() != 0.0f) ? 1.0f : 0.0f;
		}
	}
	/**
	 * Turns a letter key into a button index in two steps. KEYCODETABLE_ARCADE gives the arcade
	 * key, then arcadeKeyTable_ gives the button. For example, A reads entry 3 and then
	 * arcadeKeyTable_[3]. This relies on KEYCODE_A through KEYCODE_Z being contiguous in Android.
	 */
	private int toButtonEventDeviceTypeArcade(int keyCode) {
		int zcode;
		if ((KEYCODE_A <= keyCode) && (keyCode <= KEYCODE_Z)) {
			short zc = KEYCODETABLE_ARCADE[keyCode - KEYCODE_A];
			// An entry of 0, as for B and S, and any letter or non-letter without a mapped button,
			// yields INVALID_KEY.
			zcode = (zc != 0) ? arcadeKeyTable_[zc] : INVALID_KEY;
		} else
			zcode = INVALID_KEY;
		return zcode;
	}
	/**
	 * Returns false for another device. For this device it returns the result of the fire call, or
	 * the controller's enabled state when nothing is fired.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (id_ != event.getDeviceId())
			return false;		// event from another device
		int zcode;
		switch (mDeviceType) {
		case HidEvent.DEVICE_TYPE_KEYBOARD:
		case HidEvent.DEVICE_TYPE_GAMEPAD:
			// Indexes the table directly by keycode, which assumes keyCode is at most
			// KeyEvent.getMaxKeyCode().
			zcode = keyCodeTable_[keyCode];
			break;
		case HidEvent.DEVICE_TYPE_ARCADE:	// each key down toggles the button state
			zcode = toButtonEventDeviceTypeArcade(keyCode);
			// Arcade key-ups are dropped in onKeyUp, so each key-down alone flips the button
			// between pressed and released.
			if (zcode != INVALID_KEY) {
				if (ZKEY_STATE[zcode] == 0) {
					ZKEY_STATE[zcode] = 1;
					return zc_.fire_buttonPressed(zcode);
				} else {
					ZKEY_STATE[zcode] = 0;
					return zc_.fire_buttonReleased(zcode);
				}
			}
			break;
		default:
			zcode = INVALID_KEY;
			break;
		}
		if (zcode != INVALID_KEY) {
			// A held key repeats ACTION_DOWN. The state check fires only the first one.
			if (ZKEY_STATE[zcode] == 0) {
				ZKEY_STATE[zcode] = 1;
				// For a TYPE_JS1 controller, only buttons 0 to 3 are forwarded. Other buttons
				// still have their state tracked, so their release is filtered in step.
				if ((zc_.getType() == Controller.TYPE_JS1) &&
						((zcode != 0) && (zcode != 1) &&
						(zcode != 2) && (zcode != 3)))
					return zc_.isEnabled();
				return zc_.fire_buttonPressed(zcode);
			}
		}
		/* ignore more ACTION_DOWN */
		return zc_.isEnabled();
	}
	/**
	 * Mirrors onKeyDown for the keyboard and gamepad types. Any other type, arcade included, fires
	 * nothing here.
	 */
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (id_ != event.getDeviceId())
			return false;		// event from another device
		int zcode;
		switch (mDeviceType) {
			case HidEvent.DEVICE_TYPE_KEYBOARD:
			case HidEvent.DEVICE_TYPE_GAMEPAD:
				zcode = keyCodeTable_[keyCode];
				break;
			default:
				zcode = INVALID_KEY;
				break;
		}
		if (zcode != INVALID_KEY) {
			// Releases only a button recorded as pressed, so a key-up without a matching key-down
			// fires nothing.
			if (ZKEY_STATE[zcode] == 1) {
				ZKEY_STATE[zcode] = 0;
				if ((zc_.getType() == Controller.TYPE_JS1) &&
						((zcode != 0) && (zcode != 1) &&
						(zcode != 2) && (zcode != 3)))
					return zc_.isEnabled();
				return zc_.fire_buttonReleased(zcode);
			}
		}
		/* ignore more ACTION_UP */
		return zc_.isEnabled();
	}
	@Override public String toString() {
		return getClass().getSimpleName() + "[" + uri_ + "," + name_ + "]";
	}
}
