package com.bosch.smartlife.webInterface;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 异步HTTP请求：立即返回 Call，结果在 OkHttp 工作线程回调，已取消的请求不再回调
 */
public class HttpUtil {

    static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public interface OnRequestComplete<T extends IWebAPIResult> {
        T getInstance();

        void complete(T result);
    }

    /**
     * The returned Call lets the caller cancel. After cancel() the result is dropped and rc never
     * hears of it.
     */
    public static <T extends IWebAPIResult> Call GetDataAsync(String url, OnRequestComplete<T> rc) {
        return send(new Request.Builder().url(url).get(), null, rc);
    }

    public static <T extends IWebAPIResult> Call PostDataAsync(String url, String body, OnRequestComplete<T> rc) {
        return PostDataAsync(url, null, body, rc);
    }

    public static <T extends IWebAPIResult> Call PostDataAsync(String url, Map<String, String> headers, String body,
                                                               OnRequestComplete<T> rc) {
        return send(new Request.Builder().url(url).post(RequestBody.create(JSON, body)), headers, rc);
    }

    public static <T extends IWebAPIResult> Call PutDataAsync(String url, String body, OnRequestComplete<T> rc) {
        return send(new Request.Builder().url(url).put(RequestBody.create(JSON, body)), null, rc);
    }

    static <T extends IWebAPIResult> Call send(Request.Builder builder, Map<String, String> headers,
                                               final OnRequestComplete<T> rc) {
        // Null headers means none are added. header() replaces any earlier value of the same name
        // on the builder.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        Call call = CLIENT.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures reach rc with code -1, HTTP errors with the status code, and
                // success with 0.
                complete(call, rc, null, e.getMessage(), -1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A failure while reading the body is routed to onFailure, so rc sees it as a
                    // transport error with -1.
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        complete(call, rc, body, null, 0);
                    } else {
                        complete(call, rc, null, response.message(), response.code());
                    }
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
        return call;
    }

    private static <T extends IWebAPIResult> void complete(Call call, OnRequestComplete<T> rc, String body,
                                                           String errorMessage, int errorCode) {
        // A null rc makes the request fire-and-forget. A call cancelled after the response arrived
        // still gets no callback.
        if (rc == null || call.isCanceled()) {
            return;
        }
        // The result object comes from rc. It is filled from JSON on success and from the error
        // otherwise, then handed over on OkHttp's worker thread.
        T result = rc.getInstance();
        if (body != null) {
            result.fromJSON(body);
        } else {
            result.setError(errorMessage, errorCode);
        }
        rc.complete(result);
    }
}
