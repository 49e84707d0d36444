/*
 * Ad-side helpers. Device and network queries are forwarded to com.caldaza.utils. The rest does
 * header text cleaning, bitmap decoding and sizing, dp conversion, app launching and title
 * splitting.
 */
package com.caldaza.ads.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.caldaza.utils.DeviceUtils;

import java.text.Normalizer;

public class Utils {
    private static final int MAX_PHONE_TITLE_LINE = 20;

    public static boolean isNetworkAvailable(Context context) {
        return com.caldaza.utils.Utils.isOnline(context);
    }

    public static String getNetworkType(Context context) {
        return com.caldaza.utils.Utils.getNetwork(context);
    }

    public static String getVersionOS(Context context) {
        return DeviceUtils.getOSInfo();
    }

    public static String getLanguage(Context context) {
        return DeviceUtils.getLanguage();
    }

    public static String getAdvertisingID(Context context) {
        return DeviceUtils.getAdvertisingID(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Makes a value legal for an HTTP header: accents are stripped, other non-ASCII and control
     * characters dropped, and null becomes "".
     */
    public static String stringNormalize(String value) {
        if (value == null) {
            return "";
        }
        // NFD splits an accented letter into its base and a combining mark, and the mark falls
        // outside 0x20 to 0x7E and is dropped. "é" becomes "e", while tabs and newlines are
        // removed.
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E]", "");
    }

    public static Bitmap getBitmapfromBytes(byte[] bytes) {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Returns {width, height} of the bitmap scaled to fit 90% of the screen width and 80% of its
     * height, keeping its aspect ratio.
     */
    public static float[] getProperSizeForIntertitialImage(Context context, Bitmap bitmap) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller ratio wins, so both limits hold. On a 1080x1920 screen a 600x400 bitmap gets
        // min(972/600, 1536/400) = 1.62, giving {972, 648}.
        float scale = Math.min(metrics.widthPixels * 0.9f / bitmap.getWidth(), metrics.heightPixels * 0.8f / bitmap.getHeight());
        // Each side is at least 1 px.
        return new float[]{Math.max(1, bitmap.getWidth() * scale), Math.max(1, bitmap.getHeight() * scale)};
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded, for example 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * DeviceUtils.getDensity(context));
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Throws when the package is not installed; any exception counts as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the installed app, otherwise views openUrl (store page or click-tracking link).
     */
    public static void launchApplication(Context context, String packageName, String openUrl) {
        Intent intent = null;
        if (isPackageInstalled(context, packageName)) {
            // May be null for an app with no launcher entry; the URL is used then.
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
        }
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Breaks a long title into two lines at the space nearest its middle.
     */
    public static String splitString(String title) {
        // Titles of 20 characters or fewer, and null, come back unchanged.
        if (title == null || title.length() <= MAX_PHONE_TITLE_LINE) {
            return title;
        }
        int middle = title.length() / 2;
        int before = title.lastIndexOf(' ', middle);
        int after = title.indexOf(' ', middle);
        // lastIndexOf includes the middle index itself, and a tie goes to the earlier space.
        // "Super Fun Puzzle Game Deluxe" (28 characters) has middle 14, spaces at 9 and 16,
        // distances 5 and 2, so the split is at 16, giving "Super Fun Puzzle" and "Game Deluxe".
        int split = before < 0 ? after : (after < 0 || middle - before <= after - middle ? before : after);
        // No space at all leaves the title on one line.
        if (split < 0) {
            return title;
        }
        // The space at the split is replaced by the newline.
        return title.substring(0, split) + "\n" + title.substring(split + 1);
    }
}
