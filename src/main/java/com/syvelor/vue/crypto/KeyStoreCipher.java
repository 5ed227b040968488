/*
 * Encrypts strings with AES-CBC into Base64 of the IV followed by the ciphertext, the layout
 * AesDecryptor.open reads, under one of two static keys. sAppKey comes from setDecryptionKey.
 * sStoreKey comes from genKeys, which loads or creates an AES key under the alias VueTokens in the
 * Android key store and, if any step there fails, copies whatever sAppKey holds at that moment, so
 * setDecryptionKey is to run first. aksEncrypt and aksDecrypt log failures and return null, while
 * encrypt throws.
 */
package com.syvelor.vue.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.syvelor.vue.core.util.Logger2;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * encrypt writes what AesDecryptor.decrypt reads, under the key VueApp hands in. aksEncrypt and
 * aksDecrypt keep stored tokens under a key of the Android key store; where there is no key store
 * they use the app key.
 */
public final class KeyStoreCipher {
    private static final String TAG = "VuePrime_KeyStoreCipher";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String ALIAS = "VueTokens";
    private static Key sAppKey;
    private static Key sStoreKey;

    private KeyStoreCipher() {
    }

    public static void setDecryptionKey(String key) {
        sAppKey = AesDecryptor.keyFrom(key);
    }

    /** Loads the key-store key, creating it on first use. */
    public static synchronized void genKeys(Context context) {
        // Once set, even to the fallback, the key stays for the life of the process; synchronized
        // keeps two first calls from both running the setup.
        if (sStoreKey != null) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            // The Android key store takes no load parameters, so null simply opens it.
            keyStore.load(null);
            // An existing key under the alias is reused, so tokens sealed in earlier runs can
            // still be opened.
            if (!keyStore.containsAlias(ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                // The key allows only CBC with PKCS7 padding, matching what
                // AesDecryptor.transformation returns for keys that are not a SecretKeySpec.
                generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                generator.generateKey();
            }
            sStoreKey = keyStore.getKey(ALIAS, null);
        } catch (Exception e) {
            Logger2.w(TAG, "No Android key store, tokens are kept under the app key: " + e);
            sStoreKey = sAppKey;
        }
    }

    public static String encrypt(String text) throws Exception {
        return seal(sAppKey, text);
    }

    public static String aksEncrypt(String text) {
        // Null passes through as null, so an absent token stays absent.
        if (text == null) {
            return null;
        }
        try {
            return seal(sStoreKey, text);
        } catch (Exception e) {
            Logger2.e(TAG, "aksEncrypt failed: " + e);
            return null;
        }
    }

    public static String aksDecrypt(String data) {
        if (data == null) {
            return null;
        }
        try {
            return AesDecryptor.open(sStoreKey, data);
        } catch (Exception e) {
            Logger2.e(TAG, "aksDecrypt failed: " + e);
            return null;
        }
    }

    private static String seal(Key key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(AesDecryptor.transformation(key));
        // No IV is supplied, so the cipher generates a fresh random one on each call, and getIV
        // returns it.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
        // The layout is IV then ciphertext: a 5-byte text pads to one 16-byte block, so with its
        // 16-byte IV it makes 32 bytes before Base64.
        byte[] raw = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, raw, 0, iv.length);
        System.arraycopy(body, 0, raw, iv.length, body.length);
        return Base64.encodeToString(raw, Base64.NO_WRAP);
    }
}
