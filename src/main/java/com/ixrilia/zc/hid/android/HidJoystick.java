package com.ixrilia.zc.hid.android;

/**
 * A joystick of a HID configuration: the MotionEvent axis id, max, min and flat of its X and Y
 * axes. An axis id of -1 means the joystick has no such axis.
 */
public class HidJoystick {
	/**
	 * -1 until setXaxisInfo is called, so a default joystick has no X or Y axis.
	 */
	private int xAxisId_ = -1;
	private float maxX_, minX_, flatX_;
	private int yAxisId_ = -1;
	private float maxY_, minY_, flatY_;

	public HidJoystick() {
	}
	/**
	 * Each axis takes its max before its min.
	 */
	public HidJoystick(int xAxisId, float xMax, float xMin, float xFlat,
					   int yAxisId, float yMax, float yMin, float yFlat) {
		setXaxisInfo(xAxisId, xMax, xMin, xFlat);
		setYaxisInfo(yAxisId, yMax, yMin, yFlat);
	}
	/**
	 * flat is the band around the centre, as in InputDevice.MotionRange.getFlat.
	 */
	public void setXaxisInfo(int axisId, float max, float min, float flat) {
		xAxisId_ = axisId;
		maxX_ = max;
		minX_ = min;
		flatX_ = flat;
	}
	public void setYaxisInfo(int axisId, float max, float min, float flat) {
		yAxisId_ = axisId;
		maxY_ = max;
		minY_ = min;
		flatY_ = flat;
	}
	public int getXaxisId() {
		return xAxisId_;
	}
	public float getMaxX() {
		return maxX_;
	}
	public float getMinX() {
		return minX_;
	}
	public float getFlatX() {
		return flatX_;
	}
	public int getYaxisId() {
		return yAxisId_;
	}
	public float getMaxY() {
		return maxY_;
	}
	public float getMinY() {
		return minY_;
	}
	public float getFlatY() {
		return flatY_;
	}
}
