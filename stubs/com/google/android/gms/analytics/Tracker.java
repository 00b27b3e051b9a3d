// Stand-in for the Google Analytics tracker: a sent hit is written to the Android log; nothing
// goes over the network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private String screenName;

    /** The screen name is added to every hit sent after this call. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new LinkedHashMap<String, String>(hit);
        if (screenName != null) {
            fields.put("screenName", screenName);
        }
        Log.d("Analytics", "Hit: " + fields);
    }
}
