/*
 * Client for the warehouse service that holds one MatrixService, created when the manager is
 * constructed, and sends its requests through it. getDeviceInfo puts the device number into a
 * parameter map and issues an asynchronous request under the getDeviceInfo API. When the reply
 * arrives as JSON text, it is turned into a DeviceInfo and handed to the caller's callback.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.model.DeviceInfo;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 与仓库服务相关的操作
 */

public class WareHouseManager {

    private static final ServiceApi GETCLOUDPUBKEY = new ServiceApi("getCloudPubKey", ServiceApi.AccessType
            .USER_ACCESS_TOKEN, 1L);

    private static final ServiceApi GET_DEVICE_INFO = new ServiceApi("getDeviceInfo");

    private final MatrixService service;

    /**
     * 包可见
     */
    WareHouseManager() {
        this.service = new MatrixService("zc-warehouse", 1);
    }

    /**
     * 获取设备详情
     *
     * @param subDomain        子域标识
     * @param physicalDeviceId 设备编号
     * @param callback         异步回调
     */
    public void getDeviceInfo(String subDomain, String physicalDeviceId, final MatrixCallback<DeviceInfo>
            callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceId);
        service.requestAsync(new StringRequest(GET_DEVICE_INFO, subDomain, params), new MatrixCallback<String>() {
            @Override
            public void success(final String deviceInfo) {
                // Gson fills only the DeviceInfo fields present in the reply text; any field the
                // reply leaves out keeps its default null.
                callback.success(new Gson().fromJson(deviceInfo, DeviceInfo.class));
            }

            @Override
            public void error(MatrixError error) {
                // Failures are passed on unchanged, so callers receive the service's own
                // MatrixError.
                callback.error(error);
            }
        });
    }

}
