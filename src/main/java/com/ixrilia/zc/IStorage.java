package com.ixrilia.zc;

import java.util.Vector;

/**
 * Keeps the controller UI's settings: auto connect, the last connector of each controller and the
 * quick connect list.
 */
public interface IStorage {
	boolean isAutoConnectEnabled();

	void setAutoConnectEnabled(boolean enabled);

	/**
	 * Returns the connector saved by setLastStreamConnector for the same controller id.
	 */
	IStreamConnector getLastStreamConnector(int controllerId);

	void setLastStreamConnector(int controllerId, IStreamConnector connector);

	/**
	 * The connectors offered for quick connection.
	 */
	Vector<IStreamConnector> getQuickStreamConnectorList();
}
