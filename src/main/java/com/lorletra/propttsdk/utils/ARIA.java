package com.lorletra.propttsdk.utils;

import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

/**
 * ARIA block cipher (RFC 5794) in ECB mode with a key of keySizeBits. Input is zero-padded to whole
 * 16-byte blocks, so the output grows by 0..15 bytes (sent as the pad count); decryption keeps the
 * padding, which the receiver drops by that count.
 */
public class ARIA {
    private final int keyBytes;

    public ARIA(int keySizeBits) throws Exception {
        // The key length is in bytes, so 128, 192 or 256 bits give 16, 24 or 32.
        keyBytes = keySizeBits / 8;
    }

    public byte[] encypt(byte[] key, byte[] data, int off, int len) throws Exception { return crypt(true, key, data, off, len); }

    public byte[] decrypt(byte[] key, byte[] data) throws Exception { return crypt(false, key, data, 0, data.length); }

    public byte[] decrypt(byte[] key, byte[] data, int off, int len) throws Exception { return crypt(false, key, data, off, len); }

    private byte[] crypt(boolean encrypt, byte[] key, byte[] data, int off, int len) {
        ARIAEngine engine = new ARIAEngine();
        // Arrays.copyOf truncates a longer key and zero-extends a shorter one to keyBytes.
        engine.init(encrypt, new KeyParameter(Arrays.copyOf(key, keyBytes)));
        // Rounds len up to a multiple of 16, and copyOfRange zero-fills past the array end. For
        // example, len 20 gives 32 bytes and len 0 gives an empty result.
        byte[] out = Arrays.copyOfRange(data, off, off + (len + 15) / 16 * 16);
        // Each block is processed in place in the copy, so data is left untouched.
        for (int i = 0; i < out.length; i += 16) engine.processBlock(out, i, out, i);
        return out;
    }
}
