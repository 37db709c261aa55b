/*
 * Buffers decoded audio frames for one channel and hands them out one at a time to the shared
 * AudioRenderer, which it joins in start and leaves in stop. play decodes each incoming packet, or
 * builds a silent one, and the decode callback denoises, filters and amplifies it before appending
 * it to decodedQueue and waking threads that wait on the renderer. getFirstQueue peeks the head
 * and, in synced mode, drops packets to pay back a credit built up by empty polls, while
 * removeFirstQueue takes the head away. A delayed stop lets the queue drain, then reports
 * onAudioDelayedStop on a new thread.
 */
package com.lorletra.propttsdk.media.player;

import android.content.Context;
import android.media.AudioFormat;

import app.audio2.AudioRenderer;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.dsp.AudioTransforms;
import com.lorletra.propttsdk.media.dsp.Denoiser;
import com.lorletra.propttsdk.media.dsp.LowPassFilter;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

public class AudioPlayer {
	// player status
	public static final int ERROR_PLAYER_INIT_FAIL = -1;

	private int channelID;
	
	/**
	 * Shared renderer from AudioRenderer.getInstance; its monitor is also the one notified when
	 * the queue fills.
	 */
	private AudioRenderer audioSession;
	
	// audio
	private Context context = null;
	private int sampleRate = 16000;
	/**
	 * The initial values 4 and 2 match AudioFormat.CHANNEL_OUT_MONO and ENCODING_PCM_16BIT; start
	 * overwrites them from its channel and bit arguments.
	 */
	private int channelConfig = 4;
	private int encodingPcmBitConfig = 2;

	// audio decoder
	private MCDecoder audioDecoder = null;

	// audio queue
	private Deque decodedQueue = new ArrayDeque();
	
	// for buffering
	private boolean buffering = true;
	private boolean paused = false;
	
	// for mute
	private boolean mute = false;

	private float playAmp = 1;
	private float playChannelAmp = 1;

	private OnAudioPlayDelegate delegate;

	/**
	 * Queue length, in 20 ms frames, that triggers a wake-up once initial buffering is over; the
	 * default of 10 is about 200 ms on setBufferingTime's scale.
	 */
	private int bufferingThreshold = 10;

	private Denoiser denoiser = null;

	private LowPassFilter lowPassFilter = null;

	/**
	 * While true, play queues nothing new and getFirstQueue serves the queue without dropping
	 * until it empties, then fires the stop event once.
	 */
	private boolean delayedStopPending = false;
	
	private int delayedStopId = 0;
	
	/**
	 * syncedPlay enables dropping in getFirstQueue. dropCredit rises by one per empty poll after
	 * buffering, and falls when play sees a timestamp gap or getFirstQueue drops a packet.
	 * dropCounter paces drops to every 2nd or 3rd call.
	 */
	private boolean syncedPlay = false;
	private int dropCredit = 0;
	private int dropCounter = 0;
	private long lastTimeStamp = 0;

	public AudioPlayer(Context context)
	{
		this.context = context;
		audioSession = AudioRenderer.getInstance(context);
	}
	
	public MCDecoder getAudioDecoder() {
		return audioDecoder;
	}

	public int getChannelConfig() {
		return channelConfig;
	}

	public int getChannelID() {
		return channelID;
	}

	public Deque<QueueElement> getDecodedQueue() {
		return decodedQueue;
	}

	public OnAudioPlayDelegate getDelegate() {
		return delegate;
	}

	public int getEncodingPcmBitConfig() {
		return encodingPcmBitConfig;
	}

	/**
	 * Peeks without removing; while buffering the head is read without the lock. In synced mode
	 * with more than 3 queued frames and positive credit, one frame is discarded first: on every
	 * call above 150 credit, every 2nd above 100, every 3rd above 0. Example: credit 120, 5
	 * frames, dropCounter goes from 3 to 4, so the head is removed, credit becomes 119 and the
	 * next frame is returned.
	 */
	public QueueElement getFirstQueue() {
		if (decodedQueue != null) {
			if (buffering) {
				if (decodedQueue.size() > 0) {
					return (QueueElement) decodedQueue.getFirst();
				}
			} else {
				synchronized(decodedQueue) {
					if (delayedStopPending) {
						if (decodedQueue.size() >= 1) {
							return (QueueElement) decodedQueue.getFirst();
						}
					} else {
						// check synced play mode
						if (syncedPlay) {							
							int count = decodedQueue.size();
							
							if (dropCredit > 150 && count > 3) { // drop one packet on every call
								dropCredit--;
								if (dropCredit < 0) {
									dropCredit = 0;
								}
								decodedQueue.removeFirst();
								return (QueueElement) decodedQueue.getFirst();
							} else if (dropCredit > 100 && count > 3) { // drop one packet on every 2nd call
								dropCounter++;
								if (dropCounter % 2 == 0) {
									dropCredit--;
									if (dropCredit < 0) {
										dropCredit = 0;
									}
									decodedQueue.removeFirst();
									return (QueueElement) decodedQueue.getFirst();
								} else {
									return (QueueElement) decodedQueue.getFirst();
								}
							} else if (dropCredit > 0 && count > 3) { // drop one packet on every 3rd call
								dropCounter++;
								if (dropCounter % 3 == 0) {
									dropCredit--;
									if (dropCredit < 0) {
										dropCredit = 0;
									}
									decodedQueue.removeFirst();
									return (QueueElement) decodedQueue.getFirst();
								} else {
									return (QueueElement) decodedQueue.getFirst();
								}
							} else {
								if (decodedQueue.size() > 0) {
									return (QueueElement) decodedQueue.getFirst();
								}
							}
						} else {
							if (decodedQueue.size() > 0) {
								return (QueueElement) decodedQueue.getFirst();
							}
						}
					}
				}
			}
		}

		// Reached only when no frame was returned; a pending delayed stop with an empty queue
		// fires onAudioDelayedStop on a new thread, once, and clears the pending flag.
		if (delayedStopPending) {
			delayedStopPending = false;
			playerThread = new Thread(this.eventRunnable, "AudioPlayerEventThread");
			playerThread.start();
		}
		
		if (!buffering) {
			// Each empty poll after buffering earns one credit, which synced mode later spends by
			// dropping frames.
			dropCredit++;
		}
		
		return null;
	}

	public int getSampleRate() {
		return this.sampleRate;
	}

	public boolean isMute() {
		return mute;
	}

	public boolean isPause() {
		return paused;
	}

	public void pause() {
		paused = true;
	}

	/**
	 * generatedPacketLength is 20 ms of 16-bit mono PCM at the decoder's rate: 640 bytes at 16000,
	 * 960 at 24000, 1920 at 48000, else 320. A decoder must be set before calling.
	 */
	public int play(int channelID, QueueElement queueElement) {
		
		this.channelID = channelID;
		
		int generatedPacketLength = 320;
		if (this.audioDecoder.getAudioConfig().getSampleRate() == 16000) {
			generatedPacketLength = 640;
		} else if (this.audioDecoder.getAudioConfig().getSampleRate() == 24000) {
			generatedPacketLength = 960;
		} else if (this.audioDecoder.getAudioConfig().getSampleRate() == 48000) {
			generatedPacketLength = 1920;
		}

		// for bad packet
		if (lastTimeStamp > 0 && lastTimeStamp < queueElement.timeStamp ) {
			long diff = queueElement.timeStamp - lastTimeStamp;
			// A gap longer than one packet lowers dropCredit by the number of extra packet
			// lengths. Example: length 640 and a gap of 1920 gives 3, so credit drops by 2.
			if ((diff / generatedPacketLength) > 1) {
				dropCredit -= (diff / generatedPacketLength - 1);
			}
		}
		lastTimeStamp = queueElement.timeStamp;

		// decode and enqueue
		if (!delayedStopPending && audioDecoder != null) {
			
			// A packet starting with two zero bytes is not decoded; it becomes a zeroed buffer of
			// one packet length and goes straight to the callback with codec 17, or 20 when the
			// decoder's codec is 20.
			if (queueElement.buffer[0] == 0x00 && queueElement.buffer[1] == 0x00) {
				queueElement.bufferLen = generatedPacketLength;
				queueElement.buffer = new byte[generatedPacketLength];
				Arrays.fill(queueElement.buffer, (byte)0);
				
				this.decodeCallback.onFrame(channelID, (audioDecoder.codec != 20 ? 17 : 20), queueElement);
			} else {
				audioDecoder.decode(channelID, queueElement, decodeCallback);
			}
		}
		

		return 0;
	}

	public int release() {

		stop();
		
		return 0;
	}

	public QueueElement removeFirstQueue() {
		QueueElement re = null;
		
		synchronized(decodedQueue) {
			if (decodedQueue != null) {
				re = (QueueElement) decodedQueue.removeFirst();			
			}
		}

		return re;
	}

	public void resume() {
		paused = false;
	}

	public void setAudioDecoder(MCDecoder audioDecoder) {
		this.audioDecoder = audioDecoder;
	}

	/**
	 * Converts milliseconds to 20 ms frames with a floor of 1: 200 gives 10, while 15 gives 0 and
	 * is raised to 1.
	 */
	public void setBufferingTime(int mSeconds) {
		this.bufferingThreshold = mSeconds / 20;
		
		if (this.bufferingThreshold < 1) {
			this.bufferingThreshold = 1;
		}
	}

	public void setChannelID(int channelID) {
		this.channelID = channelID;
	}

	/**
	 * Arms the delayed stop only when frames are still queued; with an empty queue it returns
	 * false and no stop event follows.
	 */
	public boolean setDelayedStop(int delayedStopId) {
		boolean re = false;		

		synchronized(decodedQueue) {
			if (decodedQueue.size() > 0) {
				delayedStopPending = true;
				this.delayedStopId = delayedStopId;
				re = true;
			} else {
				re = false;
			}
		}

		return re;
	}

	public void setDelegate(OnAudioPlayDelegate delegate) {
		this.delegate = delegate;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

	public void setPlayAmp(int amp) {
		this.playAmp = (amp / 100.0f) + 1.0f;
	}

	public void setPlayChannelAmp(int amp) {
		this.playChannelAmp = (amp / 100.0f) + 1.0f;
	}
	
	public void setSyncedPlay(boolean syncedPlay) {
		this.syncedPlay = syncedPlay;
	}

	public void setVolume(float vol) {
		audioSession.setVolume(vol);
	}

	/**
	 * Re-enters buffering, so hand-out waits until the callback has queued 10 frames; it passes
	 * the decoder's rate when one is set, otherwise the stored rate, with mono 16-bit in both
	 * cases.
	 */
	public void start() {
		paused = false;
		buffering = true;

		if (this.audioDecoder != null) {
			start(this.audioDecoder.getAudioConfig().getSampleRate(), 1, 16);
		} else {
			start(sampleRate, 1, 16);
		}
	}

	/**
	 * Leaves the renderer and drops queued frames and any pending delayed stop; buffering is not
	 * reset here, but start resets it.
	 */
	public int stop() {
		audioSession.removePlayer(this);

		decodedQueue.clear();
		delayedStopPending = false;

		DLog.log("AudioPlayer", "AudioPlayer stop end");
		
		return 0;
	}
	
	// for thread
	private Thread playerThread;
	
	
	private Runnable eventRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(10);
				delegate.onAudioDelayedStop(delayedStopId);
			} catch(Exception e) {
				
			}
		}	
	};
	
	/**
	 * The denoiser and filter read the decoder's rate, not the sampleRate argument, so a decoder
	 * must be set when either is enabled. Bit depths other than 8 or 16 keep the previous
	 * encoding.
	 */
	public void start(int sampleRate, int audioChannelCount, int audioBits) {
		if (MediaController.getInstance().getOutputDenoiserEnabled()) {
			denoiser = new Denoiser();
			denoiser.init();
			denoiser.setLevel(this.audioDecoder.getAudioConfig().getSampleRate());
		}

		if (MediaController.getInstance().getOutputLPFEnabled()) {
			lowPassFilter = new LowPassFilter();
			lowPassFilter.reset();
			lowPassFilter.setSampleRate(this.audioDecoder.getAudioConfig().getSampleRate());
		}

		paused = false;
		this.sampleRate = sampleRate;
		this.channelConfig = (audioChannelCount == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

		if (audioBits == 8) {
			this.encodingPcmBitConfig = AudioFormat.ENCODING_PCM_8BIT;
		} else if (audioBits == 16) {
			this.encodingPcmBitConfig = AudioFormat.ENCODING_PCM_16BIT;
		}

		audioSession.addPlayer(this);
	}
	
	DecodeCallback decodeCallback = new DecodeCallback() {
		@Override
		public void onFrame(int channelID, int codec, QueueElement element) {
			// Processing runs only when both first bytes are non-zero, so silent packets from play
			// skip it. Denoising fills a new buffer of bufferLen, the filter works in place, and
			// amplification uses the summed gains minus 1: 1.5 and 1.0 sum to 2.5 and amplify by
			// 1.5.
			if (element.buffer[0] != 0 && element.buffer[1] != 0) {
				if (denoiser != null) {
					byte[] denoised = new byte[element.bufferLen];
						
					denoiser.process(element.buffer, denoised);
					
					element.buffer = denoised;
				}

				// low pass filter
				if (lowPassFilter != null) {
					lowPassFilter.apply(element.buffer, element.bufferLen, MediaController.getInstance().getOutputLPFCutoff());
				}

				float playAmp = (AudioPlayer.this.playAmp + AudioPlayer.this.playChannelAmp);

				if (playAmp > 2.0) {
					element = AudioTransforms.amplify(element, playAmp - 1.0f);
				}
			}

			// add
			synchronized (decodedQueue) {
				decodedQueue.add(element);
			}
			
			// The first wake-up needs 10 frames whatever setBufferingTime set. After that, each
			// frame added while the queue holds at least bufferingThreshold frames wakes waiters
			// again. notifyAll requires holding the audioSession monitor, hence the synchronized
			// blocks.
			if (buffering && decodedQueue.size() >= 10) {
				if (AudioPlayer.this.audioSession != null) {
					synchronized(AudioPlayer.this.audioSession) {
						try {
							AudioPlayer.this.audioSession.notifyAll();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				buffering = false;
			} else if (!buffering && decodedQueue.size() >= bufferingThreshold) {
				if (AudioPlayer.this.audioSession != null) {
					synchronized(AudioPlayer.this.audioSession) {
						try {
							AudioPlayer.this.audioSession.notifyAll();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};
}
