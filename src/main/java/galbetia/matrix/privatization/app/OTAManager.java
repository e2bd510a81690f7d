/*
 * Calls two endpoints of the "zc-ota" service at version 1: one checks for an available version
 * and one confirms an upgrade. Each method copies fields from its model into a payload map,
 * addresses the request to the model's sub-domain and sends it asynchronously. The check decodes
 * the reply JSON into a VersionResponse. The confirmation forwards the outcome through
 * DelegateCallback without decoding a body.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.model.UpgradeRequest;
import galbetia.matrix.privatization.model.VersionQuery;
import galbetia.matrix.privatization.model.VersionResponse;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.util.DelegateCallback;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class OTAManager {

    private static final ServiceApi CHECK_UPDATE = new ServiceApi("checkUpdate");
    private static final ServiceApi CONFIRM_UPDATE = new ServiceApi("confirmUpdate");

    private final MatrixService service;

    OTAManager() {
        service = new MatrixService("zc-ota", 1);
    }

    public void checkVersion(VersionQuery query, MatrixCallback<VersionResponse> callback) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("deviceId", query.deviceId);
        // version is optional and is left out of the map when null; every other field is put as it
        // is.
        if (query.version != null)
            payload.put("version", query.version);
        payload.put("otaType", query.otaType);
        payload.put("channel", query.channel);
        payload.put("batch", query.batch);

        StringRequest request = new StringRequest(CHECK_UPDATE, query.subDomain, payload);
        service.requestAsync(request, new MatrixCallback<String>() {

            @Override
            public void success(String data) {
                // Parsing happens inside this callback, before the caller's success is invoked.
                VersionResponse response = new Gson().fromJson(data, VersionResponse.class);
                callback.success(response);
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }

    public void confirmUpgrade(UpgradeRequest request, MatrixCallback<Void> callback) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("deviceId", request.deviceId);
        payload.put("taskId", request.taskId);
        payload.put("otaType", request.otaType);

        StringRequest confirmRequest = new StringRequest(CONFIRM_UPDATE, request.subDomain, payload);
        // No response body is decoded here; the outcome goes to the caller through
        // DelegateCallback.
        service.requestAsync(confirmRequest, new DelegateCallback(callback));
    }
}
