package com.BelvoNix.engine;

import com.BelvoNix.BeyondYnth.Y2SoundManagerAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native engine stand-in: records Y2SoundManagerAndroid's native calls in {@link NativeEngine}. */
@Implements(Y2SoundManagerAndroid.class)
public class ShadowY2SoundManagerAndroid
{
	@Implementation
	protected static void nativeSoundManagerStopAllSounds() { NativeEngine.record("nativeSoundManagerStopAllSounds"); }
}
