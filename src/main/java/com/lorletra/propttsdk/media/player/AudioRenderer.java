/*
 * Mixes PCM frames from the registered AudioPlayers into one 16-bit mono stream played through one
 * AudioTrack. A mixer thread paced at 20 ms resamples each active player's first queued frame to
 * the output rate, mixes the frames when several arrive, appends the result to outBuffers, then
 * removes one element from each unpaused player's queue and reports it to that player's delegate.
 * A player thread drains outBuffers into the track, writing silence when nothing is ready. The
 * first added player starts both threads; the last removal stops them, except in speaker mode 20
 * without SCO.
 */
package com.lorletra.propttsdk.media.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.Build;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.dsp.Scale;
import com.lorletra.propttsdk.utils.DLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renderer 의 목적은 여러 플레이 스트림간에 mixing 등을 통하여 재생될 수 있는 상황하에서 하나의 audio stream 으로 변환하고, 실제 스피커의 dac 에 연결된 audioTrack 에 전달하여 재생 하게하는 기능.
 */
public class AudioRenderer {
    private final static String TAG = "AudioRenderer";

    private static AudioRenderer instance;
    private AudioTrack audioTrack = null;

    /**
     * Output rate, reset by configure to 48000 when HD audio is on and 16000 otherwise; the mixer
     * uses it to choose resampling factors and the mixed frame length.
     */
    private int sampleRate = 16000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int encodingPcmBitConfig = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Each player maps to itself; the concurrent map lets the mixer thread iterate while addPlayer
     * and removePlayer change it from other threads.
     */
    private Map map_players = new ConcurrentHashMap();

    private Thread mixThread;
    private Thread playThread;

    /**
     * Frames gathered in one mixer pass; only the mixer thread and release touch it, and it takes
     * no lock.
     */
    private List<short[]> inBuffers = new ArrayList<short[]>();
    /**
     * Frames waiting for the player thread; adds and removals lock on the list itself, and once
     * more than 1500 are queued (about 30 s of 20 ms frames) the oldest is dropped.
     */
    private List<short[]> outBuffers = new ArrayList<short[]>();

    /**
     * 320 samples are 20 ms at 16000 Hz.
     */
    private int SHORT_BUFFER_SIZE = 320;

    /**
     * Silence written by the player thread when no frame is ready but players are still
     * registered, so the track keeps receiving data.
     */
    private short[] dummy = new short[SHORT_BUFFER_SIZE];
    /**
     * Starts at 0; after the first track is built it holds that track's session id, which each
     * later configure passes back so new tracks share the session.
     */
    private static int audioSessionID;
    /**
     * True between OnBeforeAudioCaptureStarted and OnAfterAudioCaptureStopped; while set, start()
     * in speaker mode 20 opens no output.
     */
    private boolean captureStarted = false;

    public static AudioRenderer getInstance() {
        if (instance == null) {
            instance = new AudioRenderer();
        }

        return instance;
    }

    private AudioRenderer() {
        for (int i = 0; i < SHORT_BUFFER_SIZE; i++) {
            dummy[i] = 0;
        }
    }

    private Runnable mixer = new Runnable() {
        @Override
        public void run() {
            // st is the pacing baseline and ind counts passes since it.
            long st = System.currentTimeMillis();
            long ind = 0;
            while (mixThread != null && !mixThread.isInterrupted()) {
                if (map_players.size() > 0) {
                    Iterator it = map_players.keySet().iterator();
                    while (it.hasNext()) {
                        AudioPlayer player = (AudioPlayer) it.next();
                        if (!player.isPause() && !player.isMute()) {
                            // Only unpaused, unmuted players contribute audio; the frame is read
                            // here and removed from the queue by the second loop below.
                            QueueElement queueElement = player.getFirstQueue();
                            if (queueElement != null && queueElement.buffer != null) {
                                // Scale rewrites the element's buffer in place. Under a 16000 Hz
                                // output, a 24000 Hz player is downsampled by 1.5; under 48000 Hz
                                // it is upsampled by 2. A player already at the output rate, or at
                                // an unlisted rate, passes through unchanged.
                                if (sampleRate == 16000) {
                                    if (player.getSampleRate() == 8000) {
                                        queueElement = Scale.upSample(queueElement, 2.0f);
                                    } else if (player.getSampleRate() == 24000) {
                                        queueElement = Scale.downSample(queueElement, 1.5f);
                                    } else if (player.getSampleRate() == 48000) {
                                        queueElement = Scale.downSample(queueElement, 3.0f);
                                    }
                                } else if (sampleRate == 48000) {
                                    if (player.getSampleRate() == 8000) {
                                        queueElement = Scale.upSample(queueElement, 6.0f);
                                    } else if (player.getSampleRate() == 16000) {
                                        queueElement = Scale.upSample(queueElement, 3.0f);
                                    } else if (player.getSampleRate() == 24000) {
                                        queueElement = Scale.upSample(queueElement, 2.0f);
                                    }
                                }

                                // Two bytes per sample, read little-endian to match the byte order
                                // Scale writes.
                                short[] data = new short[queueElement.bufferLen / 2];
                                ByteBuffer.wrap(queueElement.buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);

                                inBuffers.add(data);
                            }
                        }
                    }
                }

                if (inBuffers.size() > 1) {
                    int len = 0;

                    if (sampleRate == 48000) {
                        // Frame length is 20 ms at the output rate: 960 samples at 48000 Hz, 320
                        // at 16000 Hz. Every input is indexed up to len, so each must hold at
                        // least that many samples.
                        len = 960;
                    } else {
                        len = 320;
                    }

                    short[] mixedBuffer = new short[len];

                    //mixing
                    for (int i = 0; i < mixedBuffer.length; i++) {
                        float v1 = 1f;
                        float v2 = 0f;
                        float v3 = 1f;
                        // v2 collects the sum and v3 the product of every input's sample, each
                        // scaled to [-1, 1) by dividing by 32768.
                        for (int j = 0; j < inBuffers.size(); j++) {
                            short s = inBuffers.get(j)[i];
                            v2 += (float) s / 32768.0f;
                            v3 *= (float) s / 32768.0f;
                        }

                        // When the product is positive, its magnitude is taken off the sum toward
                        // zero, which compresses the sum rather than letting it add linearly, e.g.
                        // 0.5 and 0.5 give 0.75 and -0.5 and -0.5 give -0.75. The
                        // result is then clamped to [-1, 1].
                        v1 = v3 > 0f ? v2 - Math.signum(v2) * v3 : v2;
                        if (v1 < -1f) {
                            v1 = -1f;
                        } else if (v1 > 1f) {
                            v1 = 1f;
                        }

                        // An input of 1.0 gives 32767, the largest value a short holds.
                        mixedBuffer[i] = (short) (v1 * 32767.0f);
                    }

                    // Emptied after mixing so the next pass gathers only fresh frames.
                    inBuffers.clear();

                    synchronized (outBuffers) {
                        outBuffers.add(mixedBuffer);
                        if (outBuffers.size() > 1500) {
                            outBuffers.remove(0);
                        }
                    }
                } else if (inBuffers.size() == 1) {
                    // A lone frame goes out as-is, with no scaling or clamping.
                    short[] playBuffer = inBuffers.remove(0);
                    synchronized (outBuffers) {
                        outBuffers.add(playBuffer);
                        if (outBuffers.size() > 1500) {
                            outBuffers.remove(0);
                        }
                    }
                }

                // Advances each unpaused player's queue by one element per pass, muted ones
                // included, so a muted player keeps pace and its frames are dropped instead of
                // piling up. The delegate gets the removed element with the channel id and decoder
                // codec.
                if (map_players.size() > 0) {
                    Iterator it = map_players.keySet().iterator();
                    while (it.hasNext()) {
                        AudioPlayer player = (AudioPlayer) it.next();
                        if (!player.isPause()) {
                            if (player.getDecodedQueue().size() > 0) {
                                QueueElement elem = player.removeFirstQueue();
                                if (elem != null) {
                                    if (player.getDelegate() != null)
                                        player.getDelegate().onAudioPlayed(player.getChannelID(), player.getAudioDecoder().codec, elem);
                                }
                            }
                        }
                    }
                }

                ind = ind + 1;
                try {
                    long ct = System.currentTimeMillis();
                    // delta is the scheduled end of this pass (ind times 20 ms) minus the time
                    // elapsed since st. After 10 passes with 180 ms elapsed it sleeps 20 ms; it
                    // sleeps only when more than 5 ms ahead, so a late pass starts the next one at
                    // once.
                    int delta = (int) (((ind) * 20) - (ct - st));
                    // After a million passes the counter and baseline restart from now, keeping
                    // the schedule without letting ind grow further.
                    if (ind > 1000000) {
                        ind = 0;
                        st = ct;
                    }

                    if (delta > 5) {
                        Thread.sleep(delta);
                    }
                } catch (Exception e) {
                    // An interrupt from stopMixer ends the loop; any other exception is ignored
                    // and the next pass runs.
                    if (e instanceof InterruptedException) {
                        break;
                    }
                }
            }
        }
    };

    private Runnable player = new Runnable() {
        @Override
        public void run() {
            while (playThread != null && !playThread.isInterrupted()) {
                if (outBuffers.size() > 0) {
                    short[] buffer = null;
                    synchronized (outBuffers) {
                        // Locked because the mixer thread appends to the list at the same time.
                        buffer = outBuffers.remove(0);
                    }

                    // In MODE_STREAM this write blocks until the track takes the samples, which
                    // paces the loop to playback.
                    if (audioTrack != null)
                        audioTrack.write(buffer, 0, buffer.length);
                } else {
                    if (map_players.size() > 0) {
                        if (audioTrack != null)
                            audioTrack.write(dummy, 0, dummy.length);
                    } else {
                        // With no frames and no players the thread releases the track and clears
                        // playThread, which ends this loop.
                        stopPlayerFromThread();
                    }
                }
            }
        }
    };

    /**
     * Output starts only when the map grows to one entry; re-adding a registered player leaves the
     * size unchanged and starts nothing.
     */
    public synchronized void addPlayer(AudioPlayer player) {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] addPlayer");
        map_players.put(player, player);
        if (map_players.size() == 1) {
            start();
        }
    }

    /**
     * stop() runs on every removal but tears anything down only once no players remain.
     */
    public synchronized void removePlayer(AudioPlayer player) {
        map_players.remove(player);
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] removePlayer player : " + player + " map_players size : " + map_players.size());
        stop();
    }

    /**
     * Does nothing until a track exists; before API 21 the same gain goes to both channels through
     * setStereoVolume.
     */
    public void setVolume(float v) {
        if (audioTrack != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioTrack.setVolume(v);
            } else {
                audioTrack.setStereoVolume(v, v);
            }
        }
    }

    /**
     * Builds the AudioTrack for the current mode, with the minimum buffer size for its rate and
     * format, and returns 0 if it initialised or -1 if not.
     */
    private int configure() {

        if (MediaController.getInstance().getHDAudioEnabled()) {
            sampleRate = 48000;
        } else {
            sampleRate = 16000;
        }

        int audioTrackBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encodingPcmBitConfig);

        // SCO 가 꺼진 스피커 재생 모드에서는 STREAM_MUSIC, 그 외에는 STREAM_VOICE_CALL(0) 을 사용한다.
        int streamType = 0;
        if (!MediaController.getInstance().isScoOn() && MediaController.getInstance().getPlayMode() == 20 && MediaController.getInstance().isSetSpeakerOn()) {
            streamType = AudioManager.STREAM_MUSIC;
        }

        DLog.log(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioTrack streamType : " + streamType);

        audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, encodingPcmBitConfig, audioTrackBufferSize, AudioTrack.MODE_STREAM
                , audioSessionID);

        // Stored so the next track is created in the same session.
        audioSessionID = audioTrack.getAudioSessionId();

        DLog.log(TAG, "minBufferSize : " + audioTrackBufferSize
                + " audioTrack.sessionID : " + audioSessionID
                + " sampleRate : " + sampleRate
                + " channelConfig : " + channelConfig
                + " encodingPcmBitConfig : " + encodingPcmBitConfig
                + " audioTrackBufferSize : " + audioTrackBufferSize
                + " audioTrack getMaxVolume : " + AudioTrack.getMaxVolume()
        );

        // Only logs the available audio effects; the list is not used further.
        for (AudioEffect.Descriptor effect : AudioEffect.queryEffects()) {
            DLog.log(TAG, "effect.uuid : " + effect.uuid + " effect name : " + effect.name);
        }

        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {

            return -1;
        }

        return 0;
    }

    /**
     * In speaker mode 20 without SCO the track opens only when no capture is running, since
     * OnBeforeAudioCaptureStarted closes output for capture. The mixer starts either way, so
     * frames keep queueing until capture ends.
     */
    private void start() {
        DLog.log(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer start MediaController.getInstance().isScoOn() : " + MediaController.getInstance().isScoOn());

        if (MediaController.getInstance().getPlayMode() == 20 && !MediaController.getInstance().isScoOn() && MediaController.getInstance().isSetSpeakerOn()) {
            DLog.log(getClass().getSimpleName(), "[AudioRenderer] start captureStarted : " + captureStarted);

            if (!captureStarted)
                startPlayer();

            startMixer();
        } else {
            startPlayer();
            startMixer();
        }
    }

    /**
     * Creates a new mixer thread on each call; only start() calls it, and only addPlayer's first
     * registration reaches start().
     */
    private void startMixer() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] start AudioMixerThread ");
        mixThread = new Thread(mixer, "AudioMixerThread");
        mixThread.start();
    }

    private void startPlayer() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] start before audioTrack : " + audioTrack);

        // An open track is reused; a new one is configured and started only when none exists, and
        // the volume is then set to the track maximum.
        if (audioTrack == null) {
            if (configure() == 0) {
                if (audioTrack != null) {
                    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                        audioTrack.play();
                }
            }

            setVolume(AudioTrack.getMaxVolume());
        }

        // In play mode 10, frames left from earlier playback are dropped before output resumes.
        if (MediaController.getInstance().getPlayMode() == 10) {
            outBuffers.clear();
        }

        // A running player thread is kept, not duplicated; it runs at top priority to keep the
        // track fed.
        if (playThread == null) {
            playThread = new Thread(player, "AudioPlayerThread");
            playThread.setPriority(Thread.MAX_PRIORITY);
            playThread.start();
        }

        DLog.log(getClass().getSimpleName(), "[AudioRenderer] start after baudioTrack : " + audioTrack);
    }

    private int stop() {

        DLog.log(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer stop map_players.size() : " + map_players.size() + " MediaController.getInstance().isScoOn() : " + MediaController.getInstance().isScoOn());
        // In speaker mode 20 without SCO only the mixer stops; the player thread drains the
        // remaining frames and then releases the track through stopPlayerFromThread. In other
        // modes both threads stop at once and the track is released.
        if (MediaController.getInstance().getPlayMode() == 20 && !MediaController.getInstance().isScoOn() && MediaController.getInstance().isSetSpeakerOn()) {
            if (map_players.size() == 0) {
                stopMixer();
            }
        } else {
            if (map_players.size() == 0) {
                stopMixer();
                stopPlayer();
            }
        }

        return 0;
    }

    private int stopMixer() {
        if (mixThread != null) {
            mixThread.interrupt();
            try {
                // Waits at most 100 ms; nulling mixThread afterwards also fails the loop
                // condition, so the thread exits at its next check.
                mixThread.join(100);
            } catch (Exception e) {
            }
            mixThread = null;
        }

        DLog.log(TAG, "AudioMixer stop end");

        return 0;
    }

    private int stopPlayer() {
        if (playThread != null) {
            playThread.interrupt();
            try {
                playThread.join(100);
            } catch (Exception e) {
            }
            playThread = null;
        }

        DLog.log(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer stopPlayer audioTrack : " + audioTrack);
        if (audioTrack != null) {
            // Only a track that is initialised and not already stopped is stopped; an
            // IllegalStateException is logged and release still runs.
            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                try {
                    audioTrack.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            audioTrack.release();
            audioTrack = null;
        }

        DLog.log(TAG, "AudioPlayer stop end");

        return 0;
    }

    private synchronized int stopPlayerFromThread() {
        DLog.log(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer stopPlayerFromThread");
        // Rechecked under the instance lock that addPlayer also holds, so a player added just
        // before this call keeps output open.
        if (map_players.size() > 0) {
            return 0;
        }
        // Clearing playThread ends the calling loop and lets a later startPlayer create a fresh
        // thread.
        playThread = null;

        if (audioTrack != null) {
            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                try {
                    audioTrack.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            try {
                audioTrack.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            audioTrack = null;
        }

        DLog.log(TAG, "AudioPlayer stop end2");

        return 0;
    }

    /**
     * Empties the player map and both frame queues, then stops and releases the track.
     */
    private void release() {
        DLog.log(getClass().getSimpleName(), ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer release start");
        map_players.clear();
        inBuffers.clear();
        outBuffers.clear();

        if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        DLog.log(getClass().getSimpleName(), "AudioRenderer release end");
    }

    public void OnBeforeAudioCaptureStarted() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] OnBeforeAudioCaptureStarted");
        captureStarted = true;

        // In play mode 20 the player thread stops and the track is released for the capture; the
        // mixer keeps running and its frames wait in outBuffers.
        if (MediaController.getInstance().getPlayMode() == 20) {
            stopPlayer();
        }
    }

    public void OnAfterAudioCaptureStopped() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] sOnAfterAudioCaptureStopped");
        // Cleared first so later start() calls open output normally again.
        captureStarted = false;

        // Restarts output if frames were queued while capture ran or players remain.
        if (MediaController.getInstance().getPlayMode() == 20 && (outBuffers.size() > 0 || map_players.size() > 0)) {
            startPlayer();
        }
    }
}
