/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): keeps the settings the app
 * gives it and logs each hit with them under the tag "GAv4".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> mParams = new TreeMap<String, String>();

    Tracker(String trackingId) {
        mParams.put("&tid", trackingId);
    }

    public void setAnonymizeIp(boolean anonymize) {
        mParams.put("&aip", anonymize ? "1" : "0");
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mParams.put("&ate", enabled ? "1" : "0");
    }

    public void setClientId(String clientId) {
        mParams.put("&cid", clientId);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(mParams);
        hit.putAll(params);
        // Only logs here; the real Tracker sends the hit.
        Log.i("GAv4", "hit: " + hit);
    }
}
