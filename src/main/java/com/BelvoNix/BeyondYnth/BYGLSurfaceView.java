/*
 * Turns Android touch, joystick and key input into calls on native game code, and hosts the
 * BYRenderer that draws the game. Each handler reads what it needs from the event on the UI thread
 * and copies it into final locals. It then hands a Runnable to queueEvent, so the native call runs
 * later on the GL rendering thread in the order it was queued. Touch, generic motion and key-down
 * handling depend on the LVL_ACCESS flag of the shared BeyondYnth instance; while that flag is
 * false they return false and forward nothing.
 */
package com.BelvoNix.BeyondYnth;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

class BYGLSurfaceView extends GLSurfaceView 
{
	native private static void nativeTouchUp(float x, float y, int pID);
	native private static void nativeTouchDown(float x, float y, int pID);
	native private static void nativeTouchDragged(float x, float y, int pID);
	native private static void nativeResetTouches();
	native private static void nativeKeyPressed(int keyCode, int pressed);
	native private static void nativePause();
	native private static boolean nativeIsOnTitleScreen();
    BYRenderer mRenderer;

	public BYGLSurfaceView(Context c)
	{
		super(c);

        mRenderer = new BYRenderer(c);
		
		// setRenderer starts the GL thread that later runs every queued input Runnable, so the
		// renderer must be built before this call.
		setRenderer(mRenderer);
		setFocusable(true);
        setFocusableInTouchMode(true);
		requestFocus();
    }
    
    /**
     * Builds one debug line under the tag "BY", such as "event ACTION_POINTER_DOWN(pid 1)[#0(pid
     * 0)=120,340;#1(pid 1)=400,90]". The masked action code is used directly as the index into
     * names.
     */
    private void dumpEvent(MotionEvent event)
    {
    	String names[] =
    	{
			"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP",
			"7?", "8?", "9?"
		};
        
        StringBuilder sb = new StringBuilder();
    	int action=event.getAction();
    	int actionCode=action&MotionEvent.ACTION_MASK;
    	sb.append("event ACTION_").append(names[actionCode]);
      
    	if (actionCode==MotionEvent.ACTION_POINTER_DOWN ||
    		actionCode==MotionEvent.ACTION_POINTER_UP)
    	{
    		sb.append("(pid ").append(action>>MotionEvent.ACTION_POINTER_ID_SHIFT);
    		sb.append(")");
    	}
 
    	sb.append("[");
    	for (int i=0;i<event.getPointerCount();i++)
    	{
      		sb.append("#").append(i);
      		sb.append("(pid ").append(event.getPointerId(i)).append(")=");
      		sb.append((int)event.getX(i));
      		sb.append(",");
      		sb.append((int)event.getY(i));
      		if (i+1<event.getPointerCount())
      			sb.append(";");
    	}
    	
    	sb.append("]");
    	Log.d("BY", sb.toString());
    }
	
    @Override 
    public boolean onTouchEvent(MotionEvent event)
    {
    	if(!BeyondYnth._instance.LVL_ACCESS)
    		return false;
    	
    	int action=event.getAction();
	    int actionCode=action&MotionEvent.ACTION_MASK;
	   	// Shifting the masked bits gives the index of the pointer that went down or up. For action
	   	// 0x0105 (POINTER_DOWN at index 1) it is 1; for plain DOWN, UP and MOVE it is 0.
	   	int index=(action&MotionEvent.ACTION_POINTER_ID_MASK)>>
	   		MotionEvent.ACTION_POINTER_ID_SHIFT;
	
	    switch(actionCode)
	    {
		    // UP means the last pointer lifted, so after it is reported all native touches are
		    // cleared.
		    case MotionEvent.ACTION_UP:
		    {
		    	final int pID=event.getPointerId(index);
		       	final float x=event.getX(index);
		       	final float y=event.getY(index);
		       	queueEvent(new Runnable()
		       	{ public void run()
		       	  { nativeTouchUp(x,y,pID);
		       	    nativeResetTouches();
		       	  }
		       	});
		    	break;
		    }
		   	// The first finger down clears any stale native touches, then falls through to
		   	// POINTER_DOWN to register this pointer.
		   	case MotionEvent.ACTION_DOWN:
		   		queueEvent(new Runnable() { public void run() { nativeResetTouches(); } });
	
		    case MotionEvent.ACTION_POINTER_DOWN:
		    {
		       	final int pID=event.getPointerId(index);
		       	final float x=event.getX(index);
		       	final float y=event.getY(index);
		       	if (event.getPressure(index)>0.0)
		       		queueEvent(new Runnable()
		       		{ public void run() { nativeTouchDown(x,y,pID); }});
		    	break;
		    }
		   	// A MOVE event carries every active pointer, so each pointer with positive pressure is
		   	// sent as its own drag. Zero-pressure pointers are skipped, as they are on down.
		   	case MotionEvent.ACTION_MOVE:
		   	{
		       	int count=event.getPointerCount();
		       	for (int i=0;i<count;i++)
		       	{
		       		final int pID=event.getPointerId(i);
		       		final float x=event.getX(i);
		      		final float y=event.getY(i);
		       		if (event.getPressure(i)>0.0)
		       			queueEvent(new Runnable()
		       			{ public void run() { nativeTouchDragged(x,y,pID); }});
		      	}
		    	break;
		   	}
		   	// A pointer other than the last one lifted, so only that pointer is released and the
		   	// others stay tracked natively.
		   	case MotionEvent.ACTION_POINTER_UP:
		   	{
		      	final int pID=event.getPointerId(index);
		       	final float x=event.getX(index);
		       	final float y=event.getY(index);
		       	queueEvent(new Runnable()
		       	{ public void run() { nativeTouchUp(x,y,pID); }});
		    	break;
		   	}
		   	case MotionEvent.ACTION_CANCEL:
		   		queueEvent(new Runnable() { public void run() { nativeResetTouches(); } });
		    	break;
	    }
	    
	    // Once access is granted, every touch event is consumed, including action codes not
	    // handled above.
	    return true; 
    }
    
    
   
    public boolean onGenericMotionEvent(MotionEvent event)
    {
    	if(!BeyondYnth._instance.LVL_ACCESS)
    		return false;
    	
    	// Only joystick-class move events are read, and both triggers are sent on each one. A
    	// trigger counts as pressed above half travel: a brake value of 0.7 sends 1, and 0.3 sends
    	// 0.
    	if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)!=0 &&
    		event.getAction()==MotionEvent.ACTION_MOVE) {
    		// Process triggers (reported on the brake and gas axes)
    		final float ltrigger=event.getAxisValue(MotionEvent.AXIS_BRAKE);
    		final float rtrigger=event.getAxisValue(MotionEvent.AXIS_GAS);
    		
    		queueEvent(new Runnable()
	       	{ public void run()
	       	  { 
			        // native key codes for the left and right trigger
			        nativeKeyPressed(10104, (ltrigger>0.5f)?1:0);
			        nativeKeyPressed(10105, (rtrigger>0.5f)?1:0);
				}
			});    		
    	}    	
    	
    	return super.onGenericMotionEvent(event);
    }
    
    public boolean onKeyDown(int keyCode,KeyEvent event)
 	{
    	if(!BeyondYnth._instance.LVL_ACCESS)
    		return false;
        
        // Alt+Back is mapped to the native start key code
        final int fcode=(keyCode==KeyEvent.KEYCODE_BACK&&event.isAltPressed())?
        	10004:keyCode;
    	queueEvent(new Runnable() { public void run() { nativeKeyPressed(fcode,1); } });
        
        // Back and the gamepad buttons listed in _shouldConsumeButton are reported as handled, so
        // the default key handling does not run. Other keys go to the superclass.
        if (_shouldConsumeButton(keyCode)==true)
        	return true;    	
    	return super.onKeyDown(keyCode,event);
	}
	   
	public boolean onKeyUp(int keyCode,KeyEvent event)
 	{
    	// Uses the same Alt+Back remapping as onKeyDown, so a key's press and release carry the
    	// same code.
    	final int fcode=(keyCode==KeyEvent.KEYCODE_BACK&&event.isAltPressed())?
        	10004:keyCode;
    	queueEvent(new Runnable() { public void run() { nativeKeyPressed(fcode,0); } });

    	if (_shouldConsumeButton(keyCode)==true)
        	return true;
    	return super.onKeyUp(keyCode,event);
    }
    
	
    /**
     * Returns true for Back and for the select, start, face and shoulder gamepad buttons; any
     * other key code returns false.
     */
    boolean _shouldConsumeButton(int keyCode)
    {
    	switch(keyCode)
    	{
    		case KeyEvent.KEYCODE_BACK: /* Fallthrough */
    		case KeyEvent.KEYCODE_BUTTON_SELECT: /* Fallthrough */
    		case KeyEvent.KEYCODE_BUTTON_START: /* Fallthrough */
    		case KeyEvent.KEYCODE_BUTTON_A: /* Fallthrough */
    		case KeyEvent.KEYCODE_BUTTON_B: /* Fallthrough */
    		case KeyEvent.KEYCODE_BUTTON_X: /* Fallthrough */
    		case KeyEvent.KEYCODE_BUTTON_Y: /* Fallthrough */
    		case KeyEvent.KEYCODE_BUTTON_L1: /* Fallthrough */
    		case KeyEvent.KEYCODE_BUTTON_R1: /* Fallthrough */
    		case KeyEvent.KEYCODE_BUTTON_L2: /* Fallthrough */
    		case KeyEvent.KEYCODE_BUTTON_R2:
    			return true;
    		default:
    			return false;
    	}
    }
   
}
