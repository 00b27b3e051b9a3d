// Stand-in for the Google Analytics hit builders: each builder collects the fields that were set,
// with the hit's type, and build() gives them as a map for Tracker.send.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each builder gathers a hit's fields and build() returns a copy; fields are keyed by plain names
 * such as hitType, unlike the Analytics library's &t-style parameter keys.
 */
public class HitBuilders {

    public static class HitBuilder {
        protected final Map<String, String> fields = new LinkedHashMap<String, String>();

        HitBuilder(String hitType) {
            fields.put("hitType", hitType);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class TimingBuilder extends HitBuilder {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public TimingBuilder setValue(long value) {
            fields.put("value", Long.toString(value));
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            fields.put("variable", variable);
            return this;
        }
    }
}
