package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * An adapter that turns the key and motion events of one HID device into controller events. Each
 * method returns true when the adapter takes the event.
 */
public interface IHidEventAdapter {
	/**
	 * Returning true stops the manager from offering the event to later adapters.
	 */
	boolean onKeyDown(int keyCode, KeyEvent event);
	boolean onKeyUp(int keyCode, KeyEvent event);
	boolean onGenericMotionEvent(MotionEvent event);
}
