package com.ixrilia.zc;

/**
 * Receives the data of a connector that reads asynchronously.
 */
public interface IAsyncReadListener {
	/**
	 * Handles received data and returns how many bytes were used; the rest is handed over again
	 * with more data.
	 */
	int dataRead(byte[] data, int pos, int length);

	/** Reports the end of the stream (-1) or an I/O error (-2). */
	void readError(int readResult);
}
