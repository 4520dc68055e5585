/*
 * Every shadowed method here only logs its name and arguments in NativeEngine, and
 * nativeIsOnTitleScreen always answers false.
 */
package com.BelvoNix.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/** Native engine stand-in: records BYGLSurfaceView's native calls in {@link NativeEngine}. */
@Implements(className = "com.BelvoNix.BeyondYnth.BYGLSurfaceView")
public class ShadowBYGLSurfaceView extends ShadowGLSurfaceView
{
	@Implementation
	protected static void nativeTouchUp(float x, float y, int pID) { NativeEngine.record("nativeTouchUp", x, y, pID); }

	@Implementation
	protected static void nativeTouchDown(float x, float y, int pID) { NativeEngine.record("nativeTouchDown", x, y, pID); }

	@Implementation
	protected static void nativeTouchDragged(float x, float y, int pID) { NativeEngine.record("nativeTouchDragged", x, y, pID); }

	@Implementation
	protected static void nativeResetTouches() { NativeEngine.record("nativeResetTouches"); }

	@Implementation
	protected static void nativeKeyPressed(int keyCode, int pressed) { NativeEngine.record("nativeKeyPressed", keyCode, pressed); }

	@Implementation
	protected static void nativePause() { NativeEngine.record("nativePause"); }

	@Implementation
	protected static boolean nativeIsOnTitleScreen()
	{
		NativeEngine.record("nativeIsOnTitleScreen");
		return false;
	}
}
