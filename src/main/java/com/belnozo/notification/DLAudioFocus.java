/*
 * Manages audio focus for a MediaPlayer supplied by the caller: it requests transient focus on the
 * music stream and stops the player when focus is lost permanently. The same listener instance is
 * passed to both the request and the abandon call, which is how AudioManager matches them.
 */
package com.belnozo.notification;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/*
 * Class created to manage audio playback and focus for smart phones.
 */

public class DLAudioFocus {
	
	private AudioManager mAudioManager;
	private MediaPlayer mLocalPlayer;
	
	/**
	 * Only AUDIOFOCUS_LOSS is handled; transient losses leave the player running. If stop throws,
	 * the player is released and dropped.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    public void onAudioFocusChange(int focusChange) {
	        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
	            try {
	              	mLocalPlayer.stop();
	           	} catch (Exception e) {
	           		Log.e("DL-DLAudioFocus", "Exception AudioNotifyThread",e);
	           		if (mLocalPlayer != null) {
	              		mLocalPlayer.release();
	           		}
	              	mLocalPlayer = null;
	           	}
	        } 
	    }
	};
	
	public DLAudioFocus(Context context, MediaPlayer localPlayer) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mLocalPlayer = localPlayer;
	}
	
	public int requestAudioFocus() {
		// AudioManager's result code, such as AUDIOFOCUS_REQUEST_GRANTED, is returned unchanged.
		return mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}
	
	public int abandonAudioFocus() {
		return mAudioManager.abandonAudioFocus(afChangeListener);
	}
	
}
