/*
 * Delivers device push data for property, warning and online-status topics, and keeps devices in
 * fast report mode. The constructor registers this object as the socket manager's device receiver,
 * so onReceive gets each TopicData and passes it by type to the matching listener list. Subscribe
 * and unsubscribe calls build a DeviceTopic and delegate to AbsDataManager. For fast report, a
 * NotifyFastReportTask per subDomain and device is kept in mNotifyTasks and run on a main-looper
 * Handler. Each run asks the device service for a 180 s fast report window and reposts itself 60 s
 * later, until it is removed from the set.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;
import galbetia.matrix.privatization.subscription.DeviceTopic;
import galbetia.matrix.privatization.subscription.TopicData;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.util.GsonUtil;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DeviceDataManager extends AbsDataManager implements MatrixReceiver<TopicData> {
    /**
     * Sent as "timespan"; the task renews at a third of this value, 180 / 3 = 60 s, so the window
     * never runs out while the task is active.
     */
    private static final int FAST_REPORT_DURATION = 180;    // 快速上报时长(180秒)
    private final MatrixService deviceService;

    private List<PropertyReceiver> mPropertyReceivers = new ArrayList<>();
    private List<OnlineStatusListener> mOnlineStatusListeners = new ArrayList<>();
    private List<WarningReceiver> mWarningReceivers = new ArrayList<>();

    /**
     * Tasks compare equal by subDomain and deviceId, and run() checks membership with that
     * equality, so removing a task from the set is what stops its cycle.
     */
    private HashSet<NotifyFastReportTask> mNotifyTasks = new HashSet<>();
    private Handler mHandler;


    /**
     * Registers this object as the receiver for device topic data before the device service is
     * created.
     */
    DeviceDataManager() {
        Matrix.socketManager().setDeviceDataReceiver(this);
        deviceService = new MatrixService("zc-device-service", 1);
    }

    /**
     * 启用设备快速上报模式
     */
    public void enableDeviceFastReport(String subDomain, String deviceId, int interval, MatrixCallback<Void> cb) {
        // Created on first enable and bound to the main looper, so every task and its repost runs
        // on the main thread.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        // Posting runs the task on a later main-loop pass; cb is answered only once, after the
        // first request's reply.
        NotifyFastReportTask task = new NotifyFastReportTask(subDomain, deviceId, interval, cb);
        mNotifyTasks.add(task);
        mHandler.post(task);
    }

    /**
     * 停用设备快速上报功能
     */
    public void disableDeviceFastReport(String subDomain, String deviceId, MatrixCallback<Void> cb) {
        // No handler means fast report was never enabled on this manager, so there is nothing to
        // cancel.
        if (mHandler == null) {
            return;
        }

        NotifyFastReportTask task = null;
        // Only the first task matching subDomain and deviceId is taken, and only its pending post
        // is removed here.
        for (NotifyFastReportTask item : mNotifyTasks) {
            if (item.subDomain.equals(subDomain) && item.deviceId.equals(deviceId)) {
                task = item;
                mHandler.removeCallbacks(task);
                break;
            }
        }

        if (null != task) {
            // Removing from the set also stops a request already in flight, because its reply
            // reposts the task and run() then finds it gone.
            mNotifyTasks.remove(task);
        }

        // Reported as success whether or not a matching task was found.
        cb.success(null);
    }

    /**
     * 停用所有的设备快速模式
     */
    public void disableAllDeviceFastReport() {
        if (mHandler == null) {
            return;
        }

        // Drops every pending post; clearing the set afterwards makes any in-flight task stop at
        // its next run.
        Iterator<NotifyFastReportTask> iterator = mNotifyTasks.iterator();
        while (iterator.hasNext()) {
            NotifyFastReportTask task = iterator.next();
            mHandler.removeCallbacks(task);
        }
        mNotifyTasks.clear();
    }

    /**
     * 订阅设备属性
     */
    public void subscribeProperty(String subDomain, String deviceId, MatrixCallback<Void> callback) {
        subscribe(DeviceTopic.property(subDomain, deviceId), callback);
    }

    /**
     * 取消订阅设备属性
     */
    public void unsubscribeProperty(String subDomain, String deviceId, MatrixCallback<Void> callback) {
        unsubscribe(DeviceTopic.property(subDomain, deviceId), callback);
    }

    /**
     * 取消订阅所有设备属性
     */
    public void unsubscribeAllProperty() {
        // The type string matches the "zc-property" case that onReceive dispatches on.
        unsubscribeAllType("zc-property");
    }

    /**
     * 注册设备属性推送接收器
     */
    public void registerPropertyReceiver(PropertyReceiver receiver) {
        // The list allows duplicates, so a receiver registered twice gets each event twice, and
        // one unregister removes only one copy.
        mPropertyReceivers.add(receiver);
    }

    /**
     * 取消注册设备属性推送接收器
     */
    public void unregisterPropertyReceiver(PropertyReceiver receiver) {
        mPropertyReceivers.remove(receiver);
    }

    /**
     * 订阅设备告警
     */
    public void subscribeWarning(String subDomain, String deviceId, MatrixCallback<Void> callback) {
        subscribe(DeviceTopic.warning(subDomain, deviceId), callback);
    }

    /**
     * 取消订阅设备告警
     */
    public void unsubscribeWarning(String subDomain, String deviceId, MatrixCallback<Void> callback) {
        unsubscribe(DeviceTopic.warning(subDomain, deviceId), callback);
    }

    /**
     * 取消订阅所有设备告警
     */
    public void unsubscribeAllWarning() {
        unsubscribeAllType("zc-warning");
    }

    /**
     * 注册设备告警推送接收器
     */
    public void registerWarningReceiver(WarningReceiver receiver) {
        mWarningReceivers.add(receiver);
    }

    /**
     * 取消注册设备告警推送接收器
     */
    public void unregisterWarningReceiver(WarningReceiver receiver) {
        mWarningReceivers.remove(receiver);
    }

    /**
     * 订阅设备在线状态
     */
    public void subscribeOnlineStatus(String subDomain, String deviceId, MatrixCallback<Void> callback) {
        subscribe(DeviceTopic.status(subDomain, deviceId), callback);
    }

    /**
     * 取消订阅设备在线状态
     */
    public void unsubscribeOnlineStatus(String subDomain, String deviceId, MatrixCallback<Void> callback) {
        unsubscribe(DeviceTopic.status(subDomain, deviceId), callback);
    }

    /**
     * 取消订阅所有设备在线状态
     */
    public void unsubscribeAllOnlineStatus() {
        unsubscribeAllType("zc-status");
    }

    /**
     * 注册设备在线状态监听器
     */
    public void registerOnlineStatusListener(OnlineStatusListener listener) {
        mOnlineStatusListeners.add(listener);
    }

    /**
     * 取消注册设备在线状态监听器
     */
    public void unregisterOnlineStatusListener(OnlineStatusListener listener) {
        mOnlineStatusListeners.remove(listener);
    }

    @Override
    public void onReceive(TopicData topicData) {
        // Dispatches on the topic type; getKey() is passed to listeners as the device id, and any
        // other type is ignored.
        switch (topicData.getType()) {
            case "zc-property":
                for (PropertyReceiver receiver : mPropertyReceivers) {
                    receiver.onPropertyReceive(topicData.getSubDomain(), topicData.getKey(), topicData.getValue());
                }
                break;
            case "zc-status":
                // Parsed once per event from the value's "online" field, e.g. {"online":true}, and
                // the same flag goes to every listener.
                boolean online = GsonUtil.parseBoolean(topicData.getValue(), "online");
                for (OnlineStatusListener listener : mOnlineStatusListeners) {
                    listener.onStatusChanged(topicData.getSubDomain(), topicData.getKey(), online);
                }
                break;
            case "zc-warning":
                for (WarningReceiver receiver : mWarningReceivers) {
                    receiver.onWarningReceive(topicData.getSubDomain(), topicData.getKey(), topicData.getValue());
                }
                break;
        }
    }


    /**
     * Non-static so it can read mNotifyTasks, mHandler and deviceService of the enclosing manager.
     */
    private class NotifyFastReportTask implements Runnable {
        private final String subDomain;
        private final String deviceId;
        private final int interval;
        /**
         * Not final: it is cleared after the first reply, so the caller hears only about the first
         * request, not the renewals.
         */
        private MatrixCallback<Void> callback;

        public NotifyFastReportTask(String subDomain, String deviceId, int interval, MatrixCallback<Void> callback) {
            this.subDomain = subDomain;
            this.deviceId = deviceId;
            this.interval = interval;
            this.callback = callback;
        }

        @Override
        public void run() {
            // 已停用的任务不再通知(包括请求返回后重新投递的)
            if (!mNotifyTasks.contains(this)) {
                return;
            }
            // Asks the device to report at the given interval for FAST_REPORT_DURATION seconds.
            Map<String, Object> content = new HashMap<>();
            content.put("logicalId", deviceId);
            content.put("interval", interval);
            content.put("timespan", FAST_REPORT_DURATION);

            ServiceApi api = new ServiceApi("notifyFastReport");

            // The StringRequest carries subDomain along with the body.
            deviceService.requestAsync(new StringRequest(api, subDomain, content), new MatrixCallback<String>() {
                @Override
                public void success(String value) {
                    if (null != callback) {
                        callback.success(null);
                        callback = null;
                    }

                    // 在快速上报时长结束前重新通知
                    if (null != mHandler) {
                        // 180 / 3 = 60 s, i.e. 60000 ms until the next renewal.
                        mHandler.postDelayed(NotifyFastReportTask.this, TimeUnit.SECONDS.toMillis(FAST_REPORT_DURATION / 3));
                    }
                }

                @Override
                public void error(MatrixError error) {
                    // A failed first request is reported and nothing is reposted, which ends the
                    // cycle; once the callback has been cleared, a failed renewal just retries
                    // after 60 s.
                    if (null != callback) {
                        callback.error(error);
                        callback = null;
                    } else {
                        if (null != mHandler) {
                            mHandler.postDelayed(NotifyFastReportTask.this, TimeUnit.SECONDS.toMillis(FAST_REPORT_DURATION / 3));
                        }
                    }
                }
            });
        }

        @Override
        public boolean equals(Object obj) {
            // Equality ignores interval and callback, so any task for the same subDomain and
            // deviceId matches.
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;

            NotifyFastReportTask that = (NotifyFastReportTask) obj;
            boolean sameDevice = deviceId == null ? that.deviceId == null : deviceId.equals(that.deviceId);
            return sameDevice && subDomain.equals(that.subDomain);
        }

        @Override
        public int hashCode() {
            // Consistent with equals; a null deviceId contributes 0.
            return 31 * subDomain.hashCode() + (deviceId == null ? 0 : deviceId.hashCode());
        }
    }

    /**
     * 属性数据接收器
     */
    public interface PropertyReceiver {
        /**
         * 接收到设备属性数据
         *
         * @param subDomain 子域名
         * @param deviceId  设备逻辑id
         * @param property  json格式, 格式如下: <br>
         *                  {<br>
         *                  "logicalId": "ID-0601000210032789",<br>
         *                  "name": "M17",<br>
         *                  "time": "2017-05-24T03:48:46.423Z",<br>
         *                  "value": "1",<br>
         *                  "warning": false<br>
         *                  }
         */
        void onPropertyReceive(String subDomain, String deviceId, String property);
    }

    /**
     * 在线状态改变监听器
     */
    public interface OnlineStatusListener {
        /**
         * 状态改变
         *
         * @param subDomain 子域名
         * @param deviceId  设备逻辑id
         * @param online    是否在线，true表示在线，false表示不在线
         */
        void onStatusChanged(String subDomain, String deviceId, boolean online);
    }

    /**
     * 告警数据接收器
     */
    public interface WarningReceiver {
        /**
         * 接收到告警数据
         *
         * @param subDomain 子域名
         * @param deviceId  设备逻辑id
         * @param warning   json格式<br>
         *                  {<br>
         *                  "logicalId": "ID-0601000210032789",<br>
         *                  "nodeId": 1213077897,<br>
         *                  "propertyId": 1,<br>
         *                  "title": "泵房停水",<br>
         *                  "startTime": "2017-05-24T03:48:46.423Z",<br>
         *                  "endTime": "2017-05-24T03:48:46.423Z",<br>
         *                  "status": 0<br>
         *                  }<br>
         *                  nodeId: 报警产生的设备id，一个逻辑设备下可能会存在多个物理设备<br>
         *                  propertyId: 报警的属性id，0表示的是离线报警<br>
         *                  status: 0表示触发告警，1表示告警自动结束，2表示告警被手动结束
         */
        void onWarningReceive(String subDomain, String deviceId, String warning);
    }

}
