// Stand-in for Google Analytics v4 of Play services (not served here): builders of event and screen-view hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        /**
         * Keys here are plain words, while the real builders use Measurement Protocol keys such as
         * "&t", "&ec" and "&ea".
         */
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder() {
            fields.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", String.valueOf(value));
            return this;
        }

        public EventBuilder setNewSession() {
            fields.put("sessionControl", "start");
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("hitType", "screenview");
            return fields;
        }
    }
}
