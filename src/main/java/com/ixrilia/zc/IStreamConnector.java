package com.ixrilia.zc;

import java.io.IOException;

/**
 * A connection to one controller device: a byte stream of length-prefixed reports, or (for an
 * {@link EventAdapter}) a source that fires controller events itself.
 */
public interface IStreamConnector {
	/** Returns the device name shown to the user. */
	String getName();

	/** Returns the URI that {@link DeviceFactory#getStreamConnector} turns back into a connector. */
	String getUri() throws IOException;

	/**
	 * Opens the connection. It may be refused with a SecurityException.
	 */
	void connect() throws SecurityException, IOException;

	void disconnect() throws IOException;

	boolean isConnected();

	/** Returns true if incoming data is pushed to an {@link IAsyncReadListener} instead of read. */
	boolean supportsAsyncReading() throws IOException;

	/**
	 * Receives the pushed data when supportsAsyncReading returns true.
	 */
	void setAsyncReadListener(IAsyncReadListener listener) throws IOException;

	/**
	 * Reads one report: index 0 holds its length, the payload follows. The given buffer is reused
	 * when it is large enough.
	 */
	byte[] read(byte[] buffer) throws IOException;

	/**
	 * Sends the bytes to the device.
	 */
	void write(byte[] data) throws IOException;
}
