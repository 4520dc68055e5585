package com.ixrilia.zc.event;

import com.ixrilia.zc.Controller;

/**
 * A DisconnectEvent reports that the controller was disconnected, either by
 * {@link Controller#disconnect()} (expected) or otherwise (unexpected).
 */
public class DisconnectEvent extends ControllerEvent {
	/**
	 * HiddenState shows its unexpected-disconnect message only when this is true.
	 */
	private final boolean unexpected;

	public DisconnectEvent(Controller source, boolean unexpected) {
		super(source);
		this.unexpected = unexpected;
	}

	public boolean isUnexpected() {
		return unexpected;
	}
}
