/*
 * Holds the request signing and response decoding used by the network layer. getSignString hashes
 * a concatenation of device and SDK values with SHA-256 into lowercase hex. decrytionDataBlowfish
 * turns ciphertext bytes back into UTF-8 text using KEY. hexToASCII turns pairs of hex digits into
 * characters. Each method catches its own exceptions and returns a fallback instead of throwing.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.util.Log;

import com.caldaza.ads.AdsManager;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {
    private static final String TAG = "EncryptionUtils";
    private static final String KEY = "YOUR_SECRET_KEY";

    public static String getSignString(Context context) {
        StringBuffer hexStringBuffer;
        String hashString = null;
        String resolution = DeviceUtils.getMarResolution(context);
        android.util.Log.d(TAG, "resolution sign: " + resolution);
        try {
            // The order of the parts matters, since the same values in another order give a
            // different digest; a null part is appended as the text null.
            String signString = Utils.getAdvertisingID(context) + resolution +
                    AdsManager.getApiKey() + Utils.getVersionOS(context) + Utils.getNetworkType(context) + Utils.getLanguage(context) + KEY;
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(signString.getBytes("UTF-8"));
            hexStringBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xff makes the byte unsigned, and a single-digit result gets a
                // leading zero. Each byte therefore becomes two characters: -1 gives ff and 10
                // gives 0a, so the 32-byte digest yields 64 characters.
                String hex = Integer.toHexString(0xff & digest[i]);
                if (hex.length() == 1) hexStringBuffer.append('0');
                hexStringBuffer.append(hex);
            }
            hashString = hexStringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns an empty string rather than null when hashing failed.
        return hashString != null ? hashString : "";
    }

    public static String decrytionDataBlowfish(byte[] encodedData) {
        try {
            byte[] keyBytes = KEY.getBytes();
            SecretKeySpec key = new SecretKeySpec(keyBytes, "Blowfish");
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // With NoPadding the input length must be a multiple of Blowfish's 8-byte block,
            // otherwise doFinal throws and the method returns null.
            byte[] decrypted = cipher.doFinal(encodedData);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static String hexToASCII(String hexValue) throws NumberFormatException {
        try {
            StringBuilder output = new StringBuilder("");
            // Reads two characters per step, so "4142" gives "AB". With an odd length the last
            // substring overruns and throws; that is caught, and the whole result becomes an empty
            // string.
            for (int i = 0; i < hexValue.length(); i += 2) {
                String str = hexValue.substring(i, i + 2);
                output.append((char) Integer.parseInt(str, 16));
            }
            return output.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
