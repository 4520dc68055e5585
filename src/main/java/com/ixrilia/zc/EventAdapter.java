package com.ixrilia.zc;

import java.io.IOException;

/**
 * A connector that fires the controller's events itself instead of handing reports to the protocol
 * handler (HID and LE connections). {@link Controller#connect} gives it the controller before
 * connecting it.
 */
public abstract class EventAdapter implements IStreamConnector {
	/**
	 * Set before connect(). The adapter fires its events with this controller as the source.
	 */
	abstract void setController(Controller controller);

	/**
	 * Sets the digital outputs; an adapter without outputs answers 3, unsupported request.
	 */
	int sendDigitalOutputReport(boolean[] outputStates) throws IOException {
		return Controller.HANDSHAKE_ERR_UNSUPPORTED_REQUEST;
	}
}
