package com.caldaza.utils;

import android.content.Context;

/**
 * The platform uses the same key, cipher and sign as the ads module.
 */
public class EncryptionUtils {

    public static String getSignedString(Context context) {
        return com.caldaza.ads.utils.EncryptionUtils.getSignString(context);
    }

    /**
     * Blowfish/ECB/NoPadding; returns the UTF-8 text, or null on error.
     */
    public static String decryptionDataBlowfish(byte[] encodedData) {
        return com.caldaza.ads.utils.EncryptionUtils.decrytionDataBlowfish(encodedData);
    }
}
