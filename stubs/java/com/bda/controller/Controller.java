// Stand-in for the MOGA controller SDK's Controller (not the SDK's code): the controller service.
// No controller service exists here, so events come only from deliver(); they reach the listener
// on its handler between init() and exit(), except while paused. States start at 0 and take the
// value of each state event delivered.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class Controller
{
    private final Map<Integer, Integer> mStates = new HashMap<>();
    private ControllerListener mListener;
    private Handler mHandler;
    private boolean mBound;
    private boolean mPaused;

    private Controller()
    {
    }

    public static Controller getInstance(Context context)
    {
        return new Controller();
    }

    public boolean init()
    {
        mBound = true;
        return true;
    }

    public void setListener(ControllerListener listener, Handler handler)
    {
        mListener = listener;
        mHandler = handler;
    }

    public int getState(int state)
    {
        return mStates.getOrDefault(state, 0);
    }

    public void onPause()
    {
        mPaused = true;
    }

    public void onResume()
    {
        mPaused = false;
    }

    public void exit()
    {
        mBound = false;
    }

    /** Delivers an event from the controller (KeyEvent, MotionEvent or StateEvent), as the service would. */
    public void deliver(final Object event)
    {
        if (!mBound || mPaused)
            return;
        mHandler.post(() -> {
            if (event instanceof StateEvent)
                mStates.put(((StateEvent) event).getState(), ((StateEvent) event).getAction());
            if (event instanceof KeyEvent)
                mListener.onKeyEvent((KeyEvent) event);
            else if (event instanceof MotionEvent)
                mListener.onMotionEvent((MotionEvent) event);
            else
                mListener.onStateEvent((StateEvent) event);
        });
    }
}
