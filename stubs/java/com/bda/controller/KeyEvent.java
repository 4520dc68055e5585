// Stand-in for the MOGA controller SDK's KeyEvent (not the SDK's code): a button going down or up.
package com.bda.controller;

public class KeyEvent
{
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;

    private final int mAction;
    private final int mKeyCode;

    public KeyEvent(int action, int keyCode)
    {
        mAction = action;
        mKeyCode = keyCode;
    }

    public int getAction()
    {
        return mAction;
    }

    public int getKeyCode()
    {
        return mKeyCode;
    }
}
