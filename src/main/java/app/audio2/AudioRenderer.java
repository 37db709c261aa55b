/*
 * Plays the audio of several AudioPlayer sources through one AudioTrack, using two threads that
 * share a frame queue. The first addPlayer starts the renderer. A mixer thread then wakes about
 * every 20 ms, converts each active player's next frame to the track's sample rate, mixes the
 * frames into one 16-bit mono frame and appends it to listPlayerBuffer. A player thread drains
 * that list into the track. removePlayer stops the threads once no players remain, and the capture
 * callbacks pause and resume the player thread in play mode 20; the sampleRate chosen in
 * createAudioTrack is also read by the mixer thread.
 */
package app.audio2;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;

import com.lorletra.propttsdk.accessory.AccessoryController;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.dsp.AudioTransforms;
import com.lorletra.propttsdk.media.player.AudioPlayer;
import com.lorletra.propttsdk.utils.DLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioRenderer {

    /**
     * Single shared instance built lazily by getInstance; the Context passed on the first call is
     * the one kept.
     */
    private static AudioRenderer instance = null;

    private AudioTrack audioTrack = null;

    /**
     * Output rate of the track; createAudioTrack sets it to 48000 or 16000, and the mixer thread
     * reads it to choose resampling factors and frame length.
     */
    private int sampleRate = 16000;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int encodingFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Static, so the session id returned by the first track is passed to every later AudioTrack
     * constructor and the tracks share one session.
     */
    private static int audioSessionId = 0;

    /**
     * Active players, stored with each player as both key and value, so adding the same player
     * twice leaves the size unchanged; the size decides when the renderer starts and stops.
     */
    private Map map_players = new ConcurrentHashMap();

    /**
     * Frames collected during one mixer tick, used only by the mixer thread and emptied by the end
     * of each tick.
     */
    private List<short[]> listMixerBuffer = new ArrayList<short[]>();
    /**
     * Queue of finished frames between the mixer thread, which adds, and the player thread, which
     * removes; adds and removes lock on the list itself, and the mixer caps it at 1500 frames.
     */
    private List<short[]> listPlayerBuffer = new ArrayList<short[]>();

    private int frameSize = 320;

    /**
     * Written when the queue is empty but players remain; 320 samples is 20 ms of 16 kHz mono.
     */
    private short silentBuffer[] = new short[frameSize];

    /**
     * Set between onBeforeCaptureStarted and onAfterCaptureStopped; startRenderer reads it to hold
     * back the player thread in play mode 20.
     */
    private boolean bOnBeforeAudioCaptureStarted = false;

    private Thread threadAudioMixer = null;
    private Thread threadPlayer = null;

    private Context context = null;

    private AudioRenderer(Context c) {
        this.context = c;
        for (int i = 0; i < frameSize; i++) {
            silentBuffer[i] = 0;
        }
    }

    public static AudioRenderer getInstance(Context c) {
        if (instance == null) {
            instance = new AudioRenderer(c);
        }
        return instance;
    }

    /**
     * Builds the AudioTrack at 48 kHz when HD audio is on, else 16 kHz, in stream mode with the
     * minimum buffer size for that format.
     */
    private int createAudioTrack() {

        if (MediaController.getInstance().getHDAudioEnabled()) {
            sampleRate = 48000;
        } else {
            sampleRate = 16000;
        }

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encodingFormat);
        // With SCO on the voice-call stream is kept; without SCO, play mode 20 with the speaker
        // set selects the music stream and every other case uses voice call.
        int streamType = AudioManager.STREAM_VOICE_CALL;
        if (!MediaController.getInstance().isScoOn()) {
            if (MediaController.getInstance().getPlayMode() == 20 && MediaController.getInstance().isSetSpeakerOn()) {
                streamType = AudioManager.STREAM_MUSIC;
            } else {
                streamType = AudioManager.STREAM_VOICE_CALL;
            }
        }
        DLog.log("AudioRenderer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioTrack streamType : " + streamType);
        audioTrack = new AudioTrack(streamType, sampleRate, channelConfig, encodingFormat, minBufferSize, AudioTrack.MODE_STREAM, audioSessionId);
        audioSessionId = audioTrack.getAudioSessionId();

        DLog.log("AudioRenderer", "minBufferSize : " + minBufferSize + " audioTrack.sessionID : " + audioSessionId + " sampleRate : " + sampleRate + " channelConfig : " + channelConfig + " encodingPcmBitConfig : " + encodingFormat + " audioTrackBufferSize : " + minBufferSize + " audioTrack getMaxVolume : " + AudioTrack.getMaxVolume());

        // Effect descriptors are only logged; none are attached to the track.
        AudioEffect.Descriptor[] audioEffects = AudioEffect.queryEffects();

        for (AudioEffect.Descriptor effect : audioEffects) {
            DLog.log("AudioRenderer", "effect.uuid : " + effect.uuid + " effect name : " + effect.name);
        }
        // The track stays in audioTrack even when it failed to initialize, so callers check its
        // state before playing.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return -1;
        }
        return 0;
    }

    /**
     * In play mode 20 on the speaker without SCO, the player thread is not started while capture
     * is active, so mixed frames collect in listPlayerBuffer until onAfterCaptureStopped starts
     * it; the mixer starts in every case.
     */
    private void startRenderer() {
        DLog.log("AudioRenderer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer start MediaController.getInstance().isScoOn() : " + MediaController.getInstance().isScoOn());
        if (MediaController.getInstance().getPlayMode() == 20 && !MediaController.getInstance().isScoOn() && MediaController.getInstance().isSetSpeakerOn()) {
            DLog.log(getClass().getSimpleName(), "[AudioRenderer] start captureStarted : " + bOnBeforeAudioCaptureStarted);
            if (!bOnBeforeAudioCaptureStarted) {
                startPlayerThread();
            }
            startMixerThread();
        } else {
        	startPlayerThread();
        	startMixerThread();
        }
    }

    private void startMixerThread() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] start AudioMixerThread ");
        // A new mixer thread is made on each call; only stopMixerThread clears the previous
        // reference.
        threadAudioMixer = new Thread(runnableMixer, "AudioMixerThread");
        threadAudioMixer.start();
    }

    /**
     * Creates and starts a track only when none exists, so a repeated call reuses the running
     * track. The result of createAudioTrack is not read; the state check before play() covers a
     * failed track, and the volume is then set to the track maximum.
     */
    private void startPlayerThread() {

        DLog.log(getClass().getSimpleName(), "[AudioRenderer] start before audioTrack : " + audioTrack);
        if (audioTrack == null) {
            createAudioTrack();
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.play();
            }
            setVolume(AudioTrack.getMaxVolume());
        }

        // Speakerphone is forced on only when the speaker is selected and the AccessoryController
        // reports neither SCO nor a wired headset.
        if (MediaController.getInstance().isSetSpeakerOn() && !AccessoryController.getInstance(context).isScoOn() && !AccessoryController.getInstance(context).isWiredHeadsetConnected()) {
            MediaController.getInstance().setSpeakerPhoneWithOutFlag(true);
        }

        // In play mode 10 frames queued before this start are dropped, so playback begins with
        // fresh audio.
        if (MediaController.getInstance().getPlayMode() == 10) {
            listPlayerBuffer.clear();
        }

        // Guarded so a running player thread is not started twice.
        if (threadPlayer == null) {
            threadPlayer = new Thread(runnablePlayer, "AudioPlayerThread");
            threadPlayer.setPriority(Thread.MAX_PRIORITY);
            threadPlayer.start();
        }
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] start after baudioTrack : " + audioTrack);
    }

    /**
     * Called after each removal. In play mode 20 on the speaker without SCO only the mixer is
     * stopped, and the player thread ends itself through stopPlayerFromThread once the queue is
     * empty; otherwise both threads stop. Returns 0 in every case.
     */
    private int stopIfIdle() {
        DLog.log("AudioRenderer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer stop map_players.size() : " + map_players.size() + " MediaController.getInstance().isScoOn() : " + MediaController.getInstance().isScoOn());
        if (MediaController.getInstance().getPlayMode() == 20 && !MediaController.getInstance().isScoOn() && MediaController.getInstance().isSetSpeakerOn()) {
            if (map_players.size() == 0) {
                stopMixerThread();
            }
        } else {
            if (map_players.size() == 0) {
                stopMixerThread();
                stopPlayerThread();
            }
        }
        return 0;
    }

    /**
     * Interrupting ends the mixer either at its loop check or inside its sleep; the join waits at
     * most 100 ms, ignores failures, and the reference is dropped regardless.
     */
    private int stopMixerThread() {
        if (threadAudioMixer != null) {
            threadAudioMixer.interrupt();
            try {
                threadAudioMixer.join(100);
            } catch (Exception ex) {
            }
            threadAudioMixer = null;
        }

        DLog.log("AudioRenderer", "AudioMixer stop end");

        return 0;
    }

    /**
     * Waits for the player thread with no time limit before releasing audioTrack, which that
     * thread writes to. stop() runs only on an initialized track that is not already stopped,
     * release() runs either way, errors are printed, and the field is cleared.
     */
    private int stopPlayerThread() {
        if (threadPlayer != null) {
            threadPlayer.interrupt();
            try {
                threadPlayer.join();
            } catch (Exception ex) {
            }
            threadPlayer = null;
        }

        DLog.log("AudioRenderer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer stopPlayer audioTrack : " + audioTrack);

        if (audioTrack != null) {
        	
        	try {
        		if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
        		{
        			try {
        				audioTrack.stop();
        			} catch (IllegalStateException e) {
        				e.printStackTrace();
        			}
        		}
                audioTrack.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
            audioTrack = null;
        }

        DLog.log("AudioRenderer", "AudioPlayer stop end");

        return 0;
    }

    /**
     * Cleanup run by the player thread itself when the queue is empty and no players remain.
     * Clearing threadPlayer first makes the thread's own loop break on its next check and lets
     * startPlayerThread create a new thread later; no join is done, since a thread cannot join
     * itself.
     */
    private int stopPlayerFromThread() {
        DLog.log("AudioRenderer", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>AudioRenderer stopPlayerFromThread");

        threadPlayer = null;

        if (audioTrack != null) {
        	if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
        	{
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

        DLog.log("AudioRenderer", "AudioPlayer stop end2");
        return 0;
    }

    /**
     * Removing a player that is not present still runs stopIfIdle.
     */
    public synchronized void removePlayer(AudioPlayer player) {
        map_players.remove(player);
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] removePlayer player : " + player + " map_players size : " + map_players.size());
        stopIfIdle();
    }

    /**
     * In play mode 20 the player thread and track are torn down as capture starts, while the mixer
     * keeps filling listPlayerBuffer.
     */
    public void onBeforeCaptureStarted() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] OnBeforeAudioCaptureStarted");
        bOnBeforeAudioCaptureStarted = true;
        if (MediaController.getInstance().getPlayMode() == 20) {
            stopPlayerThread();
        }
    }

    /**
     * Only the change from zero to one player starts the renderer; later players join the running
     * threads. Being synchronized like removePlayer keeps each start and stop from running at the
     * same time as another.
     */
    public synchronized void addPlayer(AudioPlayer player) {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] addPlayer");
        map_players.put(player, player);
        if (map_players.size() == 1) {
            startRenderer();
        }
    }

    /**
     * Does nothing while no track exists; startPlayerThread calls it right after building a track.
     */
    public void setVolume(float volume) {
        if (audioTrack != null) {
            audioTrack.setVolume(volume);
        }
    }

    /**
     * The flag is cleared before any restart so that a later startRenderer no longer holds the
     * player thread back.
     */
    public void onAfterCaptureStopped() {
        DLog.log(getClass().getSimpleName(), "[AudioRenderer] sOnAfterAudioCaptureStopped");
        bOnBeforeAudioCaptureStarted = false;
        if (MediaController.getInstance().getPlayMode() == 20) {
            // Playback resumes if audio was queued while capture was active or players remain.
            if (listPlayerBuffer.size() > 0 || map_players.size() > 0) {
                startPlayerThread();
            }
        }
    }

    // Mixes the players' decoded frames into the playback queue every 20 ms
    private Runnable runnableMixer = new Runnable() {
        // Loops until threadAudioMixer is cleared or interrupted.
        public void run() {
            // Start time and tick count form a fixed 20 ms schedule measured from the start, so a
            // late tick is made up by a shorter or skipped sleep instead of drifting.
            long InitTime = System.currentTimeMillis();
            long ticks = 0;
            while (true) {
                if (threadAudioMixer != null && !threadAudioMixer.isInterrupted()) {
                    if (map_players.size() > 0) {
                        Iterator<AudioPlayer> iter = map_players.keySet().iterator();
                        while (iter.hasNext()) {
                            AudioPlayer player = iter.next();
                            // Paused or muted players add nothing to this tick's mix.
                            if (!player.isPause() && !player.isMute()) {
                                QueueElement queueElement = player.getFirstQueue();
                                if (queueElement != null) {
                                    if (queueElement.buffer != null) {
                                        // At a 16 kHz track, 8 kHz input is interpolated by 2 and
                                        // 24 or 48 kHz input decimated by 1.5 or 3; at 48 kHz, 8,
                                        // 16 or 24 kHz input is interpolated by 6, 3 or 2. A frame
                                        // at any other rate, including the track's own, passes
                                        // unchanged.
                                        if (sampleRate == 16000) {
                                            if (player.getSampleRate() == 8000) {
                                                queueElement = AudioTransforms.interpolate(queueElement, 2.0f);
                                            } else if (player.getSampleRate() == 24000) {
                                                queueElement = AudioTransforms.decimate(queueElement, 1.5f);
                                            } else if (player.getSampleRate() == 48000) {
                                                queueElement = AudioTransforms.decimate(queueElement, 3.0f);
                                            }
                                        } else if (sampleRate == 48000) {
                                            if (player.getSampleRate() == 8000) {
                                                queueElement = AudioTransforms.interpolate(queueElement, 6.0f);
                                            } else if (player.getSampleRate() == 16000) {
                                                queueElement = AudioTransforms.interpolate(queueElement, 3.0f);
                                            } else if (player.getSampleRate() == 24000) {
                                                queueElement = AudioTransforms.interpolate(queueElement, 2.0f);
                                            }
                                        }

                                        // bufferLen counts bytes, so the sample count is half of
                                        // it, read as little-endian 16-bit values.
                                        short[] data = new short[queueElement.bufferLen / 2];
                                        ByteBuffer.wrap(queueElement.buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data);
                                        // List Mixer Buffer에 추가
                                        listMixerBuffer.add(data);
                                    }
                                }
                            }
                        }
                    }

                    // Two or more frames are mixed sample by sample; a single frame goes to the
                    // queue unchanged.
                    if (listMixerBuffer.size() > 1) {
                        int FrameSize = 0;
                        // One mixed frame is 20 ms: 960 samples at 48 kHz or 320 at 16 kHz. Each
                        // collected frame must hold at least that many samples.
                        if (sampleRate == 48000) {
                            FrameSize = 960;
                        } else {
                            FrameSize = 320;
                        }
                        short[] resultBuffer = new short[FrameSize];

                        for (int i = 0; i < FrameSize; i++) {
                            float sum = 0f;
                            float product = 1;
                            boolean allPositive = true;
                            boolean allNegative = true;
                            for (int j = 0; j < listMixerBuffer.size(); j++) {
                                short[] buffer = listMixerBuffer.get(j);
                                // Dividing by 32768 scales a sample to the range -1 up to just
                                // under 1; a zero sample clears neither sign flag.
                                float f = (float)buffer[i] / 32768.0f;

                                sum += f;
                                product *= f;
                                if (f < 0f) {
                                    allPositive = false;
                                }
                                if (f > 0f) {
                                    allNegative = false;
                                }
                            }

                            // The product term limits how loud overlapping streams of the same
                            // sign get; mixed signs are summed. For two inputs of 0.5, the result
                            // is 1.0 - 0.25 = 0.75.
                            float outputf = sum;
                            // For two inputs of -0.5 the sum is -1.0 and the product 0.25, so the
                            // result is -0.75. A zero leaves both flags set, so zeros with
                            // positive inputs give a product of 0 and the plain sum.
                            if (allPositive) {
                                outputf = sum - product;
                            } else if (allNegative) {
                                outputf = sum + Math.abs(product);
                            }

                            // clip if outside [-1, 1]

                            if (outputf < -1.0f) {
                                outputf = -1.0f;
                            } else if (outputf > 1.0f) {
                                outputf = 1.0f;
                            }

                            // A full-scale 1.0 would give 32768, which does not fit in a short, so
                            // it is limited to 32767; -1.0 gives -32768, which fits.
                            resultBuffer[i] = (short) Math.min(outputf * 32768.0f, 32767.0f);
                        }

                        listMixerBuffer.clear();
                        synchronized (listPlayerBuffer) {
                            listPlayerBuffer.add(resultBuffer);
                            // When over the cap the oldest frame is dropped; 1500 frames of 20 ms
                            // hold about 30 seconds.
                            if (listPlayerBuffer.size() > 1500) {
                                listPlayerBuffer.remove(0);
                            }
                        }
                    } else if (listMixerBuffer.size() == 1) {
                        short[] buffer = listMixerBuffer.remove(0);
                        synchronized (listPlayerBuffer) {
                            listPlayerBuffer.add(buffer);
                            if (listPlayerBuffer.size() > 1500) {
                                listPlayerBuffer.remove(0);
                            }
                        }
                    }

                    // Frames are taken off each queue here, after mixing, and the delegate is
                    // told; this loop checks pause but not mute, so a muted player's queue still
                    // advances in step.
                    if (map_players.size() > 0) {
                        Iterator<AudioPlayer> iter = map_players.keySet().iterator();
                        while (iter.hasNext()) {
                            AudioPlayer player = iter.next();
                            if (!player.isPause()) {
                                if (player.getDecodedQueue().size() > 0) {
                                    QueueElement queueElement = player.removeFirstQueue();
                                    if (queueElement != null) {
                                        if (player.getDelegate() != null) {
                                            player.getDelegate().onAudioPlayed(player.getChannelID(), player.getAudioDecoder().codec, queueElement);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    ticks++;

                    try {
                        long CurrentTime = System.currentTimeMillis();
                        // The delay is the planned time of the next tick minus the time elapsed;
                        // for example after 5 ticks with 90 ms elapsed it is 10 ms. A delay of 5
                        // ms or less skips the sleep.
                        long calculateDelay = (20L * ticks) - (CurrentTime - InitTime);

                        // The schedule restarts after a million ticks, about 20,000 seconds,
                        // keeping the numbers small.
                        if (ticks > 1000000) {
                            InitTime = CurrentTime;
                            ticks = 0;
                        }
                        if (calculateDelay > 5) {
                            Thread.sleep(calculateDelay);
                        }
                    } catch (Exception e) {
                        // An interrupt during sleep ends the thread; other errors are ignored and
                        // the loop goes on.
                        if (e instanceof InterruptedException) {
                            return;
                        }
                    }
                } else break;
            }
        }
    };

    // Audio Play
    private Runnable runnablePlayer = new Runnable() {
        // Drains listPlayerBuffer into the track until threadPlayer is cleared or interrupted; in
        // stream mode write waits until the track has taken the data, which paces the loop.
        public void run() {
            while (true) {
                if (threadPlayer != null && !threadPlayer.isInterrupted()) {
                    if (listPlayerBuffer.size() > 0) {
                        short[] buffer;
                        synchronized (listPlayerBuffer) {
                            buffer = listPlayerBuffer.remove(0);
                        }

                        if (audioTrack != null) {
                            audioTrack.write(buffer, 0, buffer.length);
                        }
                    } else {
                        // With players but no queued frames, silence keeps the track fed; with no
                        // players the thread tears down the track and clears threadPlayer, which
                        // ends its loop.
                        if (map_players.size() > 0) {
                            if (audioTrack != null) {
                                audioTrack.write(silentBuffer, 0, silentBuffer.length);
                            }
                        } else {
                            stopPlayerFromThread();
                        }
                    }
                } else break;
            }
        }
    };
}
