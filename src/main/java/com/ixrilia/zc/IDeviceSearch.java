package com.ixrilia.zc;

import java.io.IOException;
import java.util.Vector;

/**
 * Finds the controllers that can be connected.
 */
public interface IDeviceSearch {
	/**
	 * Searches for controllers and shows progress on the monitor.
	 */
	void findDevices(IProgressMonitor monitor) throws IOException;

	/** Returns the connectors found by the last {@link #findDevices}, or null before it. */
	Vector<IStreamConnector> getStreamConnectorList();

	/**
	 * Stops a running search.
	 */
	void cancel() throws IOException;

	boolean isSearching();
}
