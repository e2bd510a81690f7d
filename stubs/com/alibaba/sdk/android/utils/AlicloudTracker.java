// Stand-in for the alicloud tracker's AlicloudTracker: custom hits go to the Android log with the global properties.
package com.alibaba.sdk.android.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AlicloudTracker {
    private final String sdkId;
    private final Map<String, String> globalProperties = new HashMap<>();

    AlicloudTracker(String sdkId, String version) {
        this.sdkId = sdkId;
        globalProperties.put("sdkVersion", version);
    }

    public void setGlobalProperty(String key, String value) {
        globalProperties.put(key, value);
    }

    public void sendCustomHit(String event, Map<String, String> properties) {
        sendCustomHit(event, 0, properties);
    }

    public void sendCustomHit(String event, long duration, Map<String, String> properties) {
        Log.i("AlicloudTracker", sdkId + " " + event + " " + duration + " " + globalProperties + " " + properties);
    }
}
