package com.caldaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldaza.CaldaZaSDK;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's one SharedPreferences file. Writes use apply(), since some callers run on OkHttp
 * threads. A null context (e.g. no current activity) falls back to the SDK's application context.
 */
public class Preference {
    private static final String PREF_NAME = "caldaza_sdk_pref";

    private static SharedPreferences getPrefs(Context context) {
        if (context == null) {
            context = CaldaZaSDK.getApplicationContext();
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static void save(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static void save(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, Set<String> value) {
        getPrefs(context).edit().putStringSet(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    /**
     * Returns "" for a missing key, never null.
     */
    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    /**
     * Returns a HashSet copy; the stored set must not be modified in place.
     */
    public static Set<String> getStringSet(Context context, String key, Set<String> defValue) {
        Set<String> value = getPrefs(context).getStringSet(key, null);
        return value != null ? new HashSet<>(value) : defValue;
    }

    public static void remove(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }
}
