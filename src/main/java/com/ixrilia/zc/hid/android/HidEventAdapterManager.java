package com.ixrilia.zc.hid.android;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrilia.zc.AndroidHidEventAdapterManagerImpl;

/**
 * Hands the key and motion events of an activity to the connected HID adapters.
 */
public abstract class HidEventAdapterManager {
	/**
	 * One shared instance, made when the class loads.
	 */
	private static final HidEventAdapterManager instance_ = new AndroidHidEventAdapterManagerImpl();

	public static HidEventAdapterManager getInstance() {
		return instance_;
	}
	/**
	 * Returns true when a connected adapter takes the event.
	 */
	public abstract boolean dispatchKeyEvent(KeyEvent event);
	/**
	 * Like dispatchKeyEvent, this returns false when no adapter takes the event, including when
	 * none is connected.
	 */
	public abstract boolean dispatchGenericMotionEvent(MotionEvent event);
}
