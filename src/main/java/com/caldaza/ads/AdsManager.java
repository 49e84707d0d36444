/*
 * Keeps a process-wide API key and user id in static fields, and sends a single tracking post on
 * first launch, remembered in shared preferences.
 */
package com.caldaza.ads;

import android.content.Context;

import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.SharedPreferenceUtils;

public class AdsManager {
    private static String apiKey;
    private static String userId;
    private static final String PREFS_FIRST_LAUNCH = "first_launch";

    public static void setApiKey(String apiKey) {
        AdsManager.apiKey = apiKey;
    }

    public static String getApiKey() {
        return apiKey;
    }

    public static void setUserId(String userId) {
        AdsManager.userId = userId;
    }

    public static String getUserId() {
        return userId;
    }

    public static void startTracking(Context context) {
        try {
            // A missing preference counts as first launch. If posting throws, the flag stays
            // unset, so a later call tries again.
            if (SharedPreferenceUtils.getBooleanValue(context, PREFS_FIRST_LAUNCH, true)) {
                // The base URL comes from the "caldaza.server" system property, or the built-in
                // host.
                NetUtils.postAsyc(context, System.getProperty("caldaza.server", "http://tracking.example") + "/api/mnzx0jfo8c/ts1_locjwl40", false);
                SharedPreferenceUtils.saveBooleanValue(context, PREFS_FIRST_LAUNCH, false);
            }
        } catch (Exception e) {
        }
    }
}
