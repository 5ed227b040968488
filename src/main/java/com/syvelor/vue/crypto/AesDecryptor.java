/*
 * Decrypts Base64 strings whose first 16 bytes are the IV and whose remaining bytes are AES-CBC
 * ciphertext, returning UTF-8 text. setDecryptionKey must run before decrypt, because decrypt uses
 * the static key it stores. KeyStoreCipher shares keyFrom, transformation and open, so both
 * classes derive keys and choose the cipher transformation the same way.
 */
package com.syvelor.vue.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the app's own ciphertext: Base64 of a 16-byte IV followed by AES/CBC/PKCS5 data, under a
 * 128-bit key taken from the SHA-256 of the key string that VueApp hands in. KeyStoreCipher.encrypt
 * writes this form.
 */
public final class AesDecryptor {
    private static final int IV_LENGTH = 16;
    /**
     * Null until setDecryptionKey runs; it is static and unsynchronized, so it is set once before
     * any decrypting.
     */
    private static SecretKeySpec sKey;

    private AesDecryptor() {
    }

    public static void setDecryptionKey(String key) {
        sKey = keyFrom(key);
    }

    public static String decrypt(String data) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return open(sKey, data);
    }

    /** The key store names the same padding PKCS7. */
    static String transformation(Key key) {
        // For AES's 16-byte blocks the two padding names pad identically; only the provider's
        // spelling differs.
        return key instanceof SecretKeySpec ? "AES/CBC/PKCS5Padding" : "AES/CBC/PKCS7Padding";
    }

    static SecretKeySpec keyFrom(String key) {
        try {
            // A null key throws NullPointerException here. The 32-byte digest is cut to its first
            // 16 bytes, giving a 128-bit AES key.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
            return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java platforms must provide SHA-256 and UTF-8, so these checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    static String open(Key key, String data) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // NO_WRAP matches the form that KeyStoreCipher.seal writes.
        byte[] raw = Base64.decode(data, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(transformation(key));
        try {
            // IV parameter problems are rethrown as InvalidKeyException, so the declared
            // exceptions stay the same.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(raw, 0, IV_LENGTH));
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
        // Decryption starts after the IV: for a 48-byte decoded input, the 32 bytes from offset 16
        // are decrypted.
        return new String(cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH), "UTF-8");
    }
}
