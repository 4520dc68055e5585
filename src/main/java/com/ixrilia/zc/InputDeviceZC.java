/*
 * Reaches android.view.InputDevice and its MotionRange only through reflection, so this class
 * loads even where those platform classes are absent. Static initialization resolves the classes
 * and reads the source and keyboard constants once. getDeviceIds and getDevice produce wrappers
 * around platform objects, and the instance getters call the matching platform method on the
 * wrapped object. Each reflective accessor catches any exception, prints its stack trace and
 * returns a default (0, null or an empty array or list), so callers cannot tell "unavailable" from
 * a real zero.
 */
package com.ixrilia.zc;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class InputDeviceZC {
    private static final String TAG_REFLECTION = "DEBUG";
    private static final boolean DEBUG_REFLECTION = false;
    
    static final class MotionRangeZC {
    	/**
    	 * Resolved once when the class initializes and null if the class is missing. In that case
    	 * each getter's call throws inside its try block and the getter returns 0.
    	 */
    	private final static Class<?> mMothionRangeClass = LoadOrignClass("android.view.InputDevice$MotionRange");
    	private Object mMotionRange = null;
    	private MotionRangeZC(Object mr) {
    		mMotionRange = mr;
    	}

    	public int getAxis() {
    		int axis = 0;
    		try {
    			axis = ((Integer) mMothionRangeClass.getMethod("getAxis").invoke(mMotionRange)).intValue();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return axis;
    	}
    
    	public float getFlat() {
		float flat = 0;
		try {
			flat = ((Float) mMothionRangeClass.getMethod("getFlat").invoke(
				mMotionRange)).floatValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flat;
	}

	public float getMax() {
		float max = 0;
		try {
			max = ((Float) mMothionRangeClass.getMethod("getMax").invoke(
				mMotionRange)).floatValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return max;
	}

	public float getMin() {
		float min = 0;
		try {
			min = ((Float) mMothionRangeClass.getMethod("getMin").invoke(
				mMotionRange)).floatValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return min;
	}

    }



    /**
     * Must stay declared above the constants below: static fields initialize in textual order, and
     * InputDevice_get would otherwise read a null class, leaving every constant at 0.
     */
    private final static Class<?> mInputDeviceClass = LoadOrignClass("android.view.InputDevice");

    /**
     * Below Gingerbread, or when the field lookup fails, these stay 0. Masking with them then
     * yields 0, for example sources & SOURCE_GAMEPAD == 0.
     */
    final static int SOURCE_CLASS_MASK = InputDevice_get("SOURCE_CLASS_MASK");
    final static int SOURCE_KEYBOARD = InputDevice_get("SOURCE_KEYBOARD");
    final static int SOURCE_TOUCHSCREEN = InputDevice_get("SOURCE_TOUCHSCREEN");
    final static int KEYBOARD_TYPE_ALPHABETIC = 
	InputDevice_get("KEYBOARD_TYPE_ALPHABETIC");
    final static int SOURCE_GAMEPAD = InputDevice_get("SOURCE_GAMEPAD");
    final static int SOURCE_JOYSTICK = InputDevice_get("SOURCE_JOYSTICK");

    
    private InputDeviceZC(Object inputDevice) {
	mInputDevice = inputDevice;
    }

    private static Class<?> LoadOrignClass(String cls) {
	Class<?> c = null;
	try {
	    c = Class.forName(cls);
	} catch (ClassNotFoundException e) {
	    e.printStackTrace();
	}
	return c;
    }
    
    private static int InputDevice_get(String field) {
	int s = 0;

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    try {
		// getInt(null) reads a static field, so no InputDevice instance is needed.
		s = mInputDeviceClass.getField(field).getInt(null);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	return s;
    }
    
    static int[] getDeviceIds() {
	int[] ids = new int[0];
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    try {
		ids = (int[]) mInputDeviceClass.getMethod("getDeviceIds").
				invoke(null);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
	return ids;
    }

    /**
     * Returns null below Gingerbread, when the platform returns null for the id, or on any
     * reflection failure.
     */
    static InputDeviceZC getDevice(int id) {
	InputDeviceZC inputDevice =  null;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

	    try {
		Object mdevice = null;
		if ((mdevice = mInputDeviceClass.getMethod("getDevice", 
							   new Class[] { int.class }).
		     invoke(null, new Object[] { new Integer(id)})) != null) {
		    inputDevice = new InputDeviceZC(mdevice);
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    } 
	}
	return inputDevice;
    }
    
    private Object mInputDevice = null;

    
    /**
     * The method is looked up again on every call, and any failure yields 0 rather than a source
     * mask.
     */
    int getSources() {
	int sources = 0;
	try {
	    sources = ((Integer) mInputDeviceClass.getMethod("getSources").invoke(mInputDevice)).intValue();
	} catch (Exception e) {


	    e.printStackTrace();
	}
	return sources;
    }

    int getId() {
	int id = 0;
	try {
	    id = ((Integer) mInputDeviceClass.getMethod("getId").invoke(mInputDevice)).intValue();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return id;
    }

    String getName() {
	String name = null;
	try {
	    name = (String) mInputDeviceClass.getMethod("getName").invoke(mInputDevice);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return name;
    }
    
    public int getKeyboardType() {
	int keyboardType = 0;
	try {
	    keyboardType = ((Integer) mInputDeviceClass.getMethod("getKeyboardType").invoke(mInputDevice)).intValue();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return keyboardType;
    }


    /**
     * Empty below Honeycomb MR1. If an exception occurs partway through the loop, the list keeps
     * the wrappers added before it.
     */
    List <MotionRangeZC>getMotionRanges() {
    	List<MotionRangeZC> mrs = new ArrayList<MotionRangeZC>();
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
    		try {
    			List<?> mgs = (List<?>) mInputDeviceClass.getMethod("getMotionRanges").invoke(mInputDevice);
    			for(Object mg : mgs) {
    				mrs.add(new MotionRangeZC(mg));
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return mrs;
    }
}
