/*
 * Each shadowed method only logs its name and arguments in NativeEngine.
 */
package com.BelvoNix.engine;

import com.BelvoNix.BeyondYnth.BYIxriliaSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native engine stand-in: records BYIxriliaSupport's native calls in {@link NativeEngine}. */
@Implements(BYIxriliaSupport.class)
public class ShadowBYIxriliaSupport
{
	@Implementation
	protected static void nativeButtonPressed(int key, boolean down) { NativeEngine.record("nativeButtonPressed", key, down); }

	@Implementation
	protected static void nativeJoystickMoved(int x, int y) { NativeEngine.record("nativeJoystickMoved", x, y); }

	@Implementation
	protected static void nativeIxriliaDidConnect() { NativeEngine.record("nativeIxriliaDidConnect"); }
}
