// Stand-in for Kochava's SDK, which no registry here serves. There is no Kochava service here: what an event
// would send goes to the app's log, and the attribution stays "" until a test's own call hands one over.
package com.kochava.base;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Tracker {
    private static final String TAG = "Kochava";
    private static AttributionUpdateListener listener;
    private static String attribution = "";

    public static void configure(Configuration configuration) {
        listener = configuration.listener;
        Log.i(TAG, "Configured: app guid " + configuration.appGuid + ", log level " + configuration.logLevel);
    }

    public static void sendEvent(Event event) {
        Log.i(TAG, "Event " + event.type + " " + event.fields);
    }

    public static String getAttribution() {
        return attribution;
    }

    /** Hands over an attribution, as the service would; only tests call it. */
    public static void setAttribution(String attribution) {
        Tracker.attribution = attribution;
        if (listener != null) {
            listener.onAttributionUpdated(attribution);
        }
    }

    public static final class Configuration {
        private String appGuid;
        private int logLevel;
        private AttributionUpdateListener listener;

        /**
         * This stub drops the context; Kochava's own Configuration takes it to run the tracker on
         * the device.
         */
        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Configuration setAttributionUpdateListener(AttributionUpdateListener listener) {
            this.listener = listener;
            return this;
        }
    }

    public static final class Event {
        private final int type;
        private final Map<String, Object> fields = new LinkedHashMap<>();

        public Event(int type) {
            this.type = type;
        }

        public Event setUserId(String userId) {
            return set("user_id", userId);
        }

        public Event setRegistrationMethod(String registrationMethod) {
            return set("registration_method", registrationMethod);
        }

        public Event setDescription(String description) {
            return set("description", description);
        }

        public Event setCurrency(String currency) {
            return set("currency", currency);
        }

        public Event setPrice(double price) {
            return set("price", price);
        }

        private Event set(String name, Object value) {
            fields.put(name, value);
            return this;
        }
    }
}
