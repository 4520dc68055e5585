package com.ixrilia.zc.hid.android;

import java.util.List;
import java.util.Set;

/**
 * The buttons and joysticks of HID devices with the given names and device type. Two configures
 * are equal when they have the same device type and device names, so HidEventConfigureManager
 * holds one configure per device.
 */
public class HidEventConfigure {
	private Set<String> inputDeviceNameSet_;
	private int deviceType_;
	private List<HidButton> buttonList_;
	private List<HidJoystick> joystickList_;

	protected HidEventConfigure() {
	}
	public HidEventConfigure(Set<String> inputDeviceNameSet, int deviceType,
							 List<HidButton> buttonList, List<HidJoystick> joystickList) {
		// The given set and lists are kept as they are, not copied.
		inputDeviceNameSet_ = inputDeviceNameSet;
		deviceType_ = deviceType;
		buttonList_ = buttonList;
		joystickList_ = joystickList;
	}
	public Set<String> getInputDeviceNameSet() {
		return inputDeviceNameSet_;
	}
	public int getDeviceType() {
		return deviceType_;
	}
	public List<HidButton> getButtonList() {
		return buttonList_;
	}
	public List<HidJoystick> getJoystickList() {
		return joystickList_;
	}
	@Override public boolean equals(Object o) {
		if (!(o instanceof HidEventConfigure))
			return false;
		HidEventConfigure c = (HidEventConfigure) o;
		// Buttons and joysticks are left out, so a configure for the same type and names counts as
		// equal even if its layout differs.
		return getDeviceType() == c.getDeviceType() &&
				getInputDeviceNameSet().equals(c.getInputDeviceNameSet());
	}
	@Override public int hashCode() {
		// Uses the same two fields as equals, so equal configures hash alike. The set's hash
		// follows its contents, so don't change the set while the configure sits in a hash-based
		// collection.
		return getInputDeviceNameSet().hashCode() * 31 + getDeviceType();
	}
}
