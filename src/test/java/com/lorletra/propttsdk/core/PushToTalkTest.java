package com.lorletra.propttsdk.core;

import static com.lorletra.propttsdk.core.PttKit.await;
import static com.lorletra.propttsdk.core.PttKit.crossings;
import static com.lorletra.propttsdk.core.PttKit.provision;
import static com.lorletra.propttsdk.core.PttKit.recorder;
import static com.lorletra.propttsdk.core.PttKit.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.media.codec.AudioConfig;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.EncodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowAudioRecord;

import stubserver.PttServer;

/**
 * Two members on one channel: the SDK client (captures from the microphone, plays what it hears) and a
 * peer on the SDK's network layer. Floor lock seen by both, opus voice both ways, unlock, refusals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushToTalkTest {
    static final int HZ = 440;
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void floorLockVoiceBothWaysAndUnlock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        PttServer server = new PttServer(dir.getRoot()).addUser("u1", "User 1", "pass1").addUser("u2", "User 2", "pass2")
                .addChannel(1, "Ch 1", "u1", "u2").start();
        try {
            talk(app, server);
        } finally {
            server.stop();
        }
    }

    void talk(Application app, PttServer server) throws Exception {
        // The microphone: a 440 Hz tone at the capturer's 16 kHz, in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try {
                    Thread.sleep(len / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                System.arraycopy(tone(HZ, 16000, n, len / 2), 0, b, off, len);
                n += len / 2;
                return len;
            }
        });

        PTTClient client = PTTClient.getInstance(app);
        List<Object[]> ev = new CopyOnWriteArrayList<>();
        provision(PTTController.getInstance(), server.getProvisionUri(), "u1", "pass1", null, recorder(PTTClientEvent.class, ev));
        await(ev, "onChannels", e -> e[1] != null);
        client.openPTTChannel(1, recorder(PTTChannelEvent.class, ev));
        PTTChannel ch = (PTTChannel) await(ev, "onChannelOpened", e -> true)[1];
        ch.join();
        await(ev, "onJoined", e -> e.length == 4); // the member list: the channel is connected
        PttKit.Peer peer = new PttKit.Peer(app, "u2").login(server.getProvisionUri(), "pass2", 1);
        await(ev, "onJoined", e -> "u2".equals(e[2]));

        // u1 takes the floor: both see it; a second lock is refused by the server
        assertTrue(ch.lockNormalChannel() >= 0);
        await(ev, "onLocked", e -> "u1".equals(e[5]));
        assertEquals("u1", peer.reply(0x51, 0x61).getString("LockerID"));
        lock(peer, 0x61);
        Object[] refused = peer.message(0x21, 0x61);
        assertFalse((Boolean) refused[3]);
        assertEquals(423, new JSONObject(new String((byte[]) refused[4])).getInt("ResponseCode"));

        // u1's microphone reaches u2 as opus packets of three equal frames, as the receiver splits them
        MCDecoder decoder = MCDecoder.createDecoder(17, true);
        decoder.configureAudio(config(0));
        List<byte[]> heard = new ArrayList<>();
        for (int k = 0; k < 12; k++) {
            byte[] p = (byte[]) peer.message(0x72, 0)[4];
            assertEquals(17, (p[0] & 0xff) << 8 | p[1] & 0xff);
            assertEquals(1, p[7]); // channel 1
            int frame = (p.length - 16 - p[14]) / 3;
            for (int f = 0; f < 3; f++) {
                byte[] opus = Arrays.copyOfRange(p, 16 + f * frame, 16 + (f + 1) * frame);
                decoder.decode(0, new QueueElement(opus, frame, 0, 0, null, 0), new DecodeCallback() {
                    @Override
                    public void onFrame(int via, int codec, QueueElement q) {
                        heard.add(Arrays.copyOf(q.buffer, Math.max(0, q.bufferLen)));
                    }
                });
            }
        }
        assertTone(heard, 6);

        // unlock frees the floor for u2, whom u1 hears; u1 may not lock meanwhile
        ch.unlockNormalChannel();
        await(ev, "onUnLocked", e -> "u1".equals(e[3]));
        assertEquals("u1", peer.reply(0x51, 0x62).getString("LockerID"));
        lock(peer, 0x61);
        assertTrue((Boolean) peer.message(0x21, 0x61)[3]);
        await(ev, "onLocked", e -> "u2".equals(e[5]));
        assertEquals(-1, ch.lockNormalChannel());
        CodecEncoder encoder = CodecEncoder.createEncoder(17);
        encoder.configureAudio(config(8192));
        for (int k = 0; k < 25; k++) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            for (int f = 0; f < 3; f++) {
                byte[] pcm = tone(HZ, 8000, (3 * k + f) * 160, 160);
                encoder.encode2(new QueueElement(pcm, pcm.length, 0, 0, false, 0), new EncodeCallback() {
                    @Override
                    public void onEncoded(int codec, QueueElement q) {
                        packet.write(q.buffer, 0, q.bufferLen);
                    }
                });
            }
            peer.net.sendAudioPTT((short) 17, 1, 3, k * 480, (short) 0, packet.toByteArray(), packet.size(), 0);
            Thread.sleep(60);
        }
        List<byte[]> played = new ArrayList<>();
        while (played.size() < 40) {
            Object[] r = await(ev, "onTrackDataRendered", e -> true);
            played.add(Arrays.copyOf((byte[]) r[4], (int) r[5]));
        }
        assertTone(played, 6);
        lock(peer, 0x62);
        await(ev, "onUnLocked", e -> "u2".equals(e[3]));
    }

    static AudioConfig config(int bps) {
        AudioConfig c = new AudioConfig();
        c.setSampleRate(8000);
        c.setChannelCount(1);
        c.setBps(bps);
        return c;
    }

    /** Floor request (0x61) or release (0x62) of the peer on channel 1, on its audio session. */
    static void lock(PttKit.Peer peer, int command) throws Exception {
        peer.net.requestCommandByAudio((byte) command, new JSONObject().put("ChannelID", 1).put("MediaProfileID", 65553).put("LockIndex", 0));
    }

    /** Decoded 20 ms frames (past the codec's first ones) hold the 440 Hz tone, whatever their rate. */
    static void assertTone(List<byte[]> frames, int skip) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (byte[] f : frames.subList(skip, frames.size())) pcm.write(f, 0, f.length);
        double expected = 2 * HZ * 0.02 * (frames.size() - skip);
        assertEquals(expected, crossings(pcm.toByteArray(), pcm.size()), 0.1 * expected);
    }
}
