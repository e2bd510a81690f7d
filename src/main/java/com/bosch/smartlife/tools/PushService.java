/*
 * Wraps the cloud push SDK: initService sets it up with the Application. The alias calls then add
 * or remove an alias for this device through the service that init prepares.
 */
package com.bosch.smartlife.tools;

import android.app.Application;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

/**
 * 阿里云推送，别名为用户ID
 */

public class PushService {

    public static void initService(Application application) {
        PushServiceFactory.init(application);
    }

    public static void addAlias(String alias) {
        PushServiceFactory.getCloudPushService().addAlias(alias);
    }

    public static void removeAlias(String alias) {
        PushServiceFactory.getCloudPushService().removeAlias(alias);
    }
}
