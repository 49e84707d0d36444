/*
 * Keeps the float button's event-timer settings. An on/off flag and the timer windows as JSON are
 * stored in Preference, and the timer's run state is kept in memory. The JSON is parsed into
 * TimerData on each read, and only while the flag is on.
 */
package com.caldaza.utils;

import android.content.Context;
import android.text.TextUtils;

import com.caldaza.model.TimerData;
import com.google.gson.Gson;

/**
 * Stores the event-timer windows shown under the float button, and whether a timer is running.
 */
public class FloatButtonTimerHelper {
    /**
     * Process-wide and not persisted, so it starts as false in each new process.
     */
    private static boolean isRuningTimer;
    private static boolean canRunTimer = true;

    public static void enableFloatButtonTimer(Context context, boolean enable) {
        Preference.save(context, Constants.SHARED_PREF_ENABLE_TIMER, enable);
    }

    public static void saveFloatButtonTimer(Context context, String json) {
        Preference.save(context, Constants.SHARED_PREF_TIMER, json);
    }

    /**
     * The stored windows, or null when timers are disabled or none were stored.
     */
    public static TimerData getFloatButtonTimerData(Context context) {
        // The flag is checked before the JSON, so turning timers off hides windows that are still
        // stored, and turning them on again brings them back without a new save.
        if (!Preference.getBoolean(context, Constants.SHARED_PREF_ENABLE_TIMER, false)) {
            return null;
        }
        String json = Preference.getString(context, Constants.SHARED_PREF_TIMER);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Malformed JSON is logged and treated like no data, not thrown to the caller.
        try {
            return new Gson().fromJson(json, TimerData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setisRuningTimer(boolean isRuning) {
        isRuningTimer = isRuning;
    }

    public static boolean isRuningTimer() {
        return isRuningTimer;
    }

    public static void setcanRunTimer(boolean canRun) {
        canRunTimer = canRun;
    }
}
