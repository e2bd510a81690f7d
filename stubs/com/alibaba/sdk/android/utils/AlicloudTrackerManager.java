// Stand-in for the alicloud tracker's AlicloudTrackerManager: one tracker per SDK id, and crash-defend registration kept in memory.
package com.alibaba.sdk.android.utils;

import android.app.Application;

import com.alibaba.sdk.android.utils.crashdefend.SDKMessageCallback;

import java.util.HashMap;
import java.util.Map;

public class AlicloudTrackerManager {
    private static AlicloudTrackerManager instance;

    private final Map<String, AlicloudTracker> trackers = new HashMap<>();
    private final Map<String, SDKMessageCallback> crashDefends = new HashMap<>();

    public static synchronized AlicloudTrackerManager getInstance(Application application) {
        if (instance == null) {
            instance = new AlicloudTrackerManager();
        }
        return instance;
    }

    public synchronized AlicloudTracker getTracker(String sdkId, String version) {
        AlicloudTracker tracker = trackers.get(sdkId);
        if (tracker == null) {
            tracker = new AlicloudTracker(sdkId, version);
            trackers.put(sdkId, tracker);
        }
        return tracker;
    }

    // 同一SDK只能注册一次
    public synchronized boolean registerCrashDefend(String sdkId, String version, int crashLimit, int crashPeriod, SDKMessageCallback callback) {
        return crashDefends.put(sdkId, callback) == null;
    }
}
