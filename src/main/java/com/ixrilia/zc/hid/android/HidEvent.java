package com.ixrilia.zc.hid.android;

/**
 * Device types of a HID configuration.
 */
public class HidEvent {
	/**
	 * Values of HidEventConfigure's device type, which is part of its equality.
	 */
	public static final int DEVICE_TYPE_GAMEPAD = 0;
	public static final int DEVICE_TYPE_KEYBOARD = 1;
	public static final int DEVICE_TYPE_ARCADE = 2;
}
