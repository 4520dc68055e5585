package com.ixrilia.zc.event;

/**
 * Receives the connection and battery status of a controller.
 */
public interface IStatusListener {
	void connected(ControllerEvent e);

	/**
	 * Check isUnexpected to tell a requested disconnect from a lost one.
	 */
	void disconnected(DisconnectEvent e);

	void batteryUpdate(BatteryEvent e);
}
