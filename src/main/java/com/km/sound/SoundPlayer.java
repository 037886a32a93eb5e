/*
 * Wraps one MediaPlayer built from a raw resource and keeps its own playing flag, so play and
 * pause act only when the state actually changes. When a clip ends, the completion listener either
 * restarts it (loop set) or clears BabyPlayer.sleepRequested. After release the player is null, so
 * play and pause then do nothing.
 */
package com.km.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.km.life.babyboy.ui.BabyPlayer;

/**
 * This class plays music
 *
 */
public class SoundPlayer {

	private static final String TAG = "KM";
	/**
	 * Set before each start and cleared on pause, stop and completion; play checks it so a second
	 * play while sounding does not restart the clip.
	 */
	private boolean playing = false;

	private MediaPlayer mediaPlayer;
	private boolean loop = false;


	public SoundPlayer(Context context,int resID) {
		this.mediaPlayer = MediaPlayer.create(context, resID);
		mediaPlayer.setVolume(1000, 1000);
		mediaPlayer
		.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				playing = false;
				if(loop){
				// Reset to true because the line above cleared it and the clip is now sounding
				// again.
				playing = true;
				mp.start();
				}else {
					// Of the clips, only one that ends without looping clears this flag.
					BabyPlayer.sleepRequested= false;
				}

			}
		});
	}


	public synchronized void play() {
		if (!playing && mediaPlayer != null) {
			playing = true;
			mediaPlayer.start();
		}

	}

	public synchronized void pause() {
		if (playing &&  mediaPlayer != null) {
			playing = false;
			mediaPlayer.pause();
		}
	}

	public synchronized void stop() {
		try{
		// Cleared first so a completion arriving after stop does not restart the clip.
		loop=false;

		if (playing ) {
			playing = false;
			// Pausing rather than stopping keeps the player startable again by play() without
			// preparing it anew.
			mediaPlayer.pause();
		}
		} catch (Exception ex) {
			Log.v(TAG, "Audio Stop failed", ex);
		}
	}

	/**
	 * Unlike play, starts without checking playing, and from then on every completion restarts the
	 * clip until stop or release clears loop.
	 */
	public synchronized void loop() {
		this.loop=true;
		playing = true;
		mediaPlayer.start();
			
		
	}

	public void release() {
		loop = false;
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
