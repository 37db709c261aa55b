package com.lorletra.propttsdk.media.codec;

import static org.junit.Assert.assertEquals;

import com.lorletra.propttsdk.data.QueueElement;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** PTT audio as MediaController encodes it (capturer frames of 20 ms) and AudioPlayer decodes it. */
public class AudioCodecRoundTripTest {
    @Test
    public void opusWidebandKeepsLengthAndPitch() {
        assertSameSound(17, 16000, 16384, 440);
    }

    @Test
    public void codec2LowRateKeepsLengthAndPitch() {
        assertSameSound(20, 8000, 2048, 300);
    }

    /** One second of a sine, sent frame by frame through the encoder and decoder of that codec. */
    private static void assertSameSound(int codec, int rate, int bps, int hz) {
        CodecEncoder encoder = CodecEncoder.createEncoder(codec);
        AudioConfig ec = new AudioConfig();
        ec.setChannelCount(1);
        ec.setSampleRate(rate);
        ec.setBps(bps);
        encoder.configureAudio(ec);
        MCDecoder decoder = MCDecoder.createDecoder(codec, true);
        AudioConfig dc = new AudioConfig();
        dc.setSampleRate(rate);
        dc.setChannelCount(1);
        decoder.configureAudio(dc);

        int frame = rate / 50 * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n = 0; n < rate; n += frame / 2) {
            byte[] pcm = new byte[frame];
            for (int i = 0; i < frame / 2; i++) {
                int s = (int) (10000 * Math.sin(2 * Math.PI * hz * (n + i) / rate));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            QueueElement qe = new QueueElement(pcm, frame, 0, n, false, 0);
            QueueElement[] sent = new QueueElement[1];
            encoder.encode2(qe, new EncodeCallback() {
                @Override public void onEncoded(int c, QueueElement data) { sent[0] = data; }
            });
            decoder.decode(0, sent[0], new DecodeCallback() {
                @Override public void onFrame(int via, int c, QueueElement f) { out.write(f.buffer, 0, f.bufferLen); }
            });
        }
        byte[] b = out.toByteArray();
        assertEquals(rate * 2, b.length);
        int crossings = 0;
        for (int i = 2; i < b.length; i += 2) {
            if (((short) ((b[i] & 0xff) | b[i + 1] << 8) < 0) != ((short) ((b[i - 2] & 0xff) | b[i - 1] << 8) < 0)) crossings++;
        }
        assertEquals(2.0 * hz, crossings, 0.05 * hz);
    }
}
