/*
 * Robolectric runs these bodies in place of BYRenderer's native methods, so no engine code runs
 * under test.
 */
package com.BelvoNix.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native engine stand-in: records BYRenderer's native calls in {@link NativeEngine}. */
@Implements(className = "com.BelvoNix.BeyondYnth.BYRenderer")
public class ShadowBYRenderer
{
	@Implementation
	protected static void nativeInit(String apk_path, String ext_data_path, float display_density) { NativeEngine.record("nativeInit", apk_path, ext_data_path, display_density); }

	@Implementation
	protected static void nativeDone() { NativeEngine.record("nativeDone"); }

	@Implementation
	protected static void nativeResize(int w, int h) { NativeEngine.record("nativeResize", w, h); }

	@Implementation
	protected static void nativeRender() { NativeEngine.record("nativeRender"); }

	@Implementation
	protected static void nativeRecreateSurface() { NativeEngine.record("nativeRecreateSurface"); }

	@Implementation
	protected static void nativeSetXperiaSliderOpen(boolean isOpen) { NativeEngine.record("nativeSetXperiaSliderOpen", isOpen); }
}
