// Stand-in for the MOGA controller SDK's StateEvent (not the SDK's code): a controller state and
// its new value (for state 1, connection: 1 connected, 0 disconnected).
package com.bda.controller;

public class StateEvent
{
    private final int mState;
    private final int mAction;

    public StateEvent(int state, int action)
    {
        mState = state;
        mAction = action;
    }

    public int getState()
    {
        return mState;
    }

    public int getAction()
    {
        return mAction;
    }
}
