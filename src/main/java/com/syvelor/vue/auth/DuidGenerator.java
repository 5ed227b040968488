/*
 * Builds hex device-identifier strings from device properties. createDuid joins the padded
 * ANDROID_ID, manufacturer and model with sixteen extra bytes, and getDUID uses it for the
 * "android" and "atv" flavors. For other flavors getDUID picks a code from string resources by
 * model and appends a length-prefixed hex dump of model and serial. getChromecastDUID hashes
 * Build.SERIAL with HMAC-SHA256 under a key from resources, and bytesToHex supplies upper-case hex
 * throughout.
 */
package com.syvelor.vue.auth;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.syvelor.vue.atv.R;
import com.syvelor.vue.core.util.BuildInfo;
import com.syvelor.vue.core.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DuidGenerator {

    private static final String TAG = "VuePrime_" + DuidGenerator.class.getSimpleName();

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static String createDuid(final Context context, boolean includeUniqueId) {

        // The 30-zero prefix followed by keeping the last 30 characters left-pads the id; for
        // example, "1f2e" becomes 26 zeros followed by "1f2e".
        String deviceId = "000000000000000000000000000000"  + Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // grab the last 30 numbers/characters
        int start = deviceId.length() - 30;
        if (start >= 0) {
            deviceId = deviceId.substring(start, start + 30);
        }

        // Each field is padded or cut to exactly 10 characters: "XYZ" becomes seven spaces and
        // "XYZ", and "ABCDEFGHIJKL" becomes "ABCDEFGHIJ". The whole string is therefore 22
        // characters.
        String modelStr = String.format(":%s:%s", String.format("%10s", Build.MANUFACTURER).substring(0,10),
                String.format("%10s", Build.MODEL).substring(0, 10));

        byte[] modelStrBytes = modelStr.getBytes();
        byte[] uniqueBytes = new byte[0x10];
        // getDUID always passes false, so the result is the same on every call for one device.
        if (includeUniqueId) {
            (new SecureRandom()).nextBytes(uniqueBytes);
        } else {
            Arrays.fill(uniqueBytes,(byte) 0 );
        }
        ByteBuffer bbuf = ByteBuffer.allocate(modelStrBytes.length + uniqueBytes.length);
        bbuf.put(modelStrBytes);
        bbuf.put(uniqueBytes);
        byte[] combinedHashBytes = bbuf.array();

        //HEADER FOLLOWED BY THE DEVICE TYPE
        //ATV FLAVOR USES 0x0050, OTHERS USE 0x0002

        return String.format("0000%s%s01a8%s%s", "0007",  BuildInfo.FLAVOR.equals("atv") ?"0050" : "0002", deviceId, bytesToHex(combinedHashBytes));
    }

    public static String getDUID(final Context context) {

        String duid = null;

        if (BuildInfo.FLAVOR.equals("android") || BuildInfo.FLAVOR.equals("atv")) {
            duid=createDuid(context, false);
        } else {

            //FIRE TV DEVICES ARE TOLD APART BY MODEL
            String companyCode=null;

            String model = Build.MODEL;
            // Models are compared case-insensitively with string resources. Any model starting
            // with "AFT" and longer than four characters that misses the first group takes the
            // second code.
            if (model.equalsIgnoreCase(context.getString(R.string.amazon_stick)) ||
                    model.equalsIgnoreCase(context.getString(R.string.amazon_stick2)) ||
                    model.equalsIgnoreCase(context.getString(R.string.amazon_dongle))) {
                companyCode = context.getString(R.string.fire_tv_stick_code);
            } else if (model.equalsIgnoreCase(context.getString(R.string.amazon_smarttv))
                    || model.equalsIgnoreCase(context.getString(R.string.amazon_smarttv4k))
                    || model.equalsIgnoreCase(context.getString(R.string.amazon_smarttv2k)) ||
                    (model.startsWith("AFT") &&
                            model.length() > 4)) {
                companyCode = context.getString(R.string.fire_tv_smarttv_code);
            } else {
                companyCode = context.getString(R.string.fire_tv_box_code);
            }

            duid = "0000" + context.getString(R.string.company_code) +
                    companyCode;

                try {
                    String deviceHardwareInfo = Build.MODEL.toUpperCase() + Build.SERIAL;
                    //LENGTH OF deviceHardwareInfo IN BITS
                    int preLen = deviceHardwareInfo.length() *8 & 0xffff;


                    duid += (String.format("%04X", preLen) +
                            bytesToHex(deviceHardwareInfo.getBytes("US-ASCII")));
                } catch (UnsupportedEncodingException e) {
                    Logger2.e(TAG, "UnsupportedEncodingException:" + e.getMessage());

                }
        }
         // Non-null on both branches, although an encoding failure leaves out the hardware part.
         return duid;

    }

    public static String getChromecastDUID(final Context context) {

        PreferenceManager.getDefaultSharedPreferences(context);

        try {

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            String hashkey = context.getString(R.string.cast_serial_hash_key);
            SecretKeySpec secret_key = new SecretKeySpec(hashkey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            byte[] hashed_serial_bytes = sha256_HMAC.doFinal(Build.SERIAL.getBytes(StandardCharsets.UTF_8));

            // Same conversion as bytesToHex, giving 64 hex characters for the 32-byte HMAC.
            char[] hexChars = new char[hashed_serial_bytes.length * 2];
            for ( int j = 0; j < hashed_serial_bytes.length; j++ ) {
                int v = hashed_serial_bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            String hashed_serial = new String(hexChars);

            int tag = 0x7;
            // 0x20 is 32, the byte length of the HMAC. The result is 16 fixed characters plus 64
            // hex characters, all lower case.
            int len = 0x20;
            int tag_cast_duid = 0x0100;

            String type_tlv = String.format("0000%s%s%s%s",
                    String.format("%04x", tag),
                    String.format("%04x", len),
                    String.format("%04x", tag_cast_duid),
                    hashed_serial);

            type_tlv = type_tlv.toLowerCase();

            return type_tlv;

        } catch (NoSuchAlgorithmException e) {
            Logger2.e(TAG, "Failed creating hash of serial");
        } catch (Throwable throwable ) {
            Logger2.e(TAG, throwable.getMessage());
        }
        // Reached only after an exception, so callers must handle null.
        return null;
    }

    /**
     * Upper-case, two characters per byte: {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
