/*
 * Derives a key string by taking the SecurityManager's toString text up to its first '@', adding a
 * fixed suffix, MD5-hashing it and writing the first 8 digest bytes as hex. Returns null if MD5 is
 * unavailable.
 */
package com.syvelor.vue.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoKeys {
    public static String getDecryptionKey() {
        String decryptionKey = "";
        try {

            //1. Salted base string
            SecurityManager security = new SecurityManager();
            String devID = security.toString();
            // Object's default toString puts an identity hash after '@'; cutting there keeps the
            // base string equal across instances.
            int atIndex = devID.indexOf("@");
            devID = atIndex >= 0 ? devID.substring(0, atIndex) : devID;
            devID = devID + "SALT_PLACEHOLDER";

            //2. Hashed by MD5
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");

            //3. Derived key
            digest.update(devID.getBytes());
            byte messageDigest[] = digest.digest();
            final StringBuffer hexString = new StringBuffer();
            final int MD_HASH_TRUNCATED = 8;
            for (int i=0; i<MD_HASH_TRUNCATED; i++) {
                // Bytes below 0x10 give one digit, so 0x0A adds just "a" and the key is 8 to 16
                // characters long.
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }

            decryptionKey = hexString.toString();
            return decryptionKey;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}
