/*
 * Ad-side device helpers. Most of them forward to com.caldaza.utils.DeviceUtils. A resolution can
 * be saved under its own preference key and read back later, falling back to the live one.
 */
package com.caldaza.ads.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.caldaza.utils.Preference;

public class DeviceUtils {
    /**
     * Preference key that holds the saved resolution string.
     */
    private static final String PREFS_MAR_RESOLUTION = "mar_resolution";

    /**
     * Stores the resolution read now from this activity, so later reads from any context return
     * it.
     */
    public static void saveMarResolution(Activity activity) {
        Preference.save(activity, PREFS_MAR_RESOLUTION, com.caldaza.utils.DeviceUtils.getResolution(activity));
    }

    /**
     * The resolution saved by saveMarResolution, or the one of this context when none was saved.
     */
    public static String getMarResolution(Context context) {
        String resolution = Preference.getString(context, PREFS_MAR_RESOLUTION);
        return TextUtils.isEmpty(resolution) ? com.caldaza.utils.DeviceUtils.getResolution(context) : resolution;
    }

    public static int getScreenOrientation(Context context) {
        return com.caldaza.utils.DeviceUtils.getScreenOrientation(context);
    }

    public static int getScreenWidthInPixels(Context context) {
        return com.caldaza.utils.DeviceUtils.getScreenWidthInPixels(context);
    }

    /**
     * Width of the whole display, system bars included.
     */
    public static int getRealScreenWidthInPixels(Context context) {
        // getRealMetrics fills the metrics of the full display.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels;
    }
}
