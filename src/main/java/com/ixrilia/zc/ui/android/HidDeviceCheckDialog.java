/*
 * Asks the user, through a modal dialog, whether an input device is a keyboard or an arcade
 * controller. A worker thread calls waitForUserChoice, which sets the shared static state, posts
 * the dialog to the UI thread and polls every 500 ms until doChecking clears. The dialog watches
 * key presses from that device: Enter gives the keyboard result, a listed pair of consecutive key
 * releases gives the arcade result, and a third matched press/release pair ends the check without
 * a result. Any dismissal clears doChecking, which ends the wait.
 */
package com.ixrilia.zc.ui.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.ixrilia.util.Strings;
import com.ixrilia.zc.IxriliaActivityManager;

import java.io.IOException;

public class HidDeviceCheckDialog extends AlertDialog {

	/**
	 * Values stored in checkResult; 0 means no choice has been made yet.
	 */
	static final int RESULT_KEYBOARD = 1;
	static final int RESULT_ARCADE = 2;
	
	/**
	 * A value of 0 makes dispatchKeyEvent ignore every device.
	 */
	static volatile int keyDeviceId;
	private int prevKey;
	private int keyDown;
	private int keyUp;
	
	private int keyCount;
	
	static volatile int checkResult;
	static volatile boolean doChecking;
	
	/**
	 * Returns null unless an activity exists and a check is running, so no dialog is built once
	 * waitForUserChoice has finished.
	 */
	public static final HidDeviceCheckDialog create(Context context) {
		
		if (IxriliaActivityManager.getActivity() == null) {
			return null;

		} else if (doChecking) {
			return new HidDeviceCheckDialog(context);
		
		} else {
			return null;
		}
	}
	
	public static final void requestDismiss() {
		
		Activity activity = IxriliaActivityManager.getActivity();
		if (activity != null) {
			// id of the HID device check dialog
			activity.removeDialog(61441);
		}
		
		doChecking = false;
	}
	
	/**
	 * Returns true for an arcade controller and false for a keyboard; throws IOException if there
	 * is no result, the activity changed, or the wait was interrupted.
	 */
	public static final boolean waitForUserChoice(int deviceId) throws IOException {
		
		final Activity activity = IxriliaActivityManager.getActivity();
		if (activity == null) throw new IOException();

		try {
			
			keyDeviceId = deviceId;
			checkResult = 0;
			doChecking = true;
			
			// showDialog is posted to the main looper because this method runs on a worker thread
			// that then blocks.
			Handler uiHandler = new Handler(activity.getMainLooper());
			uiHandler.post(new Runnable() {
				
				public void run() {
					activity.showDialog(61441);
				}
			});
			
			while (doChecking) Thread.sleep(500);
			
			if (activity != IxriliaActivityManager.getActivity()) 
				throw new IOException();
			
			if (checkResult == 0) throw new IOException();
			
			return (checkResult == RESULT_ARCADE) ? true : false;
			
		} catch (InterruptedException e) {
			throw new IOException();
			
		} finally {
			// Resets the shared state so that a later create returns null and stray key events are
			// ignored.
			doChecking = false;
			keyDeviceId = 0;
			checkResult = 0;
		}
	}
	
	private HidDeviceCheckDialog(Context context) {
		super(context);
		
		Strings strings = Strings.getStrings();
		setTitle(strings.get(31));
		setMessage(strings.get(32));
		setOnDismissListener(mOnDismissListener);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Back is consumed before super sees it, so only a choice or requestDismiss closes the
		// dialog.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return true;
		
		if (keyDeviceId != 0 && event.getDeviceId() == keyDeviceId) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				keyDown = event.getKeyCode();
				break;
			case KeyEvent.ACTION_UP:
				// A release counts only after a press has been recorded.
				if (keyDown != 0)
					keyUp = event.getKeyCode();
				break;
			}
			
			// A press/release pair whose codes differ is thrown away.
			if (keyUp != 0) {
				if (keyUp == keyDown) {
					if (keyDown == KeyEvent.KEYCODE_ENTER) {
						checkResult = RESULT_KEYBOARD;
						requestDismiss();
						
					} else if (checkArcadeKey(keyUp)) {
						checkResult = RESULT_ARCADE;
						requestDismiss();
					} 
					
					// Counts every matched pair, even ones that set a result; the third pair
					// dismisses the dialog with checkResult still 0.
					if (++keyCount > 2) requestDismiss();
				}
				
				keyDown = 0;
				keyUp = 0;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}	
	
	/**
	 * Matches the previous release and this one against the table. For example, releasing W and
	 * then E matches. prevKey is updated only when nothing matches.
	 */
	private final boolean checkArcadeKey(int keyUp) {
		
		for (int i = 0; i < mArcadeKeySet.length; i++) {
			if (prevKey == mArcadeKeySet[i][0] &&
				keyUp   == mArcadeKeySet[i][1]) return true;
		}
		
		prevKey = keyUp;

		return false;
	}
	private final OnDismissListener mOnDismissListener = new OnDismissListener() {
		
		public void onDismiss(DialogInterface dialog) {
			doChecking = false;
		}
	};
	
	private static final int[][] mArcadeKeySet = 
	{
		{KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E},
		{KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_C},
		{KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_Z},
		{KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_Q},
		{KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_T},
		{KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_R},
		{KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_F},
		{KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_N},
		{KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_M},
		{KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_P},
		{KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_G},
		{KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_V}
	};
}
