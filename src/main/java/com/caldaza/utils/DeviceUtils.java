/*
 * Reads device and display facts for reporting. Screen size, density and orientation come from the
 * context's resources, and model and OS come from Build. The device language is mapped onto the
 * Constants.LANG_* codes, and the advertising and tracking ids are also read here. Nearly every
 * method is a stateless lookup. The advertising id is the one exception: it is kept in a volatile
 * static after the first successful read, so later calls return at once from any thread.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

public class DeviceUtils {
    /**
     * Set only after a successful read and never cleared. It stays null after a failed read, so
     * the next call tries again. Volatile so that a value stored on a background thread is seen on
     * other threads.
     */
    private static volatile String advertisingId;

    public static int getScreenWidthInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeightInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Returns the Configuration.ORIENTATION_* value for the current configuration.
     */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * Scale factor from dp to px. For example, 2.0 on a 320 dpi screen turns GifHelper's 50 dp
     * overlay into 100 px.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getStatusBarHeightInPixels(Activity activity) {
        // Looks up the platform's own status_bar_height dimen by name. An id of 0 means no such
        // resource, and the method then returns 0 instead of throwing.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return activity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits out of screenLayout. LARGE and XLARGE count as tablet; SMALL and
        // NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDevice() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOSInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * "WIDTHxHEIGHT" in pixels.
     */
    public static String getResolution(Context context) {
        return getScreenWidthInPixels(context) + "x" + getScreenHeightInPixels(context);
    }

    /**
     * The device language as one of the Constants.LANG_* codes; English when not one of them.
     */
    public static String getLanguage() {
        // Matches only the language part of the locale, so regional variants such as zh-TW also
        // map to LANG_CN. Indonesian is checked as both "in" and "id" because Java has long
        // reported it with the legacy "in" code.
        String language = Locale.getDefault().getLanguage();
        if ("vi".equals(language)) {
            return Constants.LANG_VI;
        } else if ("th".equals(language)) {
            return Constants.LANG_TH;
        } else if ("in".equals(language) || "id".equals(language)) {
            return Constants.LANG_ID;
        } else if ("es".equals(language)) {
            return Constants.LANG_ES;
        } else if ("zh".equals(language)) {
            return Constants.LANG_CN;
        }
        return Constants.LANG_EN;
    }

    /**
     * Blocks on Google Play services the first time, so call it off the main thread; the id is
     * cached once known. Returns "" when it cannot be read.
     */
    public static String getAdvertisingID(Context context) {
        // The check is not under a lock, so two threads may both query Play services on the first
        // call; each stores what it read.
        if (advertisingId == null) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // A missing Info or id leaves the cache null, so this call returns "" and a later
                // call retries.
                if (info != null && info.getId() != null) {
                    advertisingId = info.getId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return advertisingId != null ? advertisingId : "";
    }

    public static String getAppsflyerUID(Context context) {
        // Turns a null id from FunTrackingUtil into "" so callers can add it to requests without a
        // null check.
        String uid = FunTrackingUtil.getInstance().getAppsflyerId(context);
        return uid != null ? uid : "";
    }

    /**
     * True when the device has hardware back and home keys.
     */
    public static boolean hasHardwareButtons() {
        // Both keys must be reported. A device with a hardware back key but a soft home key
        // returns false.
        return KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    }
}
