package com.lorletra.propttsdk.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode for CryptoType "A"; the IV is the first 16 bytes of the EncIV string (zero-filled
 * if shorter). Input is zero-padded to whole 16-byte blocks (growth 0..15, sent as the pad count);
 * decryption keeps the padding, which the receiver drops by that count.
 */
public class EncDec {
    public static byte[] encrypt(String ivToken, byte[] key, byte[] data, int off, int len) throws Exception {
        // Rounds len up to a multiple of 16, with zeros appended by copyOfRange. For example, len
        // 33 becomes 48 with 15 zero bytes.
        return crypt(Cipher.ENCRYPT_MODE, ivToken, key, Arrays.copyOfRange(data, off, off + (len + 15) / 16 * 16));
    }

    public static byte[] decrypt(String ivToken, byte[] key, byte[] data) throws Exception { return decrypt(ivToken, key, data, 0, data.length); }

    public static byte[] decrypt(String ivToken, byte[] key, byte[] data, int off, int len) throws Exception {
        // There is no rounding here: len must already be a multiple of 16, or NoPadding makes
        // doFinal throw.
        return crypt(Cipher.DECRYPT_MODE, ivToken, key, Arrays.copyOfRange(data, off, off + len));
    }

    private static byte[] crypt(int mode, String ivToken, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The key must be 16, 24 or 32 bytes for AES. The IV is the string's UTF-8 bytes,
        // truncated or zero-extended to 16.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(ivToken.getBytes(StandardCharsets.UTF_8), 16)));
        return cipher.doFinal(data);
    }
}
