// Stand-in for Play services' analytics HitBuilders (event hits only).
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> _hit = new LinkedHashMap<>();

        public EventBuilder() {
            // Plain-word keys, unlike the Measurement Protocol keys of the Play services builder.
            _hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            _hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            _hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            _hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(_hit);
        }
    }
}
