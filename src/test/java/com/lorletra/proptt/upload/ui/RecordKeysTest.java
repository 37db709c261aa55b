package com.lorletra.proptt.upload.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.lorletra.proptt.upload.LoginKit;
import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.data.INIRepository;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.db.RecordDB;
import com.lorletra.proptt.upload.db.UploadDBHelper;
import com.lorletra.proptt.upload.db.UserDB;
import com.lorletra.proptt.upload.media.UVCCapturer;
import com.lorletra.proptt.upload.media.VideoCapturer;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.propttsdk.core.PttKit;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;

import stubserver.PttServer;

/**
 * The video, audio and picture keys of RootActivity.onKeyUp (key codes set as setIni sets them from
 * the INI file) on the main screen, under Robolectric's camera, microphone and codecs: each ends in
 * a file in the app folder and its RecordDB row. The video share key shares the same camera live.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordKeysTest {
    /**
     * VIDEO, AUDIO and PICTURE are written into the INI settings in setUp; SHARE is only saved in
     * loginForVideoShare.
     */
    private static final int VIDEO = KeyEvent.KEYCODE_F1, AUDIO = KeyEvent.KEYCODE_F2, PICTURE = KeyEvent.KEYCODE_F3, SHARE = KeyEvent.KEYCODE_F4;
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private Application app;
    private MainActivity main;
    private PttServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Allows the app to draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        INIRepository ini = INIRepository.getInstance(app);
        ini.setVideo1Keycode(VIDEO);
        ini.setAudioKeycode(AUDIO);
        ini.setPictureKeycode(PICTURE);
        // The microphone: 20 ms of 48 kHz mono in real time. The codecs, as a device's hardware gives them.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // At 96 bytes per millisecond (48 kHz mono, two bytes a sample), a 1920-byte read is
            // 20 ms of audio and sleeps 20 ms.
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try {
                    Thread.sleep(len / 96);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread reading the microphone still sees
                    // the interrupt.
                    Thread.currentThread().interrupt();
                }
                return len;
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                codec(new byte[]{0x11, (byte) 0x88}, new byte[]{0x21, 0x10, 0x05, 0x00, (byte) 0xa0, 0x1c})));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 4096,
                codec(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0x00, 0x28, (byte) 0xe9, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2},
                        new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x0a}, new byte[]{0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x43})));
        // The front camera (the default setting) offers the 1920x1080 preview the recording asks for.
        Camera front = Camera.open(1);
        // These are the parameters of the front camera the recording will open.
        shadowOf(front.getParameters()).addSupportedPreviewSize(1920, 1080);
        // The camera is released so the capturer can open it again.
        front.release();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** An encoder that answers its first inputs with the given outputs, and every later one with the last. */
    private static ShadowMediaCodec.CodecConfig.Codec codec(byte[]... outputs) {
        return new ShadowMediaCodec.CodecConfig.Codec() {
            int n;

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Each configure starts again from the first output, so a new recording gets the
                // leading outputs again.
                n = 0;
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // The whole input is marked as consumed.
                in.position(in.limit());
                // Math.min repeats the last output once the list runs out, e.g. the third and
                // every later input of a three-output codec.
                out.put(outputs[Math.min(n++, outputs.length - 1)]);
            }
        };
    }

    /** A key release, more than the 600 ms after the last one that RootActivity.isClickable asks for. */
    private void press(int keyCode) {
        // Advancing the main looper by 1 s clears RootActivity's 600 ms gap and also runs the
        // tasks left by the previous press.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The newest row of the type: its file (checked to be in the app folder and as large as the row says). */
    private File lastRecord(int type) {
        // Sorting by _id, newest first, puts the latest row of this type first.
        try (Cursor c = RecordDB.getInstance(app).rawQuery("SELECT FILE_PATH, FILE_SIZE, STATUS FROM record WHERE TYPE = " + type + " ORDER BY _id DESC")) {
            assertTrue(c.moveToFirst());
            File file = new File(c.getString(0));
            assertEquals(app.getExternalFilesDir(null), file.getParentFile());
            assertTrue(file.exists());
            assertEquals(file.length(), c.getLong(1));
            // The row is left READY after recording.
            assertEquals(RecordDB.READY, c.getInt(2));
            return file;
        }
    }

    /** An MP4 with its index, an AAC track and an H.264 track or none. */
    private static void assertMp4(File file, boolean video) throws Exception {
        // ISO-8859-1 maps each byte to one character, so string offsets equal byte offsets.
        String box = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // Bytes 4 to 8 hold the type of the first box, after its 4-byte size.
        assertEquals("ftyp", box.substring(4, 8));
        assertTrue(box.contains("mdat") && box.contains("moov") && box.contains("mp4a"));
        assertEquals(video, box.contains("avc1"));
    }

    @Test
    public void videoKeyRecordsCameraAndMicrophoneIntoAnMp4Row() throws Exception {
        press(VIDEO);
        assertTrue(PTTRepository.getInstance(app).isVideoRecording());
        Camera camera = (Camera) LoginKit.get(VideoCapturer.getInstance(app), "camera");
        // 1080 is the height of the preview size added in setUp.
        assertEquals(1080, VideoCapturer.getInstance(app).getCurrentHeight());
        for (int i = 0; i < 8; i++) {
            // Each frame is 1920 * 1080 * 3 / 2 = 3110400 bytes, which matches the encoder's input
            // size set in setUp.
            shadowOf(camera).invokePreviewCallback(new byte[1920 * 1080 * 3 / 2]);
            Thread.sleep(40);
        }
        press(VIDEO);
        assertFalse(PTTRepository.getInstance(app).isVideoRecording());
        File file = lastRecord(RecordDB.VIDEO);
        assertTrue(file.getName().endsWith(".mp4"));
        assertMp4(file, true);
        // Stopping the recording must release the camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void audioKeyRecordsTheMicrophoneIntoAnM4aRow() throws Exception {
        press(AUDIO);
        assertTrue(PTTRepository.getInstance(app).isAudioRecording());
        // 400 ms of audio is about twenty 20-ms reads.
        Thread.sleep(400);
        press(AUDIO);
        assertFalse(PTTRepository.getInstance(app).isAudioRecording());
        File file = lastRecord(RecordDB.AUDIO);
        assertTrue(file.getName().endsWith(".m4a"));
        assertMp4(file, false);
    }

    @Test
    public void pictureKeyTakesAJpegThatPTTServiceFilesAsARow() throws Exception {
        press(PICTURE);
        Camera camera = (Camera) LoginKit.get(VideoCapturer.getInstance(app), "camera");
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the picture is taken 500 ms after the first frame
        Intent done;
        do {
            // Skips other queued service starts until the picture's done intent.
            done = shadowOf(app).getNextStartedService();
        } while (!"action.record.picture.done".equals(done.getAction()));
        // The row is written only when PTTService handles this intent, which is run here by hand.
        Robolectric.buildService(PTTService.class, done).create().startCommand(0, 1);
        File file = lastRecord(RecordDB.PICTURE);
        assertEquals(done.getStringExtra("file"), file.getPath());
        assertTrue(file.getName().endsWith(".jpg"));
        assertFalse(PTTRepository.getInstance(app).isTakePicturing());
    }

    @After
    public void stopServer() {
        // The server is null in tests that never logged in.
        if (server != null) server.stop();
    }

    /**
     * Behind the licence check, on a stand-in server: PTTService logged in as u1 and joined channel
     * 1, u2 logged in to it, and the PTT button settings' video share key set. u2, who views the share.
     */
    private PttKit.Peer loginForVideoShare() throws Exception {
        server = new PttServer(dir.getRoot()).addUser("u1", "User 1", "pass1").addUser("u2", "User 2", "pass2").addChannel(1, "Ch 1", "u1", "u2").start();
        PTTRepository repository = PTTRepository.getInstance(app);
        ProPTTChannel earlier = repository.getForegroundChannel(); // an earlier test's login, on its server
        LoginKit.provision(server.getProvisionUri(), "u1", "pass1", null, Robolectric.buildService(PTTService.class).create().get());
        // An earlier test's channel may still be connected, so the wait also requires a new
        // channel object.
        LoginKit.until(() -> repository.getForegroundChannel() != earlier && repository.getForegroundChannel().isConnected());
        PTTPreferences.getInstance(app).setVideoShareButtonValue(SHARE);
        // u2 is also a member of channel 1, so it hears of the share.
        return new PttKit.Peer(app, "u2").login(server.getProvisionUri(), "pass2", 1);
    }

    /**
     * The video share key shares the camera on the foreground channel, with the last video
     * description: the other member hears of the share, joins it and gets the frames the encoder
     * made of the camera's; the next press ends the share and releases the camera.
     */
    @Test
    public void videoShareKeySharesTheCameraWithAnotherMember() throws Exception {
        PttKit.Peer viewer = loginForVideoShare();
        PTTRepository repository = PTTRepository.getInstance(app);
        repository.setLastVideoDescription("Gate 3");

        press(SHARE);
        JSONObject share = viewer.watch();
        int videoID = share.getInt("VideoChannelID");
        assertEquals(videoID, repository.getAnnounceVideoChannel().getChannelID());
        // The description arrives form-encoded, so the space becomes "+".
        assertEquals("Gate+3", share.getString("VideoChannelDescription"));
        Camera camera = (Camera) LoginKit.get(VideoCapturer.getInstance(app), "camera");
        // Six frames, 60 ms apart.
        for (int i = 0; i < 6; i++, Thread.sleep(60)) shadowOf(camera).invokePreviewCallback(new byte[1920 * 1080 * 3 / 2]);
        for (int nal : new int[]{0x67, 0x65, 0x41}) { // the encoder's SPS, IDR and P frame, in the video share packet
            byte[] p = (byte[]) viewer.message(0x92, 0)[4];
            assertEquals(8224, (p[0] & 0xff) << 8 | p[1] & 0xff);
            assertEquals(videoID, p[7]);
            assertEquals(nal, p[20]);
        }

        press(SHARE);
        // After the second press, the viewer gets the end of the share for the same video channel.
        assertEquals(videoID, viewer.reply(0x51, 0x82).getInt("VideoChannelID"));
        assertNull(repository.getAnnounceVideoChannel());
        assertTrue(shadowOf(camera).isReleased());
    }

    /** With EnforcedPreset in the provisioning answer, the key opens the description preset dialog, and its save starts the share with that description. */
    @Test
    public void videoShareKeyAsksForTheDescriptionWhenAPresetIsEnforced() throws Exception {
        PttKit.Peer viewer = loginForVideoShare();
        // The provisioning answer is replaced by one holding only EnforcedPreset, set as a string.
        PTTRepository.getInstance(app).setProvisionResult(new JSONObject().put("EnforcedPreset", "true"));
        press(SHARE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.storage_capacity_input)).setText("Fire: hall 2");
        dialog.findViewById(R.id.storage_capacity_save).performClick();
        // The colon is sent encoded as %3A and the spaces as "+".
        assertEquals("Fire%3A+hall+2", viewer.watch().getString("VideoChannelDescription"));
        press(SHARE);
        // The share is ended, and the viewer's end message consumed, before the test finishes.
        viewer.reply(0x51, 0x82);
    }

    /** The USB camera: with its setting on, the video key records an attached UVC camera, and the built-in one stays closed. */
    @Test
    public void videoKeyRecordsTheUsbCameraWhenItIsOn() throws Exception {
        UsbDevice webcam = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x046d, 0x0825, 239, 2, 1, "Logitech", "Webcam C270", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The camera offers two sizes, 640x480 and 1920x1080.
        USBMonitor.attach(webcam, new Size(0, 0, 0, 640, 480), new Size(0, 0, 0, 1920, 1080));
        PTTPreferences.getInstance(app).setUseUSBCamera(true);
        try {
            press(VIDEO);
            SurfaceView overlay = null;
            for (int i = 0; i < 12; i++, Thread.sleep(40)) { // as the platform does, the capturer's overlay gets its surface once shown
                ShadowLooper.idleMainLooper();
                SurfaceView shown = (SurfaceView) LoginKit.get(UVCCapturer.getInstance(app), "surfaceViewAlone");
                // Each new overlay gets surfaceCreated exactly once, from the holder of that
                // overlay.
                if (shown != overlay) for (SurfaceHolder.Callback c : shadowOf(overlay = shown).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(shown.getHolder());
            }
            // Once the USB camera is used, the built-in camera is never opened.
            assertNull(LoginKit.get(VideoCapturer.getInstance(app), "camera"));
            press(VIDEO);
        } finally {
            // The preference singleton outlives this test, so the setting is switched back.
            PTTPreferences.getInstance(app).setUseUSBCamera(false);
            USBMonitor.detach(webcam);
        }
        // The file is only complete after the second press, which is why it is checked after the
        // finally block.
        assertMp4(lastRecord(RecordDB.VIDEO), true); // its header is written once a video frame is there
    }

    /** A row stays in the database file when the app restarts (the process, and with it every DB singleton, is new). */
    @Test
    public void recordRowReadsBackAfterRestart() throws Exception {
        restart(); // the earlier tests' singletons hold their own app's database
        RecordDB before = RecordDB.getInstance(app);
        ContentValues values = new ContentValues();
        values.put(RecordDB.TYPE, RecordDB.AUDIO);
        values.put(RecordDB.STATUS, RecordDB.READY);
        // Only the columns read back below are set.
        values.put(RecordDB.FILE_PATH, new File(app.getExternalFilesDir(null), "kept.m4a").getPath());
        long id = before.insert(values);
        restart();
        RecordDB after = RecordDB.getInstance(app);
        // A new instance proves the value was read from the database file and not from memory.
        assertNotSame(before, after);
        String path = values.getAsString(RecordDB.FILE_PATH);
        assertEquals(id, after.getID(path));
        assertEquals(RecordDB.AUDIO, after.getType(path));
    }

    private static void restart() throws Exception {
        for (Class<?> helper : new Class<?>[]{RecordDB.class, UserDB.class, UploadDBHelper.class}) {
            // Each of these classes must keep a static field named "instance"; otherwise
            // getDeclaredField throws.
            Field instance = helper.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null field makes the next getInstance open the database again.
            instance.set(null, null);
        }
    }
}
