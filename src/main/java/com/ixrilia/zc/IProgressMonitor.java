package com.ixrilia.zc;

/**
 * Shows the progress of a device search.
 */
public interface IProgressMonitor {
	/**
	 * Shows the current step of the search as text.
	 */
	void setMessage(String message);
}
