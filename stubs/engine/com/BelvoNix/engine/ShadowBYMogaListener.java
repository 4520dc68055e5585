/*
 * Each shadowed method only logs its name and arguments in NativeEngine.
 */
package com.BelvoNix.engine;

import com.BelvoNix.BeyondYnth.BYMogaListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native engine stand-in: records BYMogaListener's native calls in {@link NativeEngine}. */
@Implements(BYMogaListener.class)
public class ShadowBYMogaListener
{
	@Implementation
	protected static void nativeButtonPressed(int key, boolean down) { NativeEngine.record("nativeButtonPressed", key, down); }

	@Implementation
	protected static void nativeJoystickMoved(float x, float y) { NativeEngine.record("nativeJoystickMoved", x, y); }

	@Implementation
	protected static void nativeMogaConnected(boolean connected) { NativeEngine.record("nativeMogaConnected", connected); }
}
