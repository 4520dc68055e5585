package com.BelvoNix.BeyondYnth;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Wraps one MediaPlayer per play call; the identifier is passed back to native code when playback
 * finishes.
 */
public class Y2AudioPlayer implements MediaPlayer.OnCompletionListener {
	private MediaPlayer _music = null;
	private int _identifier;
	private float _volume;
	
	public Y2AudioPlayer(int identifier)
	{
		_identifier = identifier;
		_volume = 1;
	}
	
	public void play(String path)
	{
		AssetManager am = BeyondYnth.getAppContext().getAssets();
		
		try {
			AssetFileDescriptor afd = am.openFd(path);
			_music = new MediaPlayer();
			// The descriptor is only needed to hand the asset range to the player, so it is closed
			// right after setDataSource.
			_music.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
	        _music.setLooping(false);
			_music.prepare(); 
			_music.setVolume(_volume, _volume);
			_music.start();
			// The listener is attached after start, so it reports completion only for a player
			// that prepared and started.
			_music.setOnCompletionListener(this);
		}
		catch (IOException e) {
			// A player that failed to open or prepare is released, and native code is told the
			// music ended, as it waits for that.
			onCompletion(_music);
		}
	}
	
	public void pause()
	{
		if (_music == null) return;
		_music.pause();
	}
	
	public void resume()
	{
		if (_music == null) return;
		_music.start();
	}
	
	public void stop()
	{
		if (_music == null) return;
		// The field is cleared before stopping so later calls see no player.
		MediaPlayer music = _music;
		_music = null;
		if (music.isPlaying())
			music.stop();
		music.release();
	}
	
	public void setVolume(float volume)
	{
		// The volume is kept even without a player so the next play call applies it.
		_volume = volume;
		if (_music == null) return;
		_music.setVolume(volume, volume);
	}
	
	public boolean isPlaying()
	{
		if (_music == null) return false;
		return _music.isPlaying();
	}
	
	public static native void interruptAll();	
	public static native void resumeAll();
	
	private static native void nativeMusicPlayerComplete(int identifier);
	
	public void onCompletion(MediaPlayer player)
	{
		// Release the current player (if any) before notifying native code.
		MediaPlayer music = _music;
		// Clearing the field first makes later pause, resume or stop calls no-ops on a released
		// player.
		_music = null;
		
		if (music != null) {
			if (music.isPlaying())
				music.stop();
			music.release();
		}
		nativeMusicPlayerComplete(_identifier);
	}
}
