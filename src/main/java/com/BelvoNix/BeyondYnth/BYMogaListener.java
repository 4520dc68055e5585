/*
 * Forwards a game controller's buttons, stick motion and connection changes to native code. Each
 * call is queued on the game's GL view so it runs on the rendering thread. A screen-bright wake
 * lock is taken on connection and on any button or stick input. It is released on disconnect or
 * through cleanup, and doWakeLock keeps it in one field that all these paths share.
 */
package com.BelvoNix.BeyondYnth;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

public class BYMogaListener implements ControllerListener
{
    /* native functions to call */
    native private static void nativeButtonPressed(int key,boolean down);
    native private static void nativeJoystickMoved(float x, float y);
    native private static void nativeMogaConnected(boolean connected);
    
    private PowerManager.WakeLock wakeLock = null;
    
    public BYMogaListener()
    {
    }
    
    public void cleanup()
    {
    	doWakeLock(false);
    }
    
	@Override
	public void onKeyEvent(KeyEvent event) 
	{
		doWakeLock(true);
		final int fcode = event.getKeyCode();
		final boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		
		BeyondYnth._instance.mGLView.queueEvent(new Runnable(){ public void run() {nativeButtonPressed(fcode, down);} });
	}

	@Override
	public void onMotionEvent(MotionEvent event) 
	{
		// Motion events are ignored while getState(4) returns 0, so they neither wake the screen
		// nor move the native stick.
		if(BeyondYnth._instance.mogaController.getState(4) == 0)
			return;
		
		doWakeLock(true);
		// Axes 0 and 1 are passed through unchanged as the stick's x and y.
		final float mX = event.getAxisValue(0);
		final float mY = event.getAxisValue(1);
		
		BeyondYnth._instance.mGLView.queueEvent(new Runnable(){ public void run() {nativeJoystickMoved(mX, mY);} });
	}

	@Override
	public void onStateEvent(StateEvent event) {
		// state 1: connection state; action 1: connected, action 0: disconnected
		if (event.getState() == 1) {
            switch (event.getAction()) {
                case 1:
                	Log.v("BY", "MOGA CONNECTED");
                	BeyondYnth._instance.mGLView.queueEvent(new Runnable(){ public void run() {nativeMogaConnected(true);} });
                	doWakeLock(true);
                  
                	break;
                case 0:
                    Log.v("BY", "MOGA DISCONNECTED");
                    BeyondYnth._instance.mGLView.queueEvent(new Runnable(){ public void run() {nativeMogaConnected(false);} });
                    doWakeLock(false);
                    break;
            }
        }
	}
	
	/**
	 * Enabling while a lock is held, or disabling while none is held, does nothing, so a stream of
	 * input events keeps a single lock. After release the field is nulled, so the next enable
	 * creates a fresh lock.
	 */
	private void doWakeLock(boolean enable)
	{
		if(enable) 
		{
			if(wakeLock == null)
			{
				PowerManager pm = (PowerManager) BeyondYnth.getAppContext().getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "beyondynth:moga");
				wakeLock.acquire();
			}
		}
		else
		{
			if(wakeLock != null)
			{
				wakeLock.release();
				wakeLock = null;
			}
		}
	}
}
