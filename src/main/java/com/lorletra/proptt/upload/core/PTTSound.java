/*
 * Plays short cue sounds for lock, unlock, recording and picture events through a single shared
 * instance. play() goes ahead only in normal ringer mode. playMediaPlayer() then creates a new
 * MediaPlayer for each call and picks the sound from the repository by event type. It chooses an
 * output stream from a stored value and the client's play mode, prepares synchronously and starts.
 * Listeners on each player stop and release it when it finishes or fails. The mediaPlayer field
 * always points at the most recently created player.
 */
package com.lorletra.proptt.upload.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.propttsdk.utils.DLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PTTSound {
    private Context context;
    /**
     * The first context passed to getInstance() is the one kept, and later contexts are ignored.
     */
    private static PTTSound instance;
    private MediaPlayer mediaPlayer, sirenMediaPlayer;
    private PTTPreferences preferences;
    private PTTRepository repository;

    public enum SoundType {
        SOUND_TYPE_LOCKED_BY_ME,
        SOUND_TYPE_LOCKED_BY_SOMEONE,
        SOUND_TYPE_UNLOCKED,
        SOUND_TYPE_RECORD_START,
        SOUND_TYPE_RECORD_STOP,
        SOUND_TYPE_RECORD_FAIL,
        SOUND_TYPE_PICTURE
    }

    private PTTSound(Context context) {
        this.context = context;
        repository = PTTRepository.getInstance(context);
        preferences = PTTPreferences.getInstance(context);
    }

    public static PTTSound getInstance(Context context) {
        if (instance == null) {
            instance = new PTTSound(context);
        }
        return instance;
    }

    public void release() {
        if(mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private long time = 0;
    /**
     * In vibrate or silent mode nothing is played.
     */
    public void play(SoundType type) {
        AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            playMediaPlayer(type, null);
        }
    }

    /**
     * A new MediaPlayer is created on every call and replaces the field, so a sound already
     * playing keeps running on its own until its listeners release it.
     */
    private synchronized void playMediaPlayer(SoundType type, MediaPlayer.OnCompletionListener onCompletionListener) {
        ProPTTClient mCC = repository.getClient();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    DLog.log("PTTSound", "playMediaPlayer onCompletion");
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            System.currentTimeMillis();
                        }
                    }, 80);
                    mp.stop();
                    mp.release();
                    mediaPlayer = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogging.getInstance(context).writeLog("APP", "PTTSound,onCompletion,Exception," + e.getMessage());
                }
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener for this player.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                try {
                    mp.stop();
                    mp.release();
                    // The field is cleared only if it still points at this player, so a player
                    // created by a later call is not lost.
                    if (mediaPlayer == mp) {
                        mediaPlayer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    WriteLogging.getInstance(context).writeLog("APP", "PTTSound,onError,Exception," + e.getMessage());
                }
                return true;
            }
        });

        String uri = "";
        // Several events share a sound: record start uses the send lock sound, record stop uses
        // the end lock sound, and picture uses the receive lock sound.
        switch (type) {
            case SOUND_TYPE_LOCKED_BY_ME:
                uri = repository.getSoundUriString(repository.getSendLockSound());
                break;
            case SOUND_TYPE_LOCKED_BY_SOMEONE:
                uri = repository.getSoundUriString(repository.getReceiveLockSound());
                break;
            case SOUND_TYPE_UNLOCKED:
                uri = repository.getSoundUriString(repository.getEndLockSound());
                break;
            case SOUND_TYPE_RECORD_START:
                uri = repository.getSoundUriString(repository.getSendLockSound());
                break;
            case SOUND_TYPE_RECORD_STOP:
                uri = repository.getSoundUriString(repository.getEndLockSound());
                break;
            case SOUND_TYPE_RECORD_FAIL:
                uri = repository.getSoundUriString(repository.getFailLockSound());
                break;
            case SOUND_TYPE_PICTURE:
                uri = repository.getSoundUriString(repository.getReceiveLockSound());
                break;
        }

        DLog.log("PTTSound", "playMediaPlayer uri=" + uri);

        try {

            // The stream type is set only when a client exists, and it is set before prepare() as
            // MediaPlayer requires. Stored values 20 or 29 always choose the voice call stream.
            // Otherwise the music stream is chosen only for the MP3 play mode with the speaker on.
            int a2dpVolume = PTTRepository.getInstance(context).loadInt("KEY_BLUETOOTH", 0);
            if (mCC != null) {
                if (a2dpVolume == 20 || a2dpVolume == 29) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    com.lorletra.propttsdk.utils.DLog.log("PTTSound", "setAudioStreamType(AudioManager.STREAM_VOICE_CALL)1");
                } else {
                    if (mCC.getPlayMode() == ProPTTConst.MP3 && mCC.isSpeakerOn()) {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        com.lorletra.propttsdk.utils.DLog.log("PTTSound", "setAudioStreamType(AudioManager.STREAM_MUSIC)");
                    } else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        com.lorletra.propttsdk.utils.DLog.log("PTTSound", "setAudioStreamType(AudioManager.STREAM_VOICE_CALL)2");
                    }
                }
            }

            mediaPlayer.setDataSource(context, Uri.parse(uri));

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // prepare() blocks until the source is ready, and this method holds the object lock
            // while it waits.
            mediaPlayer.prepare();
            // Both branches start the player and return; the start time is recorded only outside
            // vibrate and silent modes.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    time = System.currentTimeMillis();
                    return;
                }
            }
            else {
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    return;
                }
            }

            // Reached only when the field was null at the check above; after 200 ms it logs how
            // long ago the last recorded start was.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        DLog.log("PTTSound", "playMediaPlayer onTimer diff : " + (System.currentTimeMillis() - time));
                    } catch (Exception e) {
                        WriteLogging.getInstance(context).writeLog("APP", "PTTSound,TimerTask,Exception," + e.getMessage());
                    }
                }
            }, 200);
        } catch (IOException e) {
            // Each failure is logged to DLog and WriteLogging, and the method then returns without
            // playing.
            e.printStackTrace();
            DLog.log("PTTSound", "IOException : " + e.getMessage());
            WriteLogging.getInstance(context).writeLog("APP", "PTTSound,playMediaPlayer,IOException," + e.getMessage());
        } catch (IllegalStateException e) {
            DLog.log("PTTSound", "IllegalStateException : " + e.getMessage());
            WriteLogging.getInstance(context).writeLog("APP", "PTTSound,playMediaPlayer,IllegalStateException," + e.getMessage());
        } catch (NullPointerException e) {
            DLog.log("PTTSound", "NullPointerException : " + e.getMessage());
            e.printStackTrace();
            WriteLogging.getInstance(context).writeLog("APP", "PTTSound,playMediaPlayer,NullPointerException," + e.getMessage());
        }
    }
}
