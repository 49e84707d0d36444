/*
 * Thin boolean read and write over the shared Preference store, keyed by the caller's string.
 */
package com.caldaza.ads.utils;

import android.content.Context;

import com.caldaza.utils.Preference;

public class SharedPreferenceUtils {

    public static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
        return Preference.getBoolean(context, key, defaultValue);
    }

    public static void saveBooleanValue(Context context, String key, boolean value) {
        Preference.save(context, key, value);
    }
}
