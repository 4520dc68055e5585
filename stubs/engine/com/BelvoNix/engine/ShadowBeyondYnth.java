/*
 * These five calls reach no engine code; the rest of the activity behaves as Robolectric's
 * ShadowActivity.
 */
package com.BelvoNix.engine;

import com.BelvoNix.BeyondYnth.BeyondYnth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Native engine stand-in: records BeyondYnth's native calls in {@link NativeEngine}. */
@Implements(BeyondYnth.class)
public class ShadowBeyondYnth extends ShadowActivity
{
	@Implementation
	protected static void nativeOnPause() { NativeEngine.record("nativeOnPause"); }

	@Implementation
	protected static void nativeOnResume() { NativeEngine.record("nativeOnResume"); }

	@Implementation
	protected static void nativeGameCircleReady(boolean ready) { NativeEngine.record("nativeGameCircleReady", ready); }

	@Implementation
	protected static void nativeGPGLogin(boolean login) { NativeEngine.record("nativeGPGLogin", login); }

	@Implementation
	protected static void nativeGPGRankReceived(String lid, int rank) { NativeEngine.record("nativeGPGRankReceived", lid, rank); }
}
