// Stand-in for Firebase Analytics (not served here): every logged event is kept in `events` so a run can print it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Firebase checks event names and parameters and drops events that break its rules; this stub
     * records any name, null included, with all bundle values.
     */
    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        events.add(new Event(name, values));
    }

    public static final class Event {

        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }
}
