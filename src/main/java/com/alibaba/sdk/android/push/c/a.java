/*
 * Sends push telemetry events through an Alicloud tracker obtained once per process. a(Context)
 * lazily builds the single instance, which looks up a tracker manager and a "push" tracker; a()
 * only returns whatever was built, possibly null. Each event method checks the report switch, then
 * that a tracker exists, then its own parameters where it takes any, and logs an error and drops
 * the event if a check fails. The arrival and transfer reports derive an isAlive flag from the
 * time since the instance was built, and the first such check stamps that time if it was never
 * set.
 */
package com.alibaba.sdk.android.push.c;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.notification.f;
import com.alibaba.sdk.android.utils.AlicloudTracker;
import com.alibaba.sdk.android.utils.AlicloudTrackerManager;
import com.alibaba.sdk.android.utils.crashdefend.SDKMessageCallback;

import java.util.HashMap;
import java.util.Map;

public class a {
    private static AmsLogger logger = AmsLogger.getLogger("MPS" + ":ReportManager"); // 日志工具类
    /**
     * Volatile so the double-checked locking in a(Context) never hands out a partly constructed
     * instance.
     */
    private static volatile a instance = null; // 上报对象, 单例
    private Context context;
    private AlicloudTracker tracker = null; // alicloud-tracker#AlicloudTracker
    private AlicloudTrackerManager trackerManager = null; // alicloud-tracker#AlicloudTrackerManager
    private long startTime = 0; // 统计上报功能开启时间
    /**
     * Starts enabled; a(boolean) writes it under the class lock, and every event method reads it
     * first.
     */
    private boolean reportEnabled = true; // 上报开关

    /**
     * 构造函数
     * @param ctx
     */
    private a(Context ctx) {
        // 上下文对象校验
        if (ctx == null || !(ctx.getApplicationContext() instanceof Application)) {
            // The instance is still created and stored by a(Context), with null context and
            // tracker and startTime left at 0, so later calls get this same instance and each
            // event logs "tracker is null" and returns.
            return;
        }
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        context = ctx;
        // The instanceof check above guarantees this cast succeeds.
        trackerManager = AlicloudTrackerManager.getInstance((Application) context.getApplicationContext());
        if (trackerManager != null) {
            // The tag "push" and "3.1.3" are the same pair later passed to registerCrashDefend.
            tracker = trackerManager.getTracker("push", "3.1.3");
        }
    }

    /**
     * 获取实例
     *
     */
    public static a a() {
        // Returns null until a(Context) has run once.
        return instance;
    }

    /**
     * 初始化实例
     *
     */
    public static a a(Context context) {
        // Double-checked locking: only the first call's context is used; later contexts are
        // ignored.
        if (instance == null) {
            synchronized (a.class) {
                if (instance == null) {
                    instance = new a(context);
                }
            }
        }
        return instance;
    }

    /**
     * 是否已经从sdk启动开始就超过3秒
     *
     * @return true 已经过期， false 没有过期
     */
    private boolean isStartedOver3Seconds() {
        // Reached only when the constructor returned early, so the first caller sets the clock and
        // is always reported as not alive.
        if (startTime == 0) { // 如果启动时间为空，则返回没有超时
            startTime = System.currentTimeMillis();
            return false;
        }
        // Strict comparison: with startTime at 10000 ms, a call at 13000 gives 3000 and is false,
        // at 13001 it is true.
        return System.currentTimeMillis() - startTime > 3000;
    }


    //***************************** 性能类埋点 start ********************************//

    /**
     * 上报透明activity保活的情况
     *
     * @param action   动作类型, 仅1或2有效
     * @param deviceId 设备id
     */
    public final void a(int action, String deviceId) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (tracker == null) {
            logger.e("report transparent activity keep alive failed due to tracker is null");
            return;
        }
        // 参数检查
        if (TextUtils.isEmpty(deviceId) || (action != 1 && action != 2)) {
            logger.e("report transparent activity keep alive failed due to invalid params");
            return;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("action", String.valueOf(action));

        tracker.sendCustomHit("perf_transparent_activity", properties);
    }

    /**
     * 上报请求vip服务耗时
     *
     * @param api        请求的vip服务的api
     * @param deviceId   设备id
     * @param costMillis 耗时
     */
    public final void a(String api, String deviceId, long costMillis) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (tracker == null) {
            logger.e("report vip request time cost failed due to tracker is null");
            return;
        }

        // 参数检查
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(api) || costMillis <= 0) {
            logger.e("report vip request time cost failed due to invalid params");
            return;
        }

        // Caps the duration at 15000 ms, so 20000 is sent as 15000 and 800 stays 800.
        long cost = costMillis > 15000 ? 15000 : costMillis;
        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("api", api);

        // The duration goes as the hit's value, not inside the properties map.
        tracker.sendCustomHit("perf_vip_request", cost, properties);
    }

    //***************************** 性能类埋点 end ********************************//


    //***************************** 错误类埋点 start ********************************//

    /**
     * 上报sdk初始化异常
     *
     * @param errCode  错误码
     * @param errMsg   错误码详细描述
     * @param deviceId 设备标识
     */
    public final void b(String errCode, String errMsg, String deviceId) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (tracker == null) {
            logger.e("report init error failed due to tracker is null");
            return;
        }
        // 参数校验
        if (TextUtils.isEmpty(errMsg)) {
            logger.e("report init error failed due to invalid params");
            return;
        }
        // A missing device id becomes an empty string so the init error is still sent.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "";
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("errorCode", errCode);
        properties.put("errorMsg", errMsg);

        tracker.sendCustomHit("err_init", properties);
    }

    /**
     * 上报请求vip服务出错
     *
     * @param errorCode  错误码
     * @param errMsg     错误信息
     * @param deviceId   设备id
     * @param api        请求的vip服务命令
     */
    public final void a(String errorCode, String errMsg, String deviceId, String api) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (tracker == null) {
            logger.e("report vip request error failed due to tracker is null");
            return;
        }
        // 参数校验
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(errMsg) || TextUtils.isEmpty(api)) {
            logger.e("report vip request error failed due to invalid params");
            return;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("errorCode", errorCode);
        properties.put("errorMsg", errMsg);
        properties.put("api", api);
        tracker.sendCustomHit("err_vip_request", properties);
    }

    //***************************** 错误类埋点 end ********************************//


    //***************************** 业务类埋点 start ********************************//

    /**
     * 统计sdk启动情况
     */
    public final void b() {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        // check 检查tracker对象
        if (tracker == null) {
            logger.e("report sdk start failed due to tracker is null");
            return;
        }

        // Sends the hit with no properties at all.
        tracker.sendCustomHit("biz_active", null);
    }

    /**
     * 上报app推送到达情况
     *
     * @param deviceId 设备id
     * @param msgId    消息id
     * @param pushType 推送通道类型
     */
    public final void a(String deviceId, String msgId, int pushType) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (tracker == null) {
            logger.e("report push arrive failed due to tracker is null");
            return;
        }

        // 参数校验
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(msgId) || (pushType != 2 && pushType != 1)) {
            logger.e("report push arrive failed due to invalid params");
            return;
        }

        // 距启动已超过3秒、上下文为空或通知检查通过时记为1, 否则为0
        int isAlive;
        // isStartedOver3Seconds runs first so it can stamp an unset start time; the null check
        // keeps f.a from getting a null context, and f.a runs only within the first 3 seconds with
        // a context present.
        if (isStartedOver3Seconds() || context == null || f.a(context)) {
            isAlive = 1;
        } else {
            isAlive = 0;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("msgId", msgId);
        properties.put("type", String.valueOf(pushType));
        properties.put("isAlive", String.valueOf(isAlive));
        tracker.sendCustomHit("biz_push_arrive", properties);
    }

    /**
     * 上报透传消息告知app由哪个app转发而来.
     *
     * @param deviceId  设备id
     * @param msgId     消息id
     * @param sourceApp 源应用包名
     */
    public final void a(String deviceId, String msgId, String sourceApp) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (tracker == null) {
            logger.e("report app transfer failed due to tracker is null");
            return;
        }

        // 参数校验
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(msgId) || TextUtils.isEmpty(sourceApp)) {
            logger.e("report app transfer failed due to invalid params");
            return;
        }

        // 判断发送请求的时间和当前时间是否大于3秒
        int isAlive;
        // Unlike the arrival report, only elapsed time decides the flag here; no context check is
        // made.
        if (isStartedOver3Seconds()) {
            isAlive = 1;
        } else {
            isAlive = 0;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("msgId", msgId);
        properties.put("sourceApp", sourceApp);
        properties.put("isAlive", String.valueOf(isAlive));
        tracker.sendCustomHit("biz_app_transfer", properties);
    }

    //***************************** 业务类埋点 end ********************************//

    /**
     * 上报AppKey
     */
    public final void a(String appKey) {
        // Not gated by the report switch; an empty key is ignored without logging, while a missing
        // tracker is logged.
        if (tracker != null) {
            if (!TextUtils.isEmpty(appKey)) {
                tracker.setGlobalProperty("appKey", appKey);
            }
        } else {
            logger.e("set appkey failed due to tracker is null");
        }
    }

    /**
     * 开关
     */
    public final void a(boolean enabled) {
        // Locks on the class, the same monitor used when the instance is created.
        synchronized (a.class) {
            this.reportEnabled = enabled;
        }
    }

    /**
     * Returns false without a manager; otherwise returns the manager's result using the same
     * "push" and "3.1.3" tags as the tracker.
     */
    public final boolean a(SDKMessageCallback callback) {
        if (trackerManager != null) {
            return trackerManager.registerCrashDefend("push", "3.1.3", 10, 5, callback);
        } else {
            return false;
        }
    }
}
