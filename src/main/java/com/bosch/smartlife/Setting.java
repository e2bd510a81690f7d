/*
 * Holds fixed service and domain settings and records whether the app has launched before.
 */
package com.bosch.smartlife;

import android.content.Context;
import android.content.SharedPreferences;

public class Setting {
    /**
     * The JVM system property smartlife.router overrides the build-time address; it is read once
     * when the class loads.
     */
    public static final String ROUTER_ADDRESS = System.getProperty("smartlife.router", BuildConfig.ROUTER_ADDRESS);
    /**
     * Uses the listed gateway address unless the smartlife.gateway property is set.
     */
    public static final String GATEWAY_ADDRESS = System.getProperty("smartlife.gateway", "ws://203.0.113.10:8020");

    public static final String MAJOR_DOMAIN = "16"; // 主域名
    public static final long MAJOR_DOMAIN_ID = 16; // 主域ID

    public static final String SUBDOMAIN_AIR_CLEANER = ""; // 小域域ID
    public static final String SUBDOMAIN_SOUND_BOX = "46"; // 小域域ID

    public static final String DEVICE_NAME_SOUND_BOX = "示例智能音箱"; // 音箱名称

    public static final int AC_ACTIVATOR_HF = 1;
    public static final int SMS_TEMPLATE = 1;


    public static boolean isFirstLaunch() {
        SharedPreferences sp = SmartSoundApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
        // Only the key's presence counts, so after setLaunch stores false this returns false
        // regardless of the stored value.
        return !sp.contains("firstLaunch");
    }

    public static void setLaunch() {
        SmartSoundApplication.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("firstLaunch", false).apply();
    }


}
