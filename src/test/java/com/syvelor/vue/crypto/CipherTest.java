/*
 * Checks the app's string ciphers: KeyStoreCipher.encrypt must produce text that differs from its
 * input and decrypts back through AesDecryptor. The aks pair must round-trip once genKeys has run
 * for the application context, and null in gives null out.
 */
package com.syvelor.vue.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {

    @Test
    public void whatTheSwitcherEncryptsTheAppDecrypts() throws Exception {
        String url = "https://app.vue.example/?pr=12";
        String stored = KeyStoreCipher.encrypt(url);
        assertNotEquals(url, stored);
        assertEquals(url, AesDecryptor.decrypt(stored));
    }

    @Test
    public void storedTokensRoundTripAndNullPassesThrough() {
        // genKeys runs before the aks calls so they have keys to use.
        KeyStoreCipher.genKeys(RuntimeEnvironment.getApplication());
        assertEquals("refresh-token", KeyStoreCipher.aksDecrypt(KeyStoreCipher.aksEncrypt("refresh-token")));
        assertNull(KeyStoreCipher.aksEncrypt(null));
        assertNull(KeyStoreCipher.aksDecrypt(null));
    }
}
