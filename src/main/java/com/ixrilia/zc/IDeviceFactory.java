package com.ixrilia.zc;

/**
 * Makes the platform's device search and connectors.
 */
interface IDeviceFactory {
	/**
	 * Returns the platform's search for controllers.
	 */
	IDeviceSearch getDeviceSearch();

	/**
	 * Turns a name and a URI from IStreamConnector.getUri back into a connector.
	 */
	IStreamConnector getStreamConnector(String name, String uri);
}
