/*
 * An immutable value that carries one battery reading and the three configured levels, all fixed
 * at construction. The class does no checking, so the levels are reported exactly as the source
 * passed them.
 */
package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A BatteryEvent reports the controller's battery level together with its configured maximum,
 * warning and minimum levels.
 */
public class BatteryEvent extends ControllerEvent {
	private final int currentLevel;
	private final int maximumLevel;
	private final int warningLevel;
	private final int minimumLevel;

	public BatteryEvent(Controller source, int currentLevel, int maximumLevel,
						int warningLevel, int minimumLevel) {
		// Listeners receive this event through IStatusListener.batteryUpdate.
		super(source);
		this.currentLevel = currentLevel;
		this.maximumLevel = maximumLevel;
		this.warningLevel = warningLevel;
		this.minimumLevel = minimumLevel;
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public int getMaximumLevel() {
		return maximumLevel;
	}

	public int getWarningLevel() {
		return warningLevel;
	}

	public int getMinimumLevel() {
		return minimumLevel;
	}
}
