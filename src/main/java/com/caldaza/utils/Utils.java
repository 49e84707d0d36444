/*
 * Network state, app version, referrer, overlay permission and a shared loading dialog. Both
 * network helpers go through one guarded lookup of the active NetworkInfo, so any failure there
 * reads as offline. The referrer and the dashboard flag are stored in Preference. The loading
 * dialog is one static instance: showLoading builds it on the UI thread after closing any earlier
 * one, and hideLoading closes it and drops the reference.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public class Utils {
    /**
     * At most one dialog exists at a time. It holds the activity it was shown in until hideLoading
     * clears it.
     */
    private static ProgressDialog loadingDialog;

    public static boolean isOnline(Context context) {
        // Null network info means no active network and is reported as offline.
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * "wifi", "mobile", another lower-case type name, or "none" when not connected.
     */
    public static String getNetwork(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return "none";
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                // Other types use the platform's type name, lower-cased with Locale.US, so the
                // result does not depend on the device language.
                return networkInfo.getTypeName().toLowerCase(Locale.US);
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            // Any failure here is logged and returns null, which both callers treat as not
            // connected.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The server's "enable_dashboard" flag; an absent flag means disabled.
     */
    public static boolean isDashboardEnabled(Context context) {
        return Preference.getBoolean(context, Constants.SHARED_PREF_DB_ENABLED, false);
    }

    public static String getSDKVersion(Context context) {
        return Constants.SDK_VERSION;
    }

    public static String getGameVersion(Context context) {
        try {
            // Reads the host app's own package info; flags 0 asks for no extra data.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns "" when the name is missing or the lookup fails.
        return "";
    }

    public static String getGameVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is an int and is returned as its decimal string.
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getReferrer(Context context) {
        return Preference.getString(context, Constants.SHARED_PREF_REFERRER);
    }

    /**
     * A null referrer removes the stored one.
     */
    public static void setReferrer(Context context, String referrer) {
        Preference.save(context, Constants.SHARED_PREF_REFERRER, referrer);
    }

    public static boolean canDrawOverApp(Context context) {
        // Before Android 6.0 the overlay permission is granted at install time, so no runtime
        // check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    public static Context getContextThemeWrapper(Activity activity) {
        return new ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog);
    }

    /**
     * Shows one non-cancelable loading dialog over the activity until hideLoading().
     */
    public static void showLoading(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closes any dialog still open, so repeated calls never stack dialogs.
                    hideLoading();
                    loadingDialog = new ProgressDialog(activity);
                    loadingDialog.setMessage("Loading ...");
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void hideLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even if dismiss threw, so the next showLoading starts fresh.
        loadingDialog = null;
    }
}
