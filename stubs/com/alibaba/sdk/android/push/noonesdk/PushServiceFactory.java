// Stand-in for the Alibaba Cloud push SDK (com.aliyun.ams:alicloud-android-push, PushServiceFactory/CloudPushService):
// push is out of reach here, so the device's aliases go nowhere.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

public class PushServiceFactory {
    private static CloudPushService service;

    public static synchronized void init(Context context) {
        if (service == null) service = new CloudPushService();
    }

    public static synchronized CloudPushService getCloudPushService() {
        return service;
    }

    public static class CloudPushService {
        public void addAlias(String alias) {
        }

        public void removeAlias(String alias) {
        }
    }
}
