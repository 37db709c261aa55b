package com.lorletra.propttsdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Media of an encrypted channel through PTTController's encrypt/decrypt helpers, as sent and received. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PTTControllerCryptoTest {
    /**
     * 32 bytes, a 256-bit key.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";

    @Test
    public void ariaIsRfc5794Aria256AndMediaComesBackWhole() throws Exception {
        // A null crypto type selects the ARIA-256 path.
        CorePTTChannel channel = channel(null);
        Pair<byte[], Integer> block = encrypt(channel, hex("00112233445566778899aabbccddeeff"));
        // One whole 16-byte block gives a fixed ciphertext with a pad count of 0.
        assertArrayEquals(hex("f92bd7c79fb72e2f2b8f80c1972d24fc"), block.first);
        assertEquals(0, (int) block.second);
        assertRoundTrip(channel);
    }

    @Test
    public void cryptoTypeAMediaComesBackWhole() throws Exception {
        assertRoundTrip(channel("A"));
    }

    private PTTController controller;

    /** An encrypted channel keyed as LOCK_CHANNEL_NOT keys it ("EncKey" hex, halved for CryptoType "A"). */
    private CorePTTChannel channel(String cryptoType) throws Exception {
        controller = PTTController.getInstance(RuntimeEnvironment.getApplication());
        // The crypto type is a private field read by encrypt and decrypt, so it is set by
        // reflection.
        Field type = PTTController.class.getDeclaredField("_cryptoType");
        type.setAccessible(true);
        type.set(controller, cryptoType);
        CorePTTChannel channel = new CorePTTChannel(RuntimeEnvironment.getApplication());
        channel.setEncrypted(true);
        byte[] key = hex(KEY);
        // Type A takes the first half: 32 bytes become 16.
        channel.setEncKey(0, "A".equals(cryptoType) ? Arrays.copyOf(key, key.length / 2) : key);
        channel.setEncIV(0, "Lorletra00$ProPTT2$");
        return channel;
    }

    @SuppressWarnings("unchecked")
    private Pair<byte[], Integer> encrypt(CorePTTChannel c, byte[] data) throws Exception {
        Method m = PTTController.class.getDeclaredMethod("encrypt", boolean.class, String.class, byte[].class, byte[].class, int.class, int.class);
        m.setAccessible(true);
        return (Pair<byte[], Integer>) m.invoke(controller, c.getEncrypted(), c.getEncIV(), c.getEncKey(), data, 0, data.length);
    }

    /** Three audio frames (61 bytes) out, then the receive path: decrypt, keep frame size less pad. */
    private void assertRoundTrip(CorePTTChannel c) throws Exception {
        // 61 bytes do not fill whole 16-byte blocks, so the pad count is part of the round trip.
        byte[] media = new byte[61];
        for (int i = 0; i < media.length; i++) media[i] = (byte) (i * 37 + 11);
        Pair<byte[], Integer> sent = encrypt(c, media);
        // Read as an unsigned byte.
        int pad = sent.second & 0xFF;
        // Only the first 61 bytes are compared, since the output can be longer than the input.
        assertFalse(Arrays.equals(media, Arrays.copyOf(sent.first, media.length)));
        Method m = PTTController.class.getDeclaredMethod("decrypt", boolean.class, String.class, byte[].class, byte[].class);
        m.setAccessible(true);
        byte[] dec = (byte[]) m.invoke(controller, c.getEncrypted(), c.getEncIV(), c.getEncKey(), sent.first);
        // Output length less the pad gives back the original 61 bytes.
        assertArrayEquals(media, Arrays.copyOf(dec, sent.first.length - pad));
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        // Two hex digits per byte. An odd-length string drops its last digit.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
