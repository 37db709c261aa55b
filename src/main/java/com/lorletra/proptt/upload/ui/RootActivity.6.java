package com.lorletra.proptt.upload.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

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
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.proptt.upload.utils.ActivityManager;
import com.lorletra.proptt.upload.utils.DLog;
import java.util.Map;

public abstract class RootActivity extends AppCompatActivity implements OnPTTServiceEvent, OnUploadServiceEvent {
    public String[] VIDEO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public String[] AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public String[] PICTURE_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * These are static, so all activities share one repository, client and audio manager. They
     * must be set before any key or volume handling runs.
     */
    protected static PTTRepository repository;
    public static INIRepository iniRepository;
    protected static PTTPreferences preferences;
    protected static ProPTTClient client;
    protected static AudioManager audioManager;
    /**
     * The tag is the runtime subclass name, so logs show the concrete activity.
     */
    public final String TAG = getClass().getSimpleName();

    private ProPTTChannel channel;

    protected PopupWindow mPopupWindow;
    public View view;
    private int y = 0;
    public SeekBar seek1;
    public TextView text_volumn;
    protected int ringerMode;

    /**
     * The popup is shown 500 ms later on the top activity from ActivityManager, 200 px from the
     * top. The post is dropped if that activity is finishing by then. The y offset is computed
     * here but not used by this method.
     */
    protected void showVolumePopupWindow() {

        final int size = 200;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int sizedpi = metrics.densityDpi;
        if (sizedpi <= 120) {//ldpi
            y = 0;
        } else if (sizedpi > 120 && sizedpi <= 200) {//mdpi hdpi
            y = 20;
        } else {//xhdpi+
            y = 50;
        }

        if (mPopupWindow != null) {
            Activity lastActivity = ActivityManager.getInstance().lastActivity();
            if (lastActivity != null) {
                // A fresh layout is inflated only to supply a window token anchor for
                // showAtLocation. The popup's own content view is not changed.
                view = lastActivity.getLayoutInflater().inflate(R.layout.custom_seekbar, null);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!lastActivity.isFinishing()) {
                            mPopupWindow.showAtLocation(view, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, size);
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Sets up and shows the volume slider. The slider then sets the Bluetooth SCO, music or
     * voice-call stream by the current route. The popup closes 4 s after the last interaction.
     */
    public void setVol(int max, int vol, int imgId, int bt_resId, String text, boolean vib) {
        channel = repository.getForegroundChannel();
        if (mPopupWindow == null) {
            createDialogVol();
        }

        if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {//이미 블루투스가 연결되어있을 시
            seek1.setMax(max);
            text_volumn.setText(getString(R.string.BluetoothVolume));
        } else {
            seek1.setMax(max);
            text_volumn.setText(getString(R.string.Volume));
        }

        if (!mPopupWindow.isShowing()) {
            showVolumePopupWindow();
        }

        seek1.setProgress(vol);
        seek1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {//이미 블루투스가 연결되어있을 시
                    audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, progress, 0);
                } else {
                    // Music volume is used only for MP3 playback with the speaker on, and
                    // voice-call volume is used otherwise.
                    if (client.getPlayMode() == ProPTTConst.MP3 && client.isSpeakerOn()) {//스피커가 켜진상태에서만 MUSIC
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
                    }
                }
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pending dismissal is cancelled while the user drags, so the popup cannot close
                // mid-touch. Release restarts the 4 s timer.
                handler.removeMessages(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 4000);
                // Releasing at 0 switches a normal ringer to vibrate. Releasing above 0 restores
                // normal from vibrate or silent. ringerMode caches the resulting mode.
                if (seekBar.getProgress() == 0) {//volume 0이면 진동모드
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        setVolVibrate();
                        ringerMode = audioManager.getRingerMode();
                        return;
                    }
                } else {
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {

                        try {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                        } catch (SecurityException se) {
                            se.getStackTrace();
                        }

                        ringerMode = audioManager.getRingerMode();
                    }
                }
            }
        });

        // The timer restarts on every setVol call, so repeated volume key presses keep the popup
        // open.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 4000);
    }

    // Dismisses the volume popup once the delayed message arrives
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (mPopupWindow != null && mPopupWindow.isShowing() && handler != null) {
                    mPopupWindow.dismiss();
                }
            } catch (Exception e) {

            }

        }
    };

    /**
     * Press-and-hold key down starts a lock only from lock state 0. In state 4 it records a
     * pending lock request for this lockType, and other states are ignored.
     */
    public static void handlePressAndHoldKeyDown(int lockMediaProfile, ProPTTChannel channel, int lockType) {
        if (channel != null) {
            int lockState = channel.getLockState();
            DLog.log("RootActivity", "handlePressAndHoldKeyDown lockState : " + lockState + " channel.getLockType() : " + channel.getLockType() + " lockType : " + lockType);
            switch (lockState) {
                case 0:
                    channel.setLockMediaProfile(lockMediaProfile);
                    channel.setLockType(lockType);
                    DLog.log("RootActivity", "handlePressAndHoldKeyDown call lock <====");
                    channel.lock(false, 0);
                    break;
                case 4:
                    channel.setRequestLockWhenLocking(true, lockType);
                    break;
            }
        }
    }

    /**
     * On toggle key up, state 0 starts a lock and states 2 or 3 release it, but only if the same
     * button type took it. State 4 flips the pending request, so a second press cancels a queued
     * lock.
     */
    public static void handleToggleKeyUp(int lockMediaProfile, ProPTTChannel channel, int lockType) {
        if (channel != null) {
            int lockState = channel.getLockState();
            switch (lockState) {
                case 0:
                    channel.setLockMediaProfile(lockMediaProfile);
                    channel.setLockType(lockType);
                    channel.lock(false, 0);
                    break;
                case 2:
                case 3:
                    if (channel.getLockType() == lockType) {
                        channel.unlock();
                    }
                    break;
                case 4:
                    channel.setRequestLockWhenLocking(!channel.isRequestLockWhenLocking(), lockType);
                    break;
            }
        }
    }

    /**
     * The pending request is cleared before the state is read, so a release while the lock is
     * still pending does not lock later. Unlock happens only for states 2 or 3 and only for the
     * same lockType.
     */
    public static void handlePressAndHoldKeyUp(ProPTTChannel channel, int lockType) {
        if (channel != null) {
            channel.setRequestLockWhenLocking(false, lockType);
            int lockState = channel.getLockState();
            DLog.log("RootActivity", "handlePressAndHoldKeyUp lockState : " + lockState + " channel.getLockType() : " + channel.getLockType() + " lockType : " + lockType);
            switch (lockState) {
                case 2:
                case 3:
                    if (channel.getLockType() == lockType) {
                        channel.unlock();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DLog.log(TAG, "onKeyUp11 keyCode :" + keyCode);
        WriteLogging.getInstance(this).writeLog("APP", "RootActivity,onKeyUp,keyCode : " + keyCode);
        ProPTTChannel channel = repository.getForegroundChannel();
        // Cancelled key events are consumed before any PTT, recording or volume handling.
        if (event.isCanceled()) {
            return true;
        }
        Map<String, String> deviceRelMap = repository.getDeviceCustomContent();

        if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.VOLUME_UP) {//볼륨 UP버튼으로 설정
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // Only release-type actions pass this check. While media other than MP3 playback
                // is active, the key is still consumed but does nothing, unless the custom-button
                // preference allows it.
                if ((client.getPlayMode() == ProPTTConst.MP3 || !audioManager.isMusicActive() || preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton()) && channel != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.TOGGLE) {
                        handleToggleKeyUp(repository.getLockMediaProfile(), channel, 5);
                    } else {
                        handlePressAndHoldKeyUp(channel, 5);
                    }
                }
                // The configured volume key always returns true, even when the check above fails,
                // so it never changes system volume in this mode.
                return true;
            }
        } else if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.VOLUME_DOWN) {//볼륨 DOWN버튼으로 설정
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if ((client.getPlayMode() == ProPTTConst.MP3 || !audioManager.isMusicActive() || preferences.isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton()) && channel != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)) {

                    if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.TOGGLE) {
                        handleToggleKeyUp(repository.getLockMediaProfile(), channel, 5);
                    } else {
                        handlePressAndHoldKeyUp(channel, 5);
                    }
                }
                return true;
            }
        } else if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.CUSTOM) {//CUSTOM으로 설정
            // In CUSTOM mode the music-active check is skipped, so the custom key works during
            // media playback regardless of preferences.
            if (preferences.getCustomButtonValue() == keyCode) {
                if (channel != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    if (preferences.getPushButtonPressType() == PTTPreferences.PushButtonPressType.TOGGLE) {
                        handleToggleKeyUp(repository.getLockMediaProfile(), channel, 5);
                    } else {
                        handlePressAndHoldKeyUp(channel, 5);
                    }
                }
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (preferences.getEarphoneButtonValue() == PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_PUSH_AND_HOLD) {//푸시앤홀드
                if (channel != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    handlePressAndHoldKeyUp(channel, 4);
                }
            } else {//토글
                // Toggle mode ignores the event action and passes the channel without a null
                // check. handleToggleKeyUp returns at once on null.
                handleToggleKeyUp(repository.getLockMediaProfile(), channel, 4);
            }
            return true;
        }
        //오디오, 동영상, 기타녹화는 가능한 상황에서만 처리
        int video1Keycode;
        // A key code from the device map takes priority over the INI value. The map value goes to
        // Integer.parseInt unguarded, so text that is not a number throws out of onKeyUp, unlike
        // the video share key read further down.
        if (deviceRelMap != null && deviceRelMap.containsKey("Video1Keycode")) {
            video1Keycode = Integer.parseInt(deviceRelMap.get("Video1Keycode"));
        } else {
            video1Keycode = iniRepository.getVideo1Keycode();
        }
        if (keyCode == video1Keycode) {
            if (isClickable() && !repository.isAudioRecording() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermissions(this, VIDEO_PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, VIDEO_PERMISSIONS, 1000);
                } else {
                    if (!Settings.canDrawOverlays(getApplicationContext())) {
                        showFloatingnSettingDialog();
                    }
                }
            }
            return true;
        }
        int audioKeycode;
        if (deviceRelMap != null && deviceRelMap.containsKey("AudioKeycode")) {
            audioKeycode = Integer.parseInt(deviceRelMap.get("AudioKeycode"));
        } else {
            audioKeycode = iniRepository.getAudioKeycode();
        }
        if (keyCode == audioKeycode) {
            if (isClickable() && !repository.isVideoRecording() && !repository.isAudioRecording()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(this, AUDIO_PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, AUDIO_PERMISSIONS, 1002);
                }
            }
            return true;
        }
        int pictureKeycode;
        if (deviceRelMap != null && deviceRelMap.containsKey("PictureKeycode")) {
            pictureKeycode = Integer.parseInt(deviceRelMap.get("PictureKeycode"));
        } else {
            pictureKeycode = iniRepository.getPictureKeycode();
        }
        if (keyCode == pictureKeycode) {
            if (isClickable() && !repository.isVideoRecording() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermissions(this, PICTURE_PERMISSIONS)) {
                    ActivityCompat.requestPermissions(this, PICTURE_PERMISSIONS, 1003);
                } else {
                    if (!Settings.canDrawOverlays(getApplicationContext())) {
                        showFloatingnSettingDialog();
                    }
                }
            }
            return true;
        }
        // The preference-configured SOS key is checked before the built-in isSOSKey test. It fires
        // only for user types 3 or 4 and only when repository SOS use is on, and it is consumed in
        // every other case too.
        if (keyCode == preferences.getCustomSOSButtonValue() && !preferences.isUseSOSLongKey()) {//sos키
            if (channel != null && (repository.getUserType() == 3 || repository.getUserType() == 4)) {
                if (repository.isUseSOSKey()) {
                    channel.callSOSFunction();
                }
            }
            return true;
        }
        int channelUpButtonValue = preferences.getCustomChannelPreviousButtonValue(); //이전채널
        int channelDownButtonValue = preferences.getCustomChannelNextButtonValue();//다음채널
        // ChangeChannelType 1 is sent for the next-channel key and 0 for the previous one. The
        // action string picks whether connected channels are skipped.
        if (keyCode == channelDownButtonValue) {//다음채널 이동
            // Channel changes are refused while this client holds the lock, but the key is still
            // consumed.
            if (!repository.isLockedByMe() && repository.getForegroundChannel() != null) {
                if (preferences.isSkipConnectedChannel()) {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 1);
                    // From Android O a background-started service must use startForegroundService.
                    // The repository flag records that call, presumably so the service can meet
                    // its foreground obligation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                } else {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.not.skip.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                }
            }
            return true;
        } else if (keyCode == channelUpButtonValue) {//이전채널 이동
            if (!repository.isLockedByMe() && repository.getForegroundChannel() != null) {
                if (preferences.isSkipConnectedChannel()) {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                } else {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.not.skip.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                }
            }
            return true;
        }
        // A default PTT key is consumed only when a foreground channel exists. Without one it
        // falls through to the SOS, channel and volume checks below.
        if (isDefaultKey(keyCode)) {
            DLog.log(TAG, "onKeyUp isDefaultKey 11 channel=" + channel);
            if (channel != null) {
                DLog.log(TAG, "onKeyUp isDefaultKey 22 event.getAction()=" + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    DLog.log(TAG, "onKeyUp isDefaultKey 33");
                    PTTPreferences.PushButtonPressType type = preferences.getPushButtonPressType();
                    if (type == PTTPreferences.PushButtonPressType.TOGGLE) {
                        handleToggleKeyUp(repository.getLockMediaProfile(), channel, 5);
                    } else if (type == PTTPreferences.PushButtonPressType.PRESS_AND_HOLD) {
                        handlePressAndHoldKeyUp(channel, 5);
                    }
                }
                return true;
            }
        }
        //SOS일때 & 롱SOS키셋팅아니면
        if (isSOSKey(keyCode) && channel != null && !preferences.isUseSOSLongKey()
                && (repository.getUserType() == 3 || repository.getUserType() == 4)) {
            if (repository.isUseSOSKey()) {
                channel.callSOSFunction();
            }
            return true;
        }
        // The lock check sits in the outer condition here, so while locked by this client the key
        // is not consumed at this point and continues to the later checks.
        if (isChannelDownKey(keyCode) && !repository.isLockedByMe()) {//다음채널 이동
            if (repository.getForegroundChannel() != null) {
                if (preferences.isSkipConnectedChannel()) {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                } else {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.not.skip.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                }
            }
            return true;
        }
        if (isChannelUpKey(keyCode) && !repository.isLockedByMe()) {//이전채널 이동
            if (repository.getForegroundChannel() != null) {
                if (preferences.isSkipConnectedChannel()) {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                } else {
                    Intent channelTerminalIntent = new Intent(getApplicationContext(), PTTService.class);
                    channelTerminalIntent.setAction("action.not.skip.change.channel");
                    channelTerminalIntent.putExtra("ChangeChannelType", 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(channelTerminalIntent);
                        repository.setStartForegroundService(true);
                    } else {
                        startService(channelTerminalIntent);
                    }
                }
            }
            return true;
        }


        // Zero is the default when the map has no video share entry, so key code 0 is also treated
        // as the video share key and consumed below.
        int anotherRecordButton = 0;
        try {
            if (deviceRelMap != null && deviceRelMap.containsKey("VideoShareKeycode")) {
                anotherRecordButton = Integer.parseInt(deviceRelMap.get("VideoShareKeycode"));
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        //화상공유버튼 + 별도추가된 화상녹화버튼이 아닐 때
        if (preferences.getVideoShareButtonValue() != keyCode && anotherRecordButton != keyCode) {
            if (preferences.getExternalButtonType() == PTTPreferences.ExternalButtonType.AUTO) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {//이미 블루투스가 연결되어있을 시
                        changeUpBt(false);
                    } else {
                        changeUpDialog(false);
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if (client.getBluetoothStatus() == 20 || client.getBluetoothStatus() == 29) {//이미 블루투스가 연결되어있을 시
                        changeDownBt(false);
                    } else {
                        changeDownDialog(false);
                    }
                    return true;
                }
            }
            // Key code 281 flips the ringer between vibrate and normal. Any mode other than
            // vibrate, silent included, goes to vibrate. A SecurityException, for example under Do
            // Not Disturb restrictions, leaves the mode unchanged and shows no toast.
            if (keyCode == 281) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // toggle the ringer between vibrate and normal
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException se) {
                        se.getStackTrace();
                    }
                } else {
                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException se) {
                        se.getStackTrace();
                    }
                }
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }
}
