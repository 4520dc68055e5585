package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A JoystickEvent reports a new position of one of the controller's joysticks, with the range each
 * axis can report.
 */
public class JoystickEvent extends ControllerEvent {
	private final int joystickId;
	private final int x;
	private final int y;
	private final int xMin;
	private final int xMax;
	private final int yMin;
	private final int yMax;

	/**
	 * The min and max bound the sample's range, e.g. -128 to 127 for an 8-bit joystick in
	 * Configuration.
	 */
	public JoystickEvent(Controller source, int joystickId, int x, int y,
						 int xMin, int xMax, int yMin, int yMax) {
		super(source);
		this.joystickId = joystickId;
		this.x = x;
		this.y = y;
		this.xMin = xMin;
		this.xMax = xMax;
		this.yMin = yMin;
		this.yMax = yMax;
	}

	/** Returns X mapped from the joystick's range to [min, max]. */
	public int getScaledX(int min, int max) {
		return scale(x, xMin, xMax, min, max);
	}

	/** Returns Y mapped from the joystick's range to [min, max]. */
	public int getScaledY(int min, int max) {
		return scale(y, yMin, yMax, min, max);
	}
}
