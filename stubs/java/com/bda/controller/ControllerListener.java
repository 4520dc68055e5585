// Stand-in for the MOGA controller SDK's ControllerListener (not the SDK's code).
package com.bda.controller;

public interface ControllerListener
{
    void onKeyEvent(KeyEvent event);

    void onMotionEvent(MotionEvent event);

    void onStateEvent(StateEvent event);
}
