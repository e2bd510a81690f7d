// Stand-in for the Alibaba push SDK internal notification check com.alibaba.sdk.android.push.notification.f: tells whether the app may show notifications.
package com.alibaba.sdk.android.push.notification;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class f {
    public static boolean a(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
