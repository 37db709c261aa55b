/*
 * Plays a recorded PTT file made of an audio track and possibly a video track. prepare() opens the
 * container, reads its header and builds a decoder and player for each track it knows. It also
 * creates a playback thread but does not start it; start() starts the players and that thread. The
 * thread drains frames that the container pushes back through onFrame(), hands them to the audio
 * or video player, and asks for the next frame until onComplete(). It paces itself by audio
 * timestamps. onAudioPlayed() renders video and reports progress, or stops playback at the end.
 * stop() releases everything and sends a notification intent, and the thread it discards can only
 * be replaced by calling prepare() again.
 */
package com.lorletra.proptt.upload.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorletra.proptt.upload.data.LastLockerInfo;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.player.AudioPlayer;
import com.lorletra.propttsdk.media.player.OnAudioPlayDelegate;
import com.lorletra.propttsdk.media.player.VideoPlayer;
import com.lorletra.propttsdk.media.view.VideoView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class PTTPlayer implements PTTContainer.PTTContainerCallback, OnAudioPlayDelegate {
	
	private static final String TAG = "PTTPlayer";
	private Context context;
	
	public interface PTTPlayerCallback {
		
		public void onPlayerPrepared(PTTPlayer player);
		public void onPlayerStart(PTTPlayer player);
		public void onPlayerPaused(PTTPlayer player);
		public void onPlayerResume(PTTPlayer player);
		public void onPlayerStopped(PTTPlayer player);
		public void onPlayerCompleted(PTTPlayer player);
		public void onPlayerError(PTTPlayer player, String error);
		public void onPlayerPlayed(PTTPlayer player, int progress);

	}
	
	public enum PTTPlayState {
		PTTPlayStateStopped,
		PTTPlayStatePaused,
		PTTPlayStateStarted,
	}

	// 콜백받을 리스너
	private PTTPlayerCallback callback;
	
	private final int DEFAULT_BUFFER_TIME = 200;
	private final int MIN_BUFFER_TIME = 20;
	
	private boolean hasVideo = false;
	private boolean isStarted = false;
	private boolean isMute = false;
	private int duration = 0;
	private PTTPlayState playState = PTTPlayState.PTTPlayStateStopped;
	private PTTContainer container = new PTTContainer();
	private PTTContainer.PTTTrackInfo videoTrackInfo, audioTrackInfo;
	private MCDecoder videoDecoder, audioDecoder;
	private VideoPlayer videoPlayer;
	private VideoView videoPlayerView;
	private AudioPlayer audioPlayer;
	/**
	 * Audio timestamps are counted in samples, not milliseconds: the code divides them by the
	 * decoder's sample rate wherever it needs time.
	 */
	private long startPlayTime = 0, startAudioFrameTimestamp = 0, lastAudioPlayedTimestamp = 0, lastAudioFrameTimestamp = 0;
	private Thread thread;
	private boolean isConatainerCompleted = false;
	private int audioTimeScale = 0, videoTimeScale = 0;
	private int dummySize = 0;
	private short[] dummy;
	
	/**
	 * Filled by onFrame() and drained by the playback thread, with the deque itself used as the
	 * lock for add and remove.
	 */
	private Deque<QueueElement> pttFrames = new ArrayDeque<QueueElement>();

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if(callback != null){
				callback.onPlayerStart(PTTPlayer.this);
			}

			// Playback starts with a fresh pacing baseline: time runs from now, and audio frame
			// time runs from zero.
			playState = PTTPlayState.PTTPlayStateStarted;
			startAudioFrameTimestamp = 0;
			startPlayTime = System.currentTimeMillis();
			// 플레이어 시작

			while (thread != null && !thread.isInterrupted()) {
				// 일시정지시 thread 대기
				if (playState == PTTPlayState.PTTPlayStatePaused) {
					try {
						synchronized (thread) {
							if(callback != null){
								callback.onPlayerPaused(PTTPlayer.this);
							}
							// pause() sets the paused state and notifies; resume() sets the state
							// back to started and notifies again, so the wait repeats only while
							// still paused.
							while (playState == PTTPlayState.PTTPlayStatePaused) {
								thread.wait();
							}
							playState = PTTPlayState.PTTPlayStateStarted;
							if(callback != null){
								callback.onPlayerResume(PTTPlayer.this);
							}
						}
					} catch (Exception e) {
						if (e instanceof InterruptedException) {
							// Thread was interrupted
							break;
						}
					}
				}

				// True only when this pass handed an audio frame to the player, because only audio
				// frames drive the pacing sleep below.
				boolean isRead = false;

				if (pttFrames.size() > 0) {
					QueueElement frame = null;

					synchronized (pttFrames) {
						frame = pttFrames.removeFirst();
					}

					if (frame != null) {
						if (frame.dataType == 0) {
							isRead = true;
							lastAudioFrameTimestamp = frame.timeStamp;
							audioPlayer.play(0, frame);
						} else if (frame.dataType == 1) {
							videoPlayer.play(0, frame);
						}
					}
				}

				// One container frame is requested per pass, so reading keeps pace with playback
				// until onComplete() sets the flag.
				if (isConatainerCompleted == false) {
					int readed = container.readFrame();
					if (readed < 0) {
						DLog.log(TAG, "readFrame ********* fail");
					}
				}

				// Passes that played no audio skip the sleep, so queued video frames and reads run
				// back to back.
				if (isRead == false) {
					continue;
				}

				// 오디오 타임스탬프에 맞춰 재생 속도를 조절한다.
				try {
					long now = System.currentTimeMillis();
					// The gap between media time and wall time: at 8000 Hz, a timestamp of 16000
					// is 2000 ms of audio, and if 1500 ms have passed the thread sleeps 500 ms. A
					// gap of 5 ms or less, or audio running behind, does not sleep.
					int wait = (int) (((lastAudioFrameTimestamp - startAudioFrameTimestamp) * 1000 / audioDecoder.getAudioConfig().getSampleRate()) - (now - startPlayTime));
					if (wait > 5) {
						Thread.sleep(wait);
					}
				} catch (Exception e) {
					// An interrupt from stop() during the sleep ends the loop.
					if (e instanceof InterruptedException) {
						// Thread was interrupted
						break;
					}
				}
			}
			DLog.log(TAG, "PTTPlayer ******** Thread end!!");
		}
	};

	public PTTPlayer(Context context) {
		this.context = context;
		
		container.setCallback(this);
	}
	
	/**
	 * Returns false when the file does not open or its header gives a zero duration, and in that
	 * case reports prepared, stops and reports completed in that order. Mute chosen earlier
	 * through setMute() is applied to the new audio player here.
	 */
	public synchronized boolean prepare(String filepath) {
		duration = 0;
		if (container.open(context, filepath, "r") == true) {
			lastAudioFrameTimestamp = 0;
			lastAudioPlayedTimestamp = 0;
			videoTrackInfo = null;
			audioTrackInfo = null;
			videoTimeScale = 0;
			audioTimeScale = 0;
			container.readHeader();

			duration = container.getHeader().getDuration();

			List<PTTContainer.PTTTrackInfo> trackList = container.getHeader().getTrackInfo();
			int trackCount = trackList.size();
			for (int i = 0; i < trackCount; i++) {
				PTTContainer.PTTTrackInfo trackInfo = trackList.get(i);
				int codec = trackInfo.getCodec();

				// 오디오 코덱
				if (codec == 17 || 
					codec == 18 ||
					codec == 20) {
					audioTrackInfo = trackInfo;
					audioDecoder = MCDecoder.createDecoder(codec, true);

					AudioConfig audioConfig = new AudioConfig();
					// The track's time scale is used as the sample rate, and the audio is always
					// set up as one channel.
					audioConfig.setSampleRate(trackInfo.getTimeScale());
					audioConfig.setChannelCount(1);
					audioDecoder.configureAudio(audioConfig);
					audioPlayer = new AudioPlayer(context);
					audioPlayer.setAudioDecoder(audioDecoder);
					audioPlayer.setBufferingTime(0);
					audioPlayer.setDelegate(this);
					if (isMute) {
						audioPlayer.setMute(true);
					} else {
						audioPlayer.setMute(false);
					}
					// For example, a time scale of 8000 gives 8.
					audioTimeScale = trackInfo.getTimeScale() / 1000;
					// hasVideo follows the last matching track in the list, so an audio track
					// listed after a video track leaves it false.
					hasVideo = false;
				} else if (codec == 4128 || codec == 8224) {
					// 비디오 코덱
					videoTrackInfo = trackInfo;
					videoDecoder = MCDecoder.createDecoder(codec, true);
					videoPlayer = new VideoPlayer(context);
					videoPlayer.setVideoDecoder(videoDecoder);
					videoPlayer.setPlayView(videoPlayerView);
					videoPlayer.setIsWaitUntilRender(true);
					videoTimeScale = trackInfo.getTimeScale() / 1000;
					hasVideo = true;
				}
			}
		}
		
		if (duration == 0) {
			if(callback != null){
				callback.onPlayerPrepared(this);
				stop();
				callback.onPlayerCompleted(PTTPlayer.this);
			}
			return false;
		}
		// The thread is only created here, and start() launches it; a thread cannot be started
		// twice, so each playback needs a new prepare().
		thread = new Thread(runnable, "PTTPlayer");

		if(callback != null){
			callback.onPlayerPrepared(this);
		}
		return true;
	}

	public boolean isHasVideo() {
		return hasVideo;
	}

	/**
	 * A second call is ignored until stop() clears isStarted. The service notification is sent
	 * with state 1 once the players and the thread are running.
	 */
	public synchronized void start(ProPTTChannel channel) {
		if (isStarted) {
			return;
		}

		isStarted = true;
		lastAudioPlayedTimestamp = 0;

		if (audioTrackInfo != null && audioPlayer != null) {
			audioPlayer.start();
		}

		if (videoTrackInfo != null && videoPlayer != null) {
			videoPlayer.start(videoTrackInfo.getCodec(), videoTrackInfo.getWidth(),
					videoTrackInfo.getHeight(), videoTrackInfo.getDegree(), true);
		}
		if (thread != null) {
			thread.start();
		}

		if (channel != null) {
			LastLockerInfo lastLockerInfo = PTTRepository.getInstance(context).getLastChannelLockerInfo(channel);
			if(lastLockerInfo != null) {
				ProPTTChannel lastChannel = lastLockerInfo.lastLockerChannel;
			}
		}

		sendNoti(1);

	}

	/**
	 * Resets both pacing baselines to the last audio frame and to now, so time spent paused is not
	 * counted as lag and the loop does not try to catch up.
	 */
	public synchronized void resume() {
		startAudioFrameTimestamp = lastAudioFrameTimestamp;
		startPlayTime = System.currentTimeMillis();

		if (thread != null) {
			synchronized (thread) {
				if (playState == PTTPlayState.PTTPlayStatePaused) {
					playState = PTTPlayState.PTTPlayStateStarted;
				}
				thread.notify();
			}
		}

		if (audioPlayer != null) {
			audioPlayer.resume();
		}
	}

	/**
	 * The loop sees the paused state at the top of its next pass and then waits on the thread
	 * object until resume().
	 */
	public synchronized void pause() {
		playState = PTTPlayState.PTTPlayStatePaused;
		if (audioPlayer != null) {
			audioPlayer.pause();
		}

		if (thread != null) {
			synchronized (thread) {
				thread.notify();
			}
		}
	}

	/**
	 * Closes the container, frees both decoders, stops both players, clears the track info, then
	 * reports the stopped state.
	 */
	private synchronized void stopInternal() {
		if (container != null && container.isOpen()) {
			container.close();
		}

		if (audioDecoder != null) {
			MCDecoder.releaseDecoder(audioDecoder);
			audioDecoder = null;
		}

		if(videoDecoder != null) {
			MCDecoder.releaseDecoder(videoDecoder);
			videoDecoder = null;
		}
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer = null;
		}

		if (videoPlayer != null) {
			videoPlayer.stop(true);
			videoPlayer = null;
		}

		videoTrackInfo = null;
		audioTrackInfo = null;
		playState = PTTPlayState.PTTPlayStateStopped;
		if(callback != null){
			callback.onPlayerStopped(PTTPlayer.this);
		}

	}

	/**
	 * The interrupt and join let the playback loop finish before its players and decoders are
	 * freed. The service notification is then sent with state 0.
	 */
	public synchronized void stop() {
		isStarted = false;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (Exception e) {
			}
		}
		thread = null;
		
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		stopInternal();
		sendNoti(0);
	}

	protected static PTTRepository repository;
	/**
	 * Builds an intent for the service class, looked up by name. It uses the action for API 26 and
	 * above, copies the stored notification fields into it and records the new state. On API 26
	 * and above it starts a foreground service.
	 */
	private void sendNoti(int lastPTTState) {
		repository = PTTRepository.getInstance(context);
		Intent i = null;
		try {
			Class<?> clz = Class.forName("com.lorletra.proptt.upload.service.PTTService");
			i = new Intent(context, clz);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			i.setAction("action.start.oreo_noti");
		} else {
			i.setAction("action.start.noti");
		}
		i.putExtra("id", repository.getNotiID());
		i.putExtra("title", repository.getNotiTitle());
		i.putExtra("content", repository.getNotiContent());
		i.putExtra("badge", repository.getNotiBadge());
		i.putExtra("flag", repository.getNotiFlag());
		i.putExtra("isTicker", repository.isNotiTicker());
		i.putExtra("command", repository.getNotiComand().name());
		i.putExtra("channelID", repository.getNotiChannelID());
		i.putExtra("lastPTTState", lastPTTState);
		repository.setNotiLastPTTState(lastPTTState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(i);
			repository.setStartForegroundService(true);
		} else {
			context.startService(i);
		}
	}

	public VideoView getVideoPlayerView() {
		return videoPlayerView;
	}

	public void setVideoPlayerView(VideoView mSurfaceView) {
		this.videoPlayerView = mSurfaceView;
	}

	public PTTPlayerCallback getCallback() {
		return callback;
	}

	public void setCallback(PTTPlayerCallback callback) {
		this.callback = callback;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public PTTPlayState getPlayState() {
		return playState;
	}
	
	/**
	 * The flag is kept so that prepare() applies it to an audio player created later.
	 */
	public void setMute(boolean mute) {
		isMute = mute;
		if (audioPlayer != null)
			audioPlayer.setMute(isMute);
	}

	@Override
	public void onError(int error) {
		DLog.log(TAG, "PTTContainer onError");
	}

	@Override
	public void onHeader(String header) {
		DLog.log(TAG, "PTTContainer onHeader : " + header);
		isConatainerCompleted = false;
		pttFrames.clear();
	}

	@Override
	public void onFrame(int type, byte[] packet, int packetLength) {
		// The playback loop reads the type as dataType and treats 0 as audio and 1 as video.
		QueueElement frame = new QueueElement(packet, packet.length, type, packetLength, null, 0);
		
		synchronized (pttFrames) {
			pttFrames.add(frame);
		}
	}

	@Override
	public void onComplete() {
		DLog.log(TAG, "PTTContainer onComplete");
		isConatainerCompleted = true;
	}

	@Override
	public void onAudioPlayed(int stopId, int dequeNum, QueueElement queueElement) {
		lastAudioPlayedTimestamp = (int)(queueElement.timeStamp);
		if (videoPlayer != null) {
			long videoQueueElementTime = 0;
			Deque<QueueElement> videoFrames = videoPlayer.getDecodedBuffer();
			if (videoFrames.size() > 0) {
				QueueElement videoQueueElement = videoFrames.getFirst();
				videoQueueElementTime = videoQueueElement.timeStamp;

				videoPlayer.render();
			}
		}
		
		if (duration <= (int)(lastAudioPlayedTimestamp * 1000L / audioDecoder.getAudioConfig().getSampleRate())) {
			stop();
			if(callback != null){
				callback.onPlayerCompleted(PTTPlayer.this);
			}
		} else {
			if(callback != null){
				callback.onPlayerPlayed(PTTPlayer.this, (int)((lastAudioPlayedTimestamp + audioDecoder.getAudioConfig().getSampleRate() - 1) / audioDecoder.getAudioConfig().getSampleRate() * 1000L));
			}
		}
	}

	@Override
	public void onAudioDelayedStop(int numUnplayed) {
		
	}
}
