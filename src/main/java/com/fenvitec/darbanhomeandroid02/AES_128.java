package com.fenvitec.darbanhomeandroid02;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode over int arrays of byte values, as CommonFunctions.Encrypt and Decrypt use it.
 * Encryption pads the text to a multiple of 16 bytes (a whole block when it is one already), each
 * padding byte holding the padding length. Decryption leaves the padding for the caller to read.
 */
public class AES_128 {
    private final byte[] iv = new byte[16];

    /** The IV's first 8 bytes are the value, little-endian; the rest stay 0. */
    public void set_IV(long value) {
        for (int i = 0; i < 8; i++) iv[i] = (byte) (value >> (8 * i));
    }

    public void do_aes_encrypt(int[] in, int length, int[] out, int[] key, int keyBits) {
        int padding = 16 - length % 16;
        byte[] plain = new byte[length + padding];
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i < length ? in[i] : padding);
        copy(run(Cipher.ENCRYPT_MODE, plain, key, keyBits), out);
    }

    public void do_aes_decrypt(int[] in, int length, int[] out, int[] key, int keyBits) {
        copy(run(Cipher.DECRYPT_MODE, toByteArray(Arrays.copyOf(in, length)), key, keyBits), out);
    }

    private byte[] run(int mode, byte[] text, int[] key, int keyBits) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(toByteArray(key), 0, keyBits / 8, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void copy(byte[] from, int[] to) {
        int[] values = toIntArray(from);
        System.arraycopy(values, 0, to, 0, Math.min(values.length, to.length));
    }

    /** Each byte as a value from 0 to 255. */
    public static int[] toIntArray(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) values[i] = bytes[i] & 0xFF;
        return values;
    }

    public static byte[] toByteArray(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }
}
