/*
 * Counts presses of hardware keys that arrive as Handler messages whose what is the key code, and
 * acts once the presses stop. Each press restarts a 700 ms end timer. When that timer message
 * arrives, the count for the key picks which recent PTT recording to replay, or it ends a
 * press-and-hold or toggle action on the foreground channel, and a volume key's change can be
 * reverted. Per-key counts and volume-key bundles form shared state that is cleared when the
 * window ends. During a call, or while other audio plays with no override, presses are not counted
 * and an arriving end message just discards the window.
 */
package com.lorletra.proptt.upload.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.core.ProPTTConst;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.ui.RootActivity;
import com.lorletra.propttsdk.utils.DLog;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Handler's no-argument constructor binds to the Looper of the constructing thread, so messages
 * are handled on that thread.
 */
public class KeyHandlerService extends Handler {
    private final String TAG = "KeyHandlerService";

    /**
     * Sentinel what value for the timer message. Key codes are non-negative, so it cannot clash
     * with a real key.
     */
    private final int KeyPressEnd = -1;
    /**
     * Milliseconds of quiet after the last press before the window closes. A press arriving sooner
     * extends the window.
     */
    private final int DEFAULT_KEY_CHECK_TIME = 700;

    /**
     * Presses per key code in the current window. All keys share one timer, so pressing a
     * different key cancels the earlier key's timer, and the earlier count is later cleared
     * without being acted on.
     */
    private SparseArray<Integer> keyPressCount;
    /**
     * Volume-change bundles from volume-key presses in arrival order. The first one carries the
     * level from before the window's first press.
     */
    private Deque<Bundle> keyPressData;

    /**
     * Created lazily by getInstance and shared afterwards.
     */
    private static KeyHandlerService instance = null;

    private Context context;
    private PTTRepository repository;
    private PTTPreferences preferences;
    private AudioManager am;
    private TelephonyManager tm;

    /**
     * Creates the instance with the first caller's context. Context arguments on later calls are
     * ignored.
     */
    public static KeyHandlerService getInstance(Context context) {
        if (instance == null) {
            instance = new KeyHandlerService(context);
        }

        return instance;
    }

    public KeyHandlerService(Context _context) {
        keyPressCount = new SparseArray<>();
        keyPressData = new ArrayDeque<>();

        context = _context;
        repository = PTTRepository.getInstance(context);
        preferences = PTTPreferences.getInstance(context);
        // Used to check for playing music, to set volume back, and to read the call state.
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Two kinds of message arrive here: what equal to a key code is one press and may carry a
     * bundle; what equal to KeyPressEnd, with arg1 holding the key, means the timer fired.
     */
    @Override
    public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);
        try {
            // From Android 12 the call state cannot be read without READ_PHONE_STATE. Without that
            // permission every message, end timers included, is dropped here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                // Presses are processed in MP3 play mode, when either override preference lets the
                // last-PTT button work over media, or when no music is playing.
                if (ProPTTClient.getInstance(context).getPlayMode() == ProPTTConst.MP3
                 || preferences.isUseLastPTTPlayButtonWhenMediaPlaying()
                 || preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton()
                 || !am.isMusicActive()) {

                    int key = msg.what;

                    if (key != KeyPressEnd) {
                        // A missing entry means this is the first press in the window. For
                        // example, three presses each within 700 ms of the last leave a count of
                        // 3.
                        Integer pressCount = keyPressCount.get(key);
                        if (pressCount == null) {
                            pressCount = 0;
                        }
                        keyPressCount.put(key, pressCount + 1);

                        // Restart the end-of-press timer; it fires once no further press arrives in time
                        removeMessages(KeyPressEnd);
                        Bundle bundle = msg.getData();
                        Message timerMessage = Message.obtain();
                        timerMessage.what = KeyPressEnd;
                        // arg1 carries the key to the end branch because what already holds the
                        // sentinel.
                        timerMessage.arg1 = key;
                        timerMessage.setData(bundle);

                        // The volume keys' bundles hold the volume change, so it can be undone later.
                        if (key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_VOLUME_UP) {
                            if (bundle != null) {
                                keyPressData.add(bundle);
                            }

                            if (customButtonAvailable(key)
                                    && preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                                // Only the second stored volume bundle of a window starts the
                                // press-and-hold lock, so it fires at most once per window. A
                                // single tap stores one bundle and never starts it.
                                if (keyPressData.size() == 2) {
                                    // With a headset plugged the key-down is skipped. The end
                                    // branch then treats the release as a toggle.
                                    if (!repository.isHeadsetPlugged()) {
                                        RootActivity.handlePressAndHoldKeyDown(repository.getLockMediaProfile(), repository.getForegroundChannel(), ProPTTChannel.LOCK_TYPE_KEY);
                                    }
                                }
                            }
                        }
                        // Posted only after the bundle handling, so the timer always carries this
                        // press's key.
                        sendMessageDelayed(timerMessage, DEFAULT_KEY_CHECK_TIME);
                    } else {
                        // The key whose window closed. If several keys were pressed, this is the
                        // last one.
                        key = msg.arg1;

                        int lastPTTPlayButtonValue = preferences.getLastPTTPlayButtonValue();
                        PTTPreferences.LastPTTPlayButtonType lastPTTPlayButtonType = preferences.getLastPTTPlayButtonType();
                        // Replay applies when the key is the configured last-PTT volume key,
                        // equals the stored last-PTT button value, or is recognised by
                        // RootActivity.
                        if ((lastPTTPlayButtonType == PTTPreferences.LastPTTPlayButtonType.VOLUME_UP && key == KeyEvent.KEYCODE_VOLUME_UP) || (lastPTTPlayButtonType == PTTPreferences.LastPTTPlayButtonType.VOLUME_DOWN && key == KeyEvent.KEYCODE_VOLUME_DOWN)
                            || lastPTTPlayButtonValue == key || RootActivity.isLastPTTKey(key)) {
                            Integer pressCount = keyPressCount.get(key);
                            if (pressCount == null) {
                                pressCount = 0;
                            }

                            // pressCount - 1 maps one press to history index 0, two presses to
                            // index 1, and so on. Replay is skipped while the foreground channel's
                            // lock state is 3.
                            if (pressCount > 0 && repository.getForegroundChannel().getLockState() != 3) {
                                repository.playLatestPTTHistory(pressCount - 1);
                            }

                            if (key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_VOLUME_UP) {
                                // The first bundle's previous value is the level before the
                                // window's first press. Restoring it therefore undoes the volume
                                // steps of every press at once.
                                Bundle bundle = keyPressData.getFirst();
                                if (bundle != null) {

                                    int streamType = bundle.getInt("android.media.EXTRA_VOLUME_STREAM_TYPE");
                                    int streamValue = bundle.getInt("android.media.EXTRA_VOLUME_STREAM_VALUE");
                                    // The default of -1 marks a bundle that has no previous value,
                                    // and such a bundle skips the restore.
                                    int preVolumeStreamValue = bundle.getInt("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);

                                    if (preVolumeStreamValue != -1 && streamValue != preVolumeStreamValue) {
                                        // This branch restores only outside lock states 2 and 3,
                                        // while the custom-button branch below restores only
                                        // inside them. So one window never restores twice for the
                                        // same state.
                                        if(repository.getForegroundChannel().getLockState() != 2 && repository.getForegroundChannel().getLockState() != 3)
                                            am.setStreamVolume(streamType, preVolumeStreamValue, AudioManager.FLAG_ALLOW_RINGER_MODES);
                                    }
                                }
                            }
                        }

                        // Checked independently of the replay branch above, so a single key may
                        // trigger both.
                        if (customButtonAvailable(key)) {
                            Integer pressCount = keyPressCount.get(key);
                            if (pressCount == null) {
                                pressCount = 0;
                            }
                            DLog.log(TAG, "handleMessage key : " + key + " count : " + pressCount + " repository.getForegroundChannel() : " + repository.getForegroundChannel());

                            // Skipped when no press was recorded for this key.
                            if (pressCount > 0) {
                                ProPTTChannel channel = repository.getForegroundChannel();
                                if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                                    // Without a headset, this ends the hold that was started on
                                    // key-down. With a headset no hold was started, so the release
                                    // is handled as a toggle.
                                    if (!repository.isHeadsetPlugged()) {
                                        RootActivity.handlePressAndHoldKeyUp(channel, ProPTTChannel.LOCK_TYPE_KEY);
                                    }else{
                                        RootActivity.handleToggleKeyUp(repository.getLockMediaProfile(), channel, ProPTTChannel.LOCK_TYPE_KEY);
                                    }
                                } else if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.TOGGLE) {
                                    RootActivity.handleToggleKeyUp(repository.getLockMediaProfile(), channel, ProPTTChannel.LOCK_TYPE_KEY);
                                }
                            }

                            if (key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_VOLUME_UP) {
                                Bundle bundle = keyPressData.getFirst();
                                if (bundle != null) {

                                    int streamType = bundle.getInt("android.media.EXTRA_VOLUME_STREAM_TYPE");
                                    int streamValue = bundle.getInt("android.media.EXTRA_VOLUME_STREAM_VALUE");
                                    int preVolumeStreamValue = bundle.getInt("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);

                                    if (preVolumeStreamValue != -1 && streamValue != preVolumeStreamValue) {
                                        // Complements the lock-state condition in the replay
                                        // branch above.
                                        if(repository.getForegroundChannel().getLockState() == 2 || repository.getForegroundChannel().getLockState() == 3)
                                            am.setStreamVolume(streamType, preVolumeStreamValue, AudioManager.FLAG_ALLOW_RINGER_MODES);
                                    }

                                    DLog.log(TAG, "setStreamVolume customButtonAvailable" + " streamType : " + streamType + " preVolumeStreamValue : " + preVolumeStreamValue);
                                }
                            }
                        }

                        // Resetting both collections makes the next press start a fresh window.
                        keyPressCount.clear();
                        keyPressData.clear();
                    }
                } else if (msg.what == KeyPressEnd) {
                    // Media is playing and no override is set, so the window is discarded instead
                    // of acted on.
                    discardKeyPressWindow(msg.arg1);
                }
            } else if (msg.what == KeyPressEnd) {
                // A call is ringing or active, so the window is discarded.
                discardKeyPressWindow(msg.arg1);
            }
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    /**
     * Ends a window that closes while a call or other media is active: releases a held
     * press-and-hold button and resets the collected state without acting on the presses.
     */
    private void discardKeyPressWindow(int key) {
        // The count must be read before the clear below erases it.
        Integer pressCount = keyPressCount.get(key);
        keyPressCount.clear();
        keyPressData.clear();
        // Uses the same preference and headset conditions as key-down, so only a hold that may
        // have been started gets a matching key-up.
        if (pressCount != null && pressCount > 0 && customButtonAvailable(key)
                && preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD
                && !repository.isHeadsetPlugged()) {
            RootActivity.handlePressAndHoldKeyUp(repository.getForegroundChannel(), ProPTTChannel.LOCK_TYPE_KEY);
        }
    }

    /**
     * True when the key is the volume key chosen as the external button type, or when it equals
     * the stored custom button value.
     */
    private boolean customButtonAvailable(int key) {
        int ptt = preferences.getCustomButtonValue();
        PTTPreferences.ExternalButtonType exType = preferences.getExternalButtonType();

        return (exType == PTTPreferences.ExternalButtonType.VOLUME_UP && key == KeyEvent.KEYCODE_VOLUME_UP) ||
                (exType == PTTPreferences.ExternalButtonType.VOLUME_DOWN && key == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                ptt == key;
    }
}
