// Stand-in for the AppsFlyer SDK (not served here): keeps every tracked event in `events` so a run can print it, the customer id,
// and a UID made once per install; with no attribution server every install is reported as organic.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyer";

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private static AppsFlyerLib instance;

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String uninstallSenderId;
    private boolean collectIMEI = true;
    private boolean collectAndroidID = true;
    private boolean debugLog;
    private String customerUserId;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void enableUninstallTracking(String senderId) {
        this.uninstallSenderId = senderId;
    }

    /**
     * The IMEI and Android ID flags are only echoed in the debug log; nothing is collected.
     */
    public void setCollectIMEI(boolean collect) {
        this.collectIMEI = collect;
    }

    public void setCollectAndroidID(boolean collect) {
        this.collectAndroidID = collect;
    }

    public void setDebugLog(boolean debug) {
        this.debugLog = debug;
    }

    /**
     * Only the key and listener are stored; the context is ignored.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    public void startTracking(Application application) {
        if (TextUtils.isEmpty(devKey)) {
            Log.e(TAG, "startTracking: no dev key given to init");
            return;
        }
        SharedPreferences prefs = prefs(application);
        final boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        if (debugLog) {
            Log.d(TAG, "startTracking devKey=" + devKey + " uninstallSenderId=" + uninstallSenderId
                    + " collectIMEI=" + collectIMEI + " collectAndroidID=" + collectAndroidID);
        }
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> data = new HashMap<String, String>();
                data.put("af_status", "Organic");
                data.put("is_first_launch", String.valueOf(firstLaunch));
                listener.onInstallConversionDataLoaded(data);
            }
        });
    }

    /**
     * Events are only appended to the static events list and logged when debugLog is set; the SDK
     * sends them to its servers, but nothing leaves the process here.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = eventValues == null
                ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(eventValues);
        Event event = new Event(eventName, values, customerUserId);
        events.add(event);
        if (debugLog) {
            Log.d(TAG, "trackEvent " + event);
        }
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = prefs(context);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (new SecureRandom().nextLong() & Long.MAX_VALUE);
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    }

    public static final class Event {

        public final String name;
        public final Map<String, Object> values;
        public final String customerUserId;

        Event(String name, Map<String, Object> values, String customerUserId) {
            this.name = name;
            this.values = values;
            this.customerUserId = customerUserId;
        }

        @Override
        public String toString() {
            return name + " " + values + (customerUserId != null ? " customer=" + customerUserId : "");
        }
    }
}
