package com.ixrilia.zc;

import android.app.Activity;

/**
 * Holds the resumed IxriliaActivity or IxriliaListActivity, for parts that need an activity.
 */
public final class IxriliaActivityManager {
	/**
	 * Volatile, so a read on another thread sees the latest activity that was set.
	 */
	private static volatile Activity activity_;

	private IxriliaActivityManager() {
	}

	/** Sets the resumed activity, or null when it pauses. */
	static void setActivity(Activity activity) {
		activity_ = activity;
	}

	/** Returns the resumed activity, or null if none is. */
	public static Activity getActivity() {
		return activity_;
	}
}
