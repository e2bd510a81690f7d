/*
 * Static helper that submits user feedback to the feedback service. The first call to
 * submitFeedback creates a MatrixService and keeps it in a static field for later calls. Each
 * submission builds a parameter map, wraps it with a new ServiceApi in a StringRequest and sends
 * it asynchronously. The reply text is dropped, so the caller only learns of success or gets the
 * MatrixError.
 */
package galbetia.matrix.privatization.ext;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 *  提供反馈服务相关的接口
 */
public class FeedbackHelper {

    private FeedbackHelper() {}

    private static MatrixService service;

    private static MatrixService getService() {
        if (service == null) {
            service = new MatrixService("zc-feedback", 1);
        }
        return service;
    }

    /**
     * 提交反馈信息
     * @param subDomain 子域标识
     * @param product 产品信息
     * @param type 反馈类型
     * @param remark 用户建议
     * @param model 手机型号
     * @param extend 扩展信息
     * @param callback 异步回调
     */
    public static void submitFeedback(final String subDomain, @NonNull final String product, final String type, final
            String remark, final String model, final Map<String, Object> extend, final MatrixCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        // type is sent only when it is non-empty; every other value, null ones included, goes into
        // the map as given.
        if (type != null && type.length() > 0) {
            params.put("type", type);
        }
        params.put("extend", extend);
        params.put("product", product);
        params.put("remark", remark);
        params.put("model", model);
        ServiceApi api = new ServiceApi("submitFeedback");
        StringRequest request = new StringRequest(api, subDomain, params);
        getService().requestAsync(request, new MatrixCallback<String>() {
            @Override
            public void success(String value) {
                // Success reports null because a Void callback carries no value, and the service's
                // reply body is ignored.
                callback.success(null);
            }
            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }
}
