package com.ixrilia.zc.event;

/**
 * Receives the button presses and releases of a controller.
 */
public interface IButtonListener {
	/**
	 * Presses and releases arrive through separate calls.
	 */
	void buttonPressed(ButtonEvent e);

	void buttonReleased(ButtonEvent e);
}
