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
    private static AmsLogger a = AmsLogger.getLogger("MPS" + ":ReportManager"); // 日志工具类
    private static volatile a b = null; // 上报对象, 单例
    private Context f_2;
    private AlicloudTracker c = null; // alicloud-tracker#AlicloudTracker
    private AlicloudTrackerManager d = null; // alicloud-tracker#AlicloudTrackerManager
    private long e = 0; // 统计上报功能开启时间
    private boolean g = true; // 上报开关

    /**
     * 构造函数
     * @param ctx
     */
    private a(Context ctx) {
        // 上下文对象校验
        if (ctx == null || !(ctx.getApplicationContext() instanceof Application)) {
            return;
        }
        if (e == 0) {
            e = System.currentTimeMillis();
        }
        f_2 = ctx;
        d = AlicloudTrackerManager.getInstance((Application) f_2.getApplicationContext());
        if (d != null) {
            c = d.getTracker("push", "3.1.3");
        }
    }

    /**
     * 获取实例
     *
     */
    public static a a() {
        return b;
    }

    /**
     * 初始化实例
     *
     */
    public static a a(Context context) {
        if (b == null) {
            synchronized (a.class) {
                if (b == null) {
                    b = new a(context);
                }
            }
        }
        return b;
    }

    /**
     * 是否已经从sdk启动开始就超过3秒
     *
     * @return true 已经过期， false 没有过期
     */
    private boolean c() {
        if (e == 0) { // 如果启动时间为空，则返回没有超时
            e = System.currentTimeMillis();
            return false;
        }
        return System.currentTimeMillis() - e > 3000;
    }


    //***************************** 性能类埋点 start ********************************//

    /**
     * 上报透明activity保活的情况
     *
     * @param action   动作类型, 仅1或2有效
     * @param deviceId 设备id
     */
    public final void a(int action, String deviceId) {
        if (!g) {
            a.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (c == null) {
            a.e("report transparent activity keep alive failed due to tracker is null");
            return;
        }
        // 参数检查
        if (TextUtils.isEmpty(deviceId) || (action != 1 && action != 2)) {
            a.e("report transparent activity keep alive failed due to invalid params");
            return;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("action", String.valueOf(action));

        c.sendCustomHit("perf_transparent_activity", properties);
    }

    /**
     * 上报请求vip服务耗时
     *
     * @param api        请求的vip服务的api
     * @param deviceId   设备id
     * @param costMillis 耗时
     */
    public final void a(String api, String deviceId, long costMillis) {
        if (!g) {
            a.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (c == null) {
            a.e("report vip request time cost failed due to tracker is null");
            return;
        }

        // 参数检查
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(api) || costMillis <= 0) {
            a.e("report vip request time cost failed due to invalid params");
            return;
        }

        long cost = costMillis > 15000 ? 15000 : costMillis;
        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("api", api);

        c.sendCustomHit("perf_vip_request", cost, properties);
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
        if (!g) {
            a.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (c == null) {
            a.e("report init error failed due to tracker is null");
            return;
        }
        // 参数校验
        if (TextUtils.isEmpty(errMsg)) {
            a.e("report init error failed due to invalid params");
            return;
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "";
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("errorCode", errCode);
        properties.put("errorMsg", errMsg);

        c.sendCustomHit("err_init", properties);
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
        if (!g) {
            a.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (c == null) {
            a.e("report vip request error failed due to tracker is null");
            return;
        }
        // 参数校验
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(errMsg) || TextUtils.isEmpty(api)) {
            a.e("report vip request error failed due to invalid params");
            return;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("errorCode", errorCode);
        properties.put("errorMsg", errMsg);
        properties.put("api", api);
        c.sendCustomHit("err_vip_request", properties);
    }

    //***************************** 错误类埋点 end ********************************//


    //***************************** 业务类埋点 start ********************************//

    /**
     * 统计sdk启动情况
     */
    public final void b() {
        if (!g) {
            a.e("report switch turned off");
            return;
        }
        // check 检查tracker对象
        if (c == null) {
            a.e("report sdk start failed due to tracker is null");
            return;
        }

        c.sendCustomHit("biz_active", null);
    }

    /**
     * 上报app推送到达情况
     *
     * @param deviceId 设备id
     * @param msgId    消息id
     * @param pushType 推送通道类型
     */
    public final void a(String deviceId, String msgId, int pushType) {
        if (!g) {
            a.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (c == null) {
            a.e("report push arrive failed due to tracker is null");
            return;
        }

        // 参数校验
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(msgId) || (pushType != 2 && pushType != 1)) {
            a.e("report push arrive failed due to invalid params");
            return;
        }

        // 距启动已超过3秒、上下文为空或通知检查通过时记为1, 否则为0
        int isAlive = 1;
        if (c() || f_2 == null || f.a(f_2)) {
            isAlive = 1;
        } else {
            isAlive = 0;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("msgId", msgId);
        properties.put("type", String.valueOf(pushType));
        properties.put("isAlive", String.valueOf(isAlive));
        c.sendCustomHit("biz_push_arrive", properties);
    }

    /**
     * 上报透传消息告知app由哪个app转发而来.
     *
     * @param deviceId  设备id
     * @param msgId     消息id
     * @param sourceApp 源应用包名
     */
    public final void a(String deviceId, String msgId, String sourceApp) {
        if (!g) {
            a.e("report switch turned off");
            return;
        }
        // 检查tracker对象
        if (c == null) {
            a.e("report app transfer failed due to tracker is null");
            return;
        }

        // 参数校验
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(msgId) || TextUtils.isEmpty(sourceApp)) {
            a.e("report app transfer failed due to invalid params");
            return;
        }

        // 判断发送请求的时间和当前时间是否大于3秒
        int isAlive = 0;
        if (c()) {
            isAlive = 1;
        } else {
            isAlive = 0;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("deviceId", deviceId);
        properties.put("msgId", msgId);
        properties.put("sourceApp", sourceApp);
        properties.put("isAlive", String.valueOf(isAlive));
        c.sendCustomHit("biz_app_transfer", properties);
    }

    //***************************** 业务类埋点 end ********************************//

    /**
     * 上报AppKey
     */
    public final void a(String appKey) {
        if (c != null) {
            if (!TextUtils.isEmpty(appKey)) {
                c.setGlobalProperty("appKey", appKey);
            }
        } else {
            a.e("set appkey failed due to tracker is null");
        }
    }

    /**
     * 开关
     */
    public final void a(boolean enabled) {
        synchronized (a.class) {
            this.g = enabled;
        }
    }

    public final boolean a(SDKMessageCallback callback) {
        if (d != null) {
            return d.registerCrashDefend("push", "3.1.3", 10, 5, callback);
        } else {
            return false;
        }
    }
}
