// Stand-in for the MOGA controller SDK's MotionEvent (not the SDK's code): the stick axes' values,
// indexed by axis.
package com.bda.controller;

public class MotionEvent
{
    private final float[] mAxes;

    public MotionEvent(float... axes)
    {
        mAxes = axes;
    }

    public float getAxisValue(int axis)
    {
        return mAxes[axis];
    }
}
