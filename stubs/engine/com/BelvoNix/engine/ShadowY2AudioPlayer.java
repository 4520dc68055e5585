/*
 * interruptAll and resumeAll only record; no player is paused or resumed.
 */
package com.BelvoNix.engine;

import com.BelvoNix.BeyondYnth.Y2AudioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native engine stand-in: records Y2AudioPlayer's native calls in {@link NativeEngine}. */
@Implements(Y2AudioPlayer.class)
public class ShadowY2AudioPlayer
{
	@Implementation
	protected static void interruptAll() { NativeEngine.record("interruptAll"); }

	@Implementation
	protected static void resumeAll() { NativeEngine.record("resumeAll"); }

	@Implementation
	protected static void nativeMusicPlayerComplete(int identifier) { NativeEngine.record("nativeMusicPlayerComplete", identifier); }
}
