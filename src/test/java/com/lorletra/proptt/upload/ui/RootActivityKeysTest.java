package com.lorletra.proptt.upload.ui;

import static com.lorletra.proptt.upload.LoginKit.get;
import static com.lorletra.proptt.upload.LoginKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.lorletra.proptt.upload.broadcast.PTTBroadcastReceiver;
import com.lorletra.proptt.upload.core.PTTContainer;
import com.lorletra.proptt.upload.core.PTTPlayer;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.service.KeyHandlerService;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.propttsdk.core.CorePTTChannel;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The PTT keys on the main screen, with channels 1 (in front) and 2 joined: the PTT key takes and releases the
 * floor, channel keys move to the next channel, the volume key shows the volume popup, the last talk is replayed,
 * and the earphone button and the PTT broadcasts reach the floor too.
 */
@RunWith(RobolectricTestRunner.class)
public class RootActivityKeysTest {
    Application app;
    PTTRepository repository;
    PTTPreferences preferences;
    PTTService service;
    MainActivity main;
    CorePTTChannel ch1;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the app's sounds
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        service = Robolectric.buildService(PTTService.class).create().get();
        repository = PTTRepository.getInstance(app);
        preferences = PTTPreferences.getInstance(app);
        repository.setLockedByMe(false);
        ch1 = joined(1);
        joined(2);
        repository.setForegroundChannel(repository.getChannels().get(1));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedService() != null) {
            // what the screen and the service started before
        }
    }

    /** A channel as the SDK opens it and the service records its join reply. */
    CorePTTChannel joined(int id) throws Exception {
        CorePTTChannel c = new CorePTTChannel(app);
        c.updateChannelInfo(new JSONObject().put("ChannelID", id).put("ChannelNo", "" + id).put("ChannelName", "Ch " + id).put("ChannelType", "0"));
        c.setIsConnected(true);
        service.onChannelOpened(c);
        service.onJoined(c, "[]", 0);
        return c;
    }

    boolean key(int action, int code) {
        KeyEvent e = new KeyEvent(action, code);
        return action == KeyEvent.ACTION_DOWN ? main.onKeyDown(code, e) : main.onKeyUp(code, e);
    }

    /** The service runs what the app asked of it. */
    Intent runStartedService() {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(PTTService.class.getName(), i.getComponent().getClassName());
        service.onStartCommand(i, 0, 1);
        return i;
    }

    @Test
    public void pttKeyPressLocksReleaseUnlocks() {
        preferences.setExternalButtonType(PTTPreferences.ExternalButtonType.CUSTOM);
        preferences.setCustomButtonValue(KeyEvent.KEYCODE_F1);
        preferences.setPushButtonPressType(PTTPreferences.PushButtonPressType.PRESS_AND_HOLD);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertEquals(2, ch1.getNormalLockStatus()); // requested from the server
        assertEquals(ProPTTChannel.LOCK_TYPE_KEY, repository.getForegroundChannel().getLockType());
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1));
        assertEquals(1, ch1.getNormalLockStatus()); // release requested
    }

    @Test
    public void volumeUpHeldIsReleasedWhenACallBeginsBeforeItsWindowEnds() throws Exception {
        preferences.setExternalButtonType(PTTPreferences.ExternalButtonType.VOLUME_UP);
        preferences.setPushButtonPressType(PTTPreferences.PushButtonPressType.PRESS_AND_HOLD);
        for (int i = 0; i < 2; i++) { // held: the volume goes up twice
            service.onStartCommand(new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3 + i).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 2 + i), 0, 1);
        }
        ShadowLooper.idleMainLooper(); // the key handler takes both
        assertEquals(2, ch1.getNormalLockStatus()); // requested from the server
        // a call begins, on the phone the key handler watches
        TelephonyManager phone = (TelephonyManager) get(KeyHandlerService.getInstance(app), "tm");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(1, ch1.getNormalLockStatus()); // release requested
    }

    @Test
    public void nextChannelKeyJoinsNextChannel() {
        preferences.setCustomChannelNextButtonValue(KeyEvent.KEYCODE_F2);
        preferences.setSkipConnectedChannel(false);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
        Intent change = runStartedService();
        assertEquals("action.not.skip.change.channel", change.getAction());
        assertEquals(1, change.getIntExtra("ChangeChannelType", -1));
        assertEquals(2, repository.getForegroundChannel().getChannelID());
    }

    @Test
    public void channelKeyIgnoredWhileTalking() {
        preferences.setCustomChannelPreviousButtonValue(KeyEvent.KEYCODE_F3);
        repository.setLockedByMe(true);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F3));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, repository.getForegroundChannel().getChannelID());
    }

    @Test
    public void volumeKeyShowsVolumePopup() {
        preferences.setExternalButtonType(PTTPreferences.ExternalButtonType.AUTO);
        preferences.setLastPTTPlayButtonType(PTTPreferences.LastPTTPlayButtonType.OFF);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    /** Another member talks on channel 1 (six seconds); the service records it into a file of its own. */
    String talk() throws InterruptedException {
        Thread.sleep(2); // the file is named by the time, to the millisecond
        service.onLocked(ch1, 0, "", 65553, "u2", "User 2");
        for (int k = 0; k < 100; k++) service.onTrackDataReceived(ch1, 0, 0, new byte[40], 40, 480L * k);
        service.onUnLocked(ch1, 0, "u2");
        return repository.getChannels().get(1).getLastPTTFilePath();
    }

    @Test
    public void lastPTTReplaysLastTalk() throws Exception {
        String path = talk();
        assertNotNull(path);
        while (shadowOf(app).getNextStartedService() != null) {
            // the notification updates of the talk
        }
        // The notification's last-PTT button.
        service.onStartCommand(new Intent(app, PTTService.class).setAction("action.lastPTT").putExtra("channelID", 1), 0, 1);
        Intent playing = shadowOf(app).getNextStartedService();
        assertEquals("action.start.oreo_noti", playing.getAction());
        assertEquals(1, playing.getIntExtra("lastPTTState", 0)); // the player has started
        // The next press stops it; once the file is gone, a press plays nothing.
        Intent press = new Intent(app, PTTService.class).setAction("action.lastPTT").putExtra("channelID", 1);
        service.onStartCommand(press, 0, 1);
        assertTrue(new File(path).delete());
        service.onStartCommand(press, 0, 1);
        assertEquals(PTTPlayer.PTTPlayState.PTTPlayStateStopped, ((PTTPlayer) get(service, "player")).getPlayState());
    }

    @Test
    public void talkFileHeaderKeepsATracksCodecInfo() {
        String path = new File(app.getCacheDir(), "codec.ptt").getPath();
        PTTContainer written = new PTTContainer();
        written.open(app, path, "rw");
        written.seekOffset(8);
        PTTContainer.PTTContainerHeader header = written.getHeader();
        header.setTrackCount(header.createTrack());
        header.setCreateTime("20261218");
        header.setLockerName("u2");
        header.setChannelName("Ch 1");
        header.getTrackInfo().get(0).setCodecInfo("config");
        written.writeHeader();
        written.close();
        PTTContainer read = new PTTContainer();
        read.open(app, path, "r");
        read.readHeader();
        assertEquals("config", read.getHeader().getTrackInfo().get(0).getCodecInfo());
        read.close();
    }

    /** Volume-up presses as the service receives them, the key window let close; the file then in the replay player. */
    String lastPTTKeyPresses(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            service.onStartCommand(new Intent("android.media.VOLUME_CHANGED_ACTION")
                    .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 2), 0, 1);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return ((PTTContainer) get(get(repository, "latestPTTPlayer"), "container")).getPath();
    }

    @Test
    public void lastPTTKeyPressedTwiceWithinTheWindowPlaysTheTalkBeforeTheLast() throws Exception {
        preferences.setExternalButtonType(PTTPreferences.ExternalButtonType.CUSTOM);
        preferences.setCustomButtonValue(KeyEvent.KEYCODE_F1);
        preferences.setLastPTTPlayButtonType(PTTPreferences.LastPTTPlayButtonType.VOLUME_UP);
        String older = talk(), newer = talk();
        assertEquals(newer, lastPTTKeyPresses(1));
        PTTPlayer player = (PTTPlayer) get(repository, "latestPTTPlayer");
        until(() -> player.getPlayState() == PTTPlayer.PTTPlayState.PTTPlayStateStarted);
        lastPTTKeyPresses(1); // the key stops what plays
        assertEquals(PTTPlayer.PTTPlayState.PTTPlayStateStopped, player.getPlayState());
        assertEquals(older, lastPTTKeyPresses(2));
    }

    @Test
    public void earphoneButtonLocks() {
        preferences.setEarphoneButtonValue(PTTPreferences.EarphoneButtonType.DEFAULT_EARPHONE_PUSH_AND_HOLD);
        new PTTBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        runStartedService();
        assertEquals(2, ch1.getNormalLockStatus());
        assertEquals(ProPTTChannel.LOCK_TYPE_EARPHONE, repository.getForegroundChannel().getLockType());
    }

}
