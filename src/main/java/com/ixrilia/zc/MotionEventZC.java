package com.ixrilia.zc;

import android.os.Build;
import android.view.MotionEvent;

/**
 * Reflection wrapper over the axis API of android.view.MotionEvent (API level 12), so the code
 * still loads on API levels that lack it. Missing constants are 0 and a missing call returns 0.
 */
final class MotionEventZC {
	/**
	 * Resolved once when the class loads. Below API 12 every constant is 0, so all these axes
	 * share the same id.
	 */
	final static int AXIS_X = MotionEvent_get("AXIS_X");
	final static int AXIS_Y = MotionEvent_get("AXIS_Y");
	final static int AXIS_Z = MotionEvent_get("AXIS_Z");
	final static int AXIS_RZ = MotionEvent_get("AXIS_RZ");
	final static int AXIS_HAT_X = MotionEvent_get("AXIS_HAT_X");
	final static int AXIS_HAT_Y = MotionEvent_get("AXIS_HAT_Y");
	final static int AXIS_LTRIGGER = MotionEvent_get("AXIS_LTRIGGER");
	final static int AXIS_RTRIGGER = MotionEvent_get("AXIS_RTRIGGER");

	private MotionEventZC() {
	}

	private static int MotionEvent_get(String field) {
		int s = 0;
		// The axis constants exist from HONEYCOMB_MR1 (API 12) on. On older levels the lookup is
		// skipped and 0 is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			try {
				s = MotionEvent.class.getField(field).getInt(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	/** Returns the event's value on the axis, or 0 if the axis cannot be read. */
	static float getAxisValue(MotionEvent event, int axis) {
		float value = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			try {
				// getAxisValue is looked up by reflection on every call.
				value = ((Float) MotionEvent.class.getMethod("getAxisValue", int.class)
						.invoke(event, axis)).floatValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}
