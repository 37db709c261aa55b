/*
 * Keeps an audio output path busy by streaming silence: start builds an AudioTrack once (16 kHz,
 * mono, 16-bit) and starts a thread that writes a zero buffer in a loop, and stop interrupts that
 * thread, waits briefly, then stops and releases the track. The loop and stop share the instance
 * lock, so the track is not released in the middle of a write.
 */
package com.lorletra.proptt.upload.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.media.MediaController;

public class DummyPlayer {
	private static final String TAG = "DummyPlayer";

	private AudioTrack audioTrack = null;
	/**
	 * Static, so every instance passes the session of the last track created into its next
	 * AudioTrack.
	 */
	private static int audioSessionID;


	private int sampleRate = 16000;
	private int channelConfig = 2;
	private int encodingPcmBitConfig = android.media.AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * 320 shorts at 16000 Hz mono is 20 ms of silence per write (320 / 16000 = 0.02 s).
	 */
	private short[] dummy = new short[320];


	private int streamType = AudioManager.STREAM_VOICE_CALL;

	private int SHORT_BUFFER_SIZE = 320;

	private Thread playThread;
	private Runnable player = new Runnable(){
		@Override
		public void run(){

			// Ends once stop interrupts the thread or clears playThread; in stream mode write
			// blocks until the data is queued, which paces the loop.
			while(playThread != null && !Thread.currentThread().isInterrupted()) {

				synchronized (DummyPlayer.this) {
					if(audioTrack != null) {
						audioTrack.write(dummy, 0, dummy.length);
					}
				}
			}
		}
	};

	public DummyPlayer() {
		for (int i = 0 ; i < SHORT_BUFFER_SIZE; i++) {
			dummy[i] = 0;
		}
	}

	private int configure(int streamType, int samplerate, int channel, int bitPerSample) {
		this.sampleRate = samplerate;
		this.channelConfig = (1 == channel? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);

		// Bit depths other than 8 or 16 keep the previously set encoding.
		if (bitPerSample == 8) encodingPcmBitConfig = android.media.AudioFormat.ENCODING_PCM_8BIT;
		else if (bitPerSample == 16) encodingPcmBitConfig = android.media.AudioFormat.ENCODING_PCM_16BIT;

		int bufSize = AudioTrack.getMinBufferSize(samplerate, this.channelConfig, this.encodingPcmBitConfig);

		// The requested stream type is replaced by STREAM_MUSIC only when SCO is off, the play
		// mode is 20 and the speaker is on.
		if( MediaController.getInstance().isScoOn() || MediaController.getInstance().getPlayMode() != 20 ) {
			// keep the requested stream type
		} else {
			if( MediaController.getInstance().isSetSpeakerOn()) {
				streamType = AudioManager.STREAM_MUSIC;
			}
		}

		audioTrack = new AudioTrack(
				streamType,
				this.sampleRate,
				this.channelConfig,
				this.encodingPcmBitConfig,
				bufSize,
				AudioTrack.MODE_STREAM,
				audioSessionID);

		audioSessionID = audioTrack.getAudioSessionId();

		return 0;
	}


	public void start(int streamType) {
		if(audioTrack == null) {
			configure(streamType, 16000, 1, 16);
			if(audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
				audioTrack.play();
		}
		playThread = new Thread(player, "DummyPlayerThread");
		playThread.start();
	}

	public int stop() {
		if (playThread != null) {
			playThread.interrupt();
			
			try {
				// Waits at most 100 ms for the thread. The track is released afterwards, once any
				// write in progress has finished.
				playThread.join(100);
			} catch (Exception e) {
				
			}
			
			// Clearing the reference also ends the loop condition if the thread outlived the 100
			// ms join.
			playThread = null;
		}
		
		synchronized (this) {
			if (null != audioTrack) {
				if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
					audioTrack.stop();
				}
				audioTrack.release();
				audioTrack = null;
			}
		}
		DLog.log(TAG, "DummyPlayer stop end");
		
		return 0;
	}

	private void release() {
		DLog.log(getClass().getSimpleName(), ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>DummyPlayer release start");

		if (null != audioTrack && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			audioTrack.stop();
		}

		if (null != audioTrack) {
			audioTrack.release();
			audioTrack = null;
		}

		DLog.log(getClass().getSimpleName(), "DummyPlayer release end");
	}
}
