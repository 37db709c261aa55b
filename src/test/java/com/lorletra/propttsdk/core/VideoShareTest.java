package com.lorletra.propttsdk.core;

import static com.lorletra.propttsdk.core.PttKit.await;
import static com.lorletra.propttsdk.core.PttKit.provision;
import static com.lorletra.propttsdk.core.PttKit.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceView;

import app.audio.VideoCapturer;

import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.MediaController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import stubserver.PttServer;

/**
 * Live video share: the SDK client creates a video channel, shares it on a PTT channel and streams;
 * the other member views it. Robolectric's MediaCodec has no H.264 encoder (ShadowMediaCodec copies input
 * to output unless a test supplies a codec), so the frames enter where the encoder's output does:
 * MediaController's encoded-video callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoShareTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void sharedStreamReachesAViewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        PttServer server = new PttServer(dir.getRoot()).addUser("u1", "User 1", "pass1").addUser("u2", "User 2", "pass2")
                .addChannel(1, "Ch 1", "u1", "u2").start();
        try {
            PTTClient client = PTTClient.getInstance(app);
            List<Object[]> ev = new CopyOnWriteArrayList<>();
            provision(PTTController.getInstance(), server.getProvisionUri(), "u1", "pass1", null, recorder(PTTClientEvent.class, ev));
            await(ev, "onChannels", e -> e[1] != null);
            client.openPTTChannel(1, recorder(PTTChannelEvent.class, ev));
            ((PTTChannel) await(ev, "onChannelOpened", e -> true)[1]).join();
            PttKit.Peer viewer = new PttKit.Peer(app, "u2").login(server.getProvisionUri(), "pass2", 1);

            VideoChannel share = client.openVideoAnnouncerChannel(recorder(VideoChannelEvent.class, ev));
            share.createChannel(new JSONObject().put("ChannelName", "Live").put("ChannelDescription", "desc").toString());
            int videoID = (int) await(ev, "onVideoChannelCreated", e -> true)[2];
            PTTController.getInstance().shareVideo(1, videoID);

            // the viewer learns of the share on the channel and joins the video channel
            assertEquals(videoID, viewer.watch().getInt("VideoChannelID"));
            await(ev, "onVideoChannelJoined", e -> true);

            assertEquals(0, share.startPreview());
            assertEquals(0, share.startStream());
            await(ev, "onVideoChannelStreamStarted", e -> true);
            byte[][] frames = {nal(0x67, 12), nal(0x65, 3000), nal(0x41, 800)}; // SPS, IDR, P (Annex B)
            for (int i = 0; i < frames.length; i++) {
                MediaController.getInstance().onVideoEncodedData(8224, new QueueElement(frames[i].clone(), frames[i].length, 1, 3000L * i, (byte) i, 0));
            }
            for (byte[] f : frames) {
                byte[] p = (byte[]) viewer.message(0x92, 0)[4];
                assertEquals(8224, (p[0] & 0xff) << 8 | p[1] & 0xff);
                assertEquals(videoID, p[7]);
                assertEquals(f[4] == 0x65 ? 1 : 0, p[15]); // I-frame flag
                assertArrayEquals(f, Arrays.copyOfRange(p, 16, p.length));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void sharePreviewTakesAPortraitSizeThatTheCameraListsLandscape() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // a back camera
        Camera back = Camera.open(0);
        shadowOf(back.getParameters()).addSupportedPreviewSize(1280, 720);
        back.release();
        VideoCapturer capturer = VideoCapturer.getInstance(app);
        capturer.setPreviewMode(0); // as MediaController sets it for the share preview
        assertTrue(capturer.startCaptureWithSize(0, new SurfaceView(app), 720, 1280, 90, 30));
        capturer.stopCapture(false);
    }

    /** A NAL unit with a start code, of the given header byte, filled with a pattern. */
    static byte[] nal(int header, int size) {
        byte[] b = new byte[size];
        for (int i = 5; i < size; i++) b[i] = (byte) (i * 7 + header);
        b[3] = 1;
        b[4] = (byte) header;
        return b;
    }
}
