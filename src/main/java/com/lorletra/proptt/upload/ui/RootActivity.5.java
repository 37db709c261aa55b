package com.lorletra.proptt.upload.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.core.ProPTTConst;
import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.data.INIRepository;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.listener.OnPTTServiceEvent;
import com.lorletra.proptt.upload.listener.OnUploadServiceEvent;
import com.lorletra.proptt.upload.utils.ActivityManager;
import com.lorletra.proptt.upload.utils.DLog;

/**
 * Base for activities that handle hardware PTT, volume and shortcut keys. The static client,
 * repository, preferences, audioManager, iniRepository and writeLogging are shared by every
 * subclass and must be set before any key event or static key check runs.
 */
public abstract class RootActivity extends AppCompatActivity implements OnPTTServiceEvent, OnUploadServiceEvent {

    private int nMax;
    private int nCurrentVolumn;
    private int y = 0;

    private String channelName = null;
    private ProPTTChannel channel;


    public final String TAG = getClass().getSimpleName();

    protected static ProPTTClient client;
    protected static PTTRepository repository;
    protected static PTTPreferences preferences;
    protected static AudioManager audioManager;
    public static INIRepository iniRepository;

    protected static WriteLogging writeLogging;

    public SeekBar seek1;
    public TextView text_volumn;
    protected PopupWindow mPopupWindow;

    public View view;




    /**
     * Message 0 hides the volume popup. Each volume change removes pending 0 messages and posts a
     * new one, so the popup stays up until 4 seconds after the last change.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        if (handler != null) {
                            mPopupWindow.dismiss();
                        }
                    }


            } catch (Exception e) {
            }
        }
    };


    /**
     * Checks whether the key code is the take-picture key of the current device model.
     */
    public static boolean isTakePictureKey(int keyCode) {

        // Returns true only when both the key code and the device model match. The same code on
        // any other model returns false.
        boolean result = false;


        // This uses the static writeLogging, so it must be initialised before the first call.
        // onKeyDown uses WriteLogging.getInstance instead.
        writeLogging.writeLog("APP", "RootActivity,isTakePictureKey,keyCode : " + keyCode);


        // With key 1081, the "RG" prefix check alone is not enough. Only the model prefixes listed
        // below count.
        if (keyCode == 1081 && Build.MODEL.startsWith("RG")) {
            if (Build.MODEL.startsWith("RG440") || Build.MODEL.startsWith("RG190") ||
                    Build.MODEL.startsWith("RG530") || Build.MODEL.startsWith("RG540") ||
                    Build.MODEL.startsWith("RG655") || Build.MODEL.startsWith("RG725") ||

                    Build.MODEL.startsWith("RG750") || Build.MODEL.startsWith("RG760") ||
                    Build.MODEL.startsWith("RG880") || Build.MODEL.startsWith("RG910") ||
                    Build.MODEL.startsWith("RG935")) {
                result = true;

            } else {
                result = false;
            }

        } else if (keyCode == 136) {
            // LIVE ST20 device key value
            if (Build.MODEL.equals("LIVE ST20")) {
                result = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            // C350 device key value
            if (Build.MODEL.equals("C350")) {
                result = true;
            }
        } else {
            result = false;
        }


        DLog.log("RootActivity", "isTakePictureKey : "
                + "keyCode=" + keyCode + ","
                + "MANUFACTURER=" + Build.MANUFACTURER + ","
                + "BRAND=" + Build.BRAND + ", "
                + "MODEL=" + Build.MODEL + ", "
                + "isTakePictureKey=" + result);


        writeLogging.writeLog("APP", "RootActivity,isTakePictureKey,result : " + result);


        return result;
    }


    /**
     * Returns true only for key 174 on the "LIVE ST20" model. Every other key or model returns
     * false.
     */
    public static boolean isVideoShareKey(int keyCode) {


        boolean result = false;


        writeLogging.writeLog("APP", "RootActivity,isVideoShareKey,keyCode : " + keyCode);


        if (keyCode == 174) {

            if (Build.MODEL.equals("LIVE ST20")) {
                result = true;
            }
        }


        DLog.log("RootActivity", "isVideoShareKey : "
                + "keyCode=" + keyCode + ","
                + "MANUFACTURER=" + Build.MANUFACTURER + ","
                + "BRAND=" + Build.BRAND + ", "
                + "MODEL=" + Build.MODEL + ", "
                + "isVideoShareKey=" + result);


        writeLogging.writeLog("APP", "RootActivity,isVideoShareKey,result : " + result);


        return result;
    }


    /**
     * PTT key down event handling
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Checks run in a fixed order and the first match wins. The external PTT button goes
        // first, then the headset hook, then the user-assigned shortcut keys, then the built-in
        // device keys, and plain volume handling goes last. Moving a check changes which feature
        // owns a key that is assigned to more than one.
        DLog.log(TAG, "onKeyDown keyCode :" + keyCode);


        WriteLogging.getInstance(this).writeLog("APP", "RootActivity,onKeyDown,keyCode : " + keyCode);


        // Foreground channel
        ProPTTChannel focusedChannel = repository.getForegroundChannel();
        // 포커스된 방송 채널이 있는 경우

        if (focusedChannel != null) {

            // The external PTT button is only checked while a foreground channel exists. With no
            // channel, a volume key set as the PTT button falls through to normal volume handling
            // further down.
            if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.VOLUME_UP) {
                // volume up key pressed

                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // MP3 mode, no music playing, or the last PTT play button is allowed while media plays
                    if (client.getPlayMode() == ProPTTConst.MP3 || !audioManager.isMusicActive() || preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton()) {
                        // if key is pressed down
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                            // if operation mode is press & hold
                            if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                                // Only the first ACTION_DOWN with repeat count 0 starts PTT, so
                                // auto-repeat events cannot restart it. The key is still consumed
                                // in every case, so it never changes the volume.
                                handlePressAndHoldKeyDown(repository.getLockMediaProfile(), focusedChannel, 5);
                            }
                        }
                    }

                    // consume the volume up key
                    return true;
                }

            } else if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.VOLUME_DOWN) {
                // volume down key pressed

                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

                    // MP3 mode, no music playing, or the last PTT play button is allowed while media plays
                    if (client.getPlayMode() == ProPTTConst.MP3 || !audioManager.isMusicActive() || preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton()) {
                        // if key is pressed down
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

                            // if operation mode is press & hold
                            if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                                handlePressAndHoldKeyDown(repository.getLockMediaProfile(), focusedChannel, 5);
                            }
                        }
                    }

                    // consume the volume down key
                    return true;
                }

            } else if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.CUSTOM) {
                // if user have set custom key mode

                if (preferences.getCustomButtonValue() == keyCode) {

                    // if operation mode is press & hold
                    if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {

                        // Unlike the volume-key branches, the custom button does not check play
                        // mode or music activity.
                        if (event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getRepeatCount() == 0) {

                            // handle key down
                            handlePressAndHoldKeyDown(repository.getLockMediaProfile(), focusedChannel, 5);
                        }
                    }


                    // The custom PTT key is consumed whatever its action or press type.
                    return true;
                }
            }
        }

        // The headset hook is always consumed. When it is not set to push and hold, it does
        // nothing here.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            // headset hook key pressed

            // if the earphone button is set to push & hold
            if (preferences.getEarphoneButtonValue() == PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_PUSH_AND_HOLD) {
                // if key is down
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    // handle key down
                    handlePressAndHoldKeyDown(repository.getLockMediaProfile(), focusedChannel, 4);
                }
            }

            return true;
        }

        // The shortcut keys below are only swallowed here. Returning true stops the system from
        // also acting on them.
        if (preferences.getCustomVideo1ButtonValue() == keyCode) {
            // video button 1 is consumed
            return true;
        }

        if (preferences.getCustomVideo2ButtonValue() == keyCode) {
            // video button 2 is consumed
            return true;
        }

        if (preferences.getCustomAudioButtonValue() == keyCode) {
            return true;
        }

        if (preferences.getCustomPictureButtonValue() == keyCode) {
            return true;
        }


        // When the SOS long key is in use, the key falls through to the later checks and the
        // system, so that a long press can be detected.
        if (preferences.getCustomSOSButtonValue() == keyCode) {
            // with the SOS long key in use, the key is propagated
            if (!preferences.isUseSOSLongKey()) {
                return true;
            }

        }

        // Whether to use the channel switching key
        // If the key is a channel switching key, it is not propagated.
        if ((preferences.getCustomChannelPreviousButtonValue() == keyCode) ||
                (preferences.getCustomChannelNextButtonValue() == keyCode)) {
            return true;
        }

        PTTPreferences.LastPTTPlayButtonType type = preferences.getLastPTTPlayButtonType();
        // A last-PTT play button set to a volume key takes that key over. The volume switch at the
        // end of this method is then never reached for it.
        if ((preferences.getLastPTTPlayButtonValue() == keyCode) ||
                (type == PTTPreferences.LastPTTPlayButtonType.VOLUME_DOWN && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                (type == PTTPreferences.LastPTTPlayButtonType.VOLUME_UP && keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            return true;
        }

        if (preferences.getVideoShareButtonValue() == keyCode) {

            return true;

        }


        // Built-in device PTT key. It is always consumed, but it only starts PTT when a channel is
        // focused and the press type is press and hold.
        if (isDefaultKey(keyCode)) {

            // if there is a focused channel, & push button type is press & hold
            if (focusedChannel != null &&
                    preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                // if key is down
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    handlePressAndHoldKeyDown(repository.getLockMediaProfile(), focusedChannel, 5);
                }
            }

            return true;
        }


        if (isSOSKey(keyCode)) {
            return true;
        }


        // A long press on the channel up / down keys is not consumed here
        if ((isChannelUpKey(keyCode) ||
                isChannelDownKey(keyCode)) && !event.isLongPress()) {
            return true;
        }


        if (isFuncKey(keyCode)) {
            return true;
        }


        if (isCurrentChannelKey(keyCode)) {
            return true;
        }


        if (isLastPTTKey(keyCode)) {
            return true;
        }

        // Bluetooth states 20 and 29 use the Bluetooth volume
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Status 20 or 29 routes the change to stream 6; any other status adjusts the
                // music or voice-call stream.
                if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {
                    changeDownBt(true);
                } else {
                    changeDownDialog(true);
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {
                    changeUpBt(true);
                } else {
                    changeUpDialog(true);
                }
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Builds the volume popup from the most recently resumed activity, so it can be inflated over
     * whichever screen is on top.
     */
    private void createDialogVol() {
        Activity lastActivity = ActivityManager.getInstance().lastActivity();
        view = lastActivity.getLayoutInflater().inflate(R.layout.custom_seekbar, null);

        mPopupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        int density  = dm.densityDpi;
        if(density <= 120){

            y=0;

        }
        // This overwrites the y set above for every density. The division is integer division:
        // densityDpi 480 gives 80, and with xdpi 480 the factor is 3.0, so y = -240.
        y = -Math.round(density / 6 * (getApplicationContext().getResources().getDisplayMetrics().xdpi / 160.0F));

        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);

        // A background drawable is set so that outside touches are delivered to the interceptor
        // below.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Activity activity = ActivityManager.getInstance().lastActivity();

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

                    // In MainActivity the popup is dismissed 200 ms later through the handler
                    // instead of at once. Other screens close it immediately.
                    if (activity instanceof MainActivity) {
                        handler.sendEmptyMessageDelayed(0, 200);
                    } else {
                        mPopupWindow.dismiss();
                    }


                    return true;
                }


                return false;
            }
        });

        seek1 = (SeekBar) view.findViewById(R.id.seekBar_vol);
        text_volumn = (TextView) view.findViewById(R.id.text_volumn);

        // The SeekBar range uses nMax as it was last read by a volume method, so call one of them
        // before this.
        seek1.setMax(nMax);


        channel = repository.getForegroundChannel();

        // Starts the 4 second auto-hide for a freshly created popup.
        handler.sendEmptyMessageDelayed(0, 4000);

    }



    // Volume up on stream 6 (Bluetooth SCO)
    public void changeUpBt(boolean Confirm) {

        // With Confirm true, this raises the volume by one step and updates the popup. With
        // Confirm false, it writes the current volume back unchanged with FLAG_PLAY_SOUND, which
        // only plays the feedback tone.
        channel = repository.getForegroundChannel();

        nMax = audioManager.getStreamMaxVolume(6);
        nCurrentVolumn = audioManager.getStreamVolume(6);
        if (Confirm) {

            // Leaving vibrate switches the ringer to normal and keeps the new level. In silent
            // mode, the first press forces the level to 0 and only moves the ringer to vibrate, so
            // reaching audible volume from silent takes a second press.
            nCurrentVolumn++;

            if (nCurrentVolumn >= 1) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                //진동모드 일때
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {

                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                } else if (ringerMode == AudioManager.RINGER_MODE_SILENT)

                    try {
                        nCurrentVolumn = 0;
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);/// 사일런트모드 일때
                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
            }



            // Clamps to the stream maximum. With max 15 and current 15, the increment gives 16 and
            // this sets it back to 15. The popup timer is restarted only when clamping occurs.
            if (nCurrentVolumn > nMax) {
                nCurrentVolumn = nMax;
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);
            }

            channel = repository.getForegroundChannel();
            if (channel == null) {
                channelName = "";
            } else {
                channelName = channel.getChannelName();
            }

            // Channel ID 0 is used to look up the amplification when no foreground channel exists.
            setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, Confirm);

            audioManager.setStreamVolume(6, nCurrentVolumn, 0);

        } else {
            audioManager.setStreamVolume(6, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);
        }

    }



    /**
     * Same steps as changeUpBt. It uses the music stream when in MP3 mode with the speaker on, and
     * the voice-call stream otherwise. Reading and writing must pick the same stream, so both use
     * the same condition.
     */
    public void changeUpDialog(boolean Confirm) {

        channel = repository.getForegroundChannel();

        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        } else {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }

        if (Confirm) {
            nCurrentVolumn++;

            if (nCurrentVolumn >= 1) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                //진동모드 일때
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {

                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                } else if (ringerMode == AudioManager.RINGER_MODE_SILENT)

                    try {
                        nCurrentVolumn = 0;
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);/// 사일런트모드 일때
                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
            }

            if (nCurrentVolumn > nMax) {
                nCurrentVolumn = nMax;
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);
            }

            channelName = channel == null ? "" : channel.getChannelName();

            setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, Confirm);



            if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, 0);
            }
        } else {
            if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);

            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);

            }
        }

    }




    // Volume down on stream 6 (Bluetooth SCO)
    public void changeDownBt(boolean Confirm) {

        // Lowers stream 6 by one step, with a floor of 0. Reaching 0 from normal ringer mode
        // switches to vibrate. This path ignores the INI vibration setting that changeDownDialog
        // checks.
        channel = repository.getForegroundChannel();

        nMax = audioManager.getStreamMaxVolume(6);
        nCurrentVolumn = audioManager.getStreamVolume(6);


        if (Confirm) {

            nCurrentVolumn--;
            if (nCurrentVolumn <= 0) {
                nCurrentVolumn = 0;

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();

                // switch to vibrate mode when the volume reaches zero
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {

                    try {

                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();

                    } catch (SecurityException e) {
                        e.getStackTrace();
                    }
                }

                // The timer is restarted only when the bottom is reached. Ordinary steps keep the
                // existing timeout.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);
            }

            if (channel == null) {
                channelName = "";
            } else {
                channelName = channel.getChannelName();
            }

            setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, Confirm);

            audioManager.setStreamVolume(6, nCurrentVolumn, 0);

        } else {
            audioManager.setStreamVolume(6, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);
        }

    }



    /**
     * Decrement counterpart of changeUpDialog. It picks the same music or voice-call stream.
     */
    public void changeDownDialog(boolean Confirm) {


        channel = repository.getForegroundChannel();

        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        } else {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);


        }

        if (Confirm) {
            nCurrentVolumn--;
            if (nCurrentVolumn <= 0) {
                nCurrentVolumn = 0;

                // unless the INI setting is "false", go to vibrate mode
                if (iniRepository.isUseGoToVibration() == null
                        || !iniRepository.isUseGoToVibration().trim().equals("false")) {

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = audioManager.getRingerMode();
                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                        try {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                        } catch (SecurityException e) {
                            e.getStackTrace();
                        }
                    }

                }


                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);
            }

            if (channel == null) {
                channelName = "";
            } else {
                channelName = channel.getChannelName();
            }

            setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, Confirm);



            if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, 0);
            }
        } else {
            if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);

            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, AudioManager.FLAG_PLAY_SOUND);

            }
        }


    }


    /**
     * Leaves vibrate mode by restoring the volume that setVolVibrate saved in preferences.
     */
    public void setVolNormal() {
        channel = repository.getForegroundChannel();
        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            nCurrentVolumn = preferences.getMp3Volume();

        } else {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            nCurrentVolumn = preferences.getVOIPVolume();
        }

        // A saved 0 is raised to 1, so that returning to normal mode is audible.
        if (nCurrentVolumn == 0) {
            nCurrentVolumn = 1;
        }


        AudioManager systemAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            systemAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            e.getStackTrace();
        }


        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 4000);

        if (channel == null) {
            channelName = "";
        } else {
            channelName = channel.getChannelName();
        }

        setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, false);



        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, 0);
        }
    }



    /**
     * Saves the current stream volume before zeroing it, so that setVolNormal can restore it
     * later. Changing this order would save 0.
     */
    public void setVolVibrate() {

        channel = repository.getForegroundChannel();
        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            preferences.setMp3Volume(nCurrentVolumn);

        } else {
            nMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            nCurrentVolumn = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            preferences.setVOIPVolume(nCurrentVolumn);
        }

        nCurrentVolumn = 0;
        AudioManager systemAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try {
            systemAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            e.getStackTrace();
        }


        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 4000);

        if (channel == null) {
            channelName = "";
        } else {
            channelName = channel.getChannelName();
        }

        setVol(nMax, nCurrentVolumn, preferences.getChAmp(channel == null ? 0 : channel.getChannelID()), preferences.getPlayAmp(), channelName, false);


        if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nCurrentVolumn, 0);

        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nCurrentVolumn, 0);
        }
    }

}
