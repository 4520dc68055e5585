/*
 * Wraps one lazily created SoundPool for short sound effects: sound_load reads an asset into the
 * pool and returns its sound id, sound_play starts it and returns a stream id, and the other
 * methods act on that stream id. pauseAll and resumeAll pause and resume every stream through the
 * pool, or, where auto-pause is unavailable, hand stopping to native code.
 */
package com.BelvoNix.BeyondYnth;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;

public class Y2SoundManagerAndroid {
	public SoundPool _sounds;
	private static Y2SoundManagerAndroid _instance = null;
	/**
	 * Static but set only in the constructor, so it stays false until the first getInstance call,
	 * and a pauseAll before that call takes the native stop path.
	 */
	private static boolean _useAutoPause;
	
	public static Y2SoundManagerAndroid getInstance()
	{
		if (_instance == null)
			_instance = new Y2SoundManagerAndroid();
		return _instance;
	}
	
	
	private Y2SoundManagerAndroid()
	{
		// Up to 16 streams can play at once; any further play call has to make room for it by
		// stopping a stream.
		_sounds = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		_useAutoPause = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			_useAutoPause = false;
	}
	
	public int sound_load(String path) {
		int soundid = 0;
		AssetManager am = BeyondYnth.getAppContext().getAssets();
		
		try {
			AssetFileDescriptor afd = am.openFd(path);
			// Priority 1; the descriptor can be closed right after load. On IOException the method
			// returns 0 as the sound id.
			soundid = _sounds.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), 1);
			afd.close();
		}
		catch (IOException e) {
			
		}
		
		return soundid;
	}
	
	public int sound_play (int sound, float leftVolume, float rightVolume, float rate, boolean loop)
	{
		int streamid = 0;
		int intLoop = 0;
		// SoundPool treats -1 as loop forever and 0 as play once.
		if (loop) intLoop = -1;
		// Stream priority 0; SoundPool returns 0 if the play fails.
		streamid = _sounds.play(sound, leftVolume, rightVolume, 0, intLoop, rate);

		return streamid;
	}
	
	public void sound_setRate(int channel, float rate)
	{
		_sounds.setRate(channel, rate);
	}
	
	public void sound_setVolume(int channel, float leftVolume, float rightVolume)
	{
		_sounds.setVolume(channel, leftVolume, rightVolume);
	}
	
	public void sound_stop(int channel)
	{
		_sounds.stop(channel);
	}
	
	public static void pauseAll()
	{
		if (_useAutoPause)
			getInstance()._sounds.autoPause();
		else
			nativeSoundManagerStopAllSounds();
	}
	
	public static void resumeAll()
	{
		// Nothing resumes on the older path, since those sounds were stopped, not paused.
		if (_useAutoPause)
			getInstance()._sounds.autoResume();
	}
	
	private static native void nativeSoundManagerStopAllSounds();
}
