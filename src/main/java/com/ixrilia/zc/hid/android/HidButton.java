package com.ixrilia.zc.hid.android;

/**
 * One button of a HID configuration: the button code it reports, its label and the Android key
 * code that presses it.
 */
public class HidButton {
	private final int buttonCode_;
	private final String label_;
	private final int androidKeyCode_;

	/**
	 * buttonCode is one of the ButtonEvent codes. androidKeyCode is a KeyEvent key code, which is
	 * 0 for an ArcadeButton.
	 */
	public HidButton(int buttonCode, String label, int androidKeyCode) {
		buttonCode_ = buttonCode;
		label_ = label;
		androidKeyCode_ = androidKeyCode;
	}
	public int getButtonCode() {
		return buttonCode_;
	}
	public String getLabel() {
		return label_;
	}
	public int getAndroidKeyCode() {
		return androidKeyCode_;
	}
}
