package com.ixrilia.zc.event;

/**
 * Receives the joystick movements of a controller.
 */
public interface IJoystickListener {
	/**
	 * Each event carries its axis ranges, so getScaledX and getScaledY can map it to any range.
	 */
	void joystickMoved(JoystickEvent e);
}
