// Stand-in for the Alibaba Cloud push SDK (com.aliyun.ams:alicloud-android-push, PushServiceFactory/CloudPushService):
// keeps the device's alias set in memory.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PushServiceFactory {
    private static CloudPushService service;

    public static synchronized void init(Context context) {
        if (service == null) service = new CloudPushService();
    }

    public static synchronized CloudPushService getCloudPushService() {
        return service;
    }

    public static class CloudPushService {
        private final Set<String> aliases = new HashSet<>();

        public synchronized void addAlias(String alias) {
            aliases.add(alias);
        }

        public synchronized void removeAlias(String alias) {
            aliases.remove(alias);
        }

        public synchronized Set<String> listAliases() {
            return new HashSet<>(aliases);
        }
    }
}
