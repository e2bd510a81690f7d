/*
 * Builds and sends one POST request carrying the caller's identity headers, fills a result object
 * from the reply and hands it to a completion callback. Callers chain create, any optional
 * setters, then one postAsync. When an activity is set, the call is registered with that activity,
 * and the callback runs on its UI thread unless the call was cancelled.
 */
package com.bosch.smartlife.webInterface;

import com.bosch.smartlife.CurrentUser;
import com.bosch.smartlife.Setting;
import com.bosch.smartlife.activity.WebInterfaceActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 链式HTTP请求，自动带上用户身份。
 * 设置了 Activity 时在UI线程回调，并随 Activity 销毁而取消；否则在工作线程回调。
 */
public class HttpHelper {

    private final String url;
    private final Map<String, String> headers = new HashMap<>();
    private WebInterfaceActivity activity;
    /**
     * Used as the target when fillReuslt is not called. It is handed to HttpUtil through
     * getInstance below.
     */
    private IWebAPIResult result = new WebAPIResult();
    private OnComplete onComplete;
    private Call call;

    public interface OnComplete {
        void complete(IWebAPIResult result);
    }

    private HttpHelper(String url) {
        this.url = url;
        // Headers are taken when the helper is created, so the user ID is the one current at that
        // moment. addHeader with the same name overrides them.
        headers.put("X-Zc-User-Id", Long.toString(CurrentUser.getUserID()));
        headers.put("X-Zc-Major-Domain", Setting.MAJOR_DOMAIN);
    }

    public static HttpHelper create(String url) {
        return new HttpHelper(url);
    }

    public HttpHelper setActivity(WebInterfaceActivity activity) {
        this.activity = activity;
        return this;
    }

    public HttpHelper fillReuslt(IWebAPIResult result) {
        this.result = result;
        return this;
    }

    public HttpHelper addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpHelper onComplete(OnComplete onComplete) {
        this.onComplete = onComplete;
        return this;
    }

    public void postAsync(JSONObject json) {
        // A null body is sent as an empty JSON object.
        post(RequestBody.create(HttpUtil.JSON, json == null ? "{}" : json.toString()));
    }

    public void postAsync(HashMap<String, File> files) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, File> file : files.entrySet()) {
            // Each map key becomes the form field name, and the file's own name becomes the upload
            // file name, sent as raw octet-stream bytes.
            builder.addFormDataPart(file.getKey(), file.getValue().getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file.getValue()));
        }
        post(builder.build());
    }

    private void post(RequestBody body) {
        call = HttpUtil.send(new Request.Builder().url(url).post(body), headers, new HttpUtil.OnRequestComplete<IWebAPIResult>() {
            @Override
            public IWebAPIResult getInstance() {
                return result;
            }

            @Override
            public void complete(IWebAPIResult result) {
                if (activity == null) {
                    if (onComplete != null) {
                        onComplete.complete(result);
                    }
                    return;
                }
                activity.runOnUiThread(() -> {
                    // The call is removed from the activity before the cancel check, so it is
                    // released whether or not the callback runs.
                    activity.removeHttpCall(call);
                    if (!call.isCanceled() && onComplete != null) {
                        onComplete.complete(result);
                    }
                });
            }
        });
        if (activity != null) {
            activity.addHttpCall(call);
        }
    }
}
