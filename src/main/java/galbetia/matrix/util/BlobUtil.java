/*
 * Downloads a URL into memory or into a file, and uploads bytes or a file by HTTP PUT, all
 * asynchronously through OkHttp, reporting percent progress and the result through MatrixCallback
 * pairs. Downloads go through download, which first sends a HEAD request to learn the length, then
 * derives a client from downloadClient with a response-side ProgressInterceptor sized by that
 * length and enqueues the real GET with the caller's Callback. Uploads build a fresh client per
 * call and attach a request-side ProgressInterceptor only when a progress callback is given. A
 * status outside 2xx becomes a MatrixError carrying the HTTP code.
 */
package galbetia.matrix.util;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

public class BlobUtil {

    /**
     * Shared base client; download derives per-call clients from it with newBuilder, which share
     * its connection pool and dispatcher.
     */
    private static OkHttpClient downloadClient = new OkHttpClient.Builder().build();

    public static void downloadBlob(String url, final MatrixCallback<Integer> progressCallback, final MatrixCallback<byte[]> callback) {
        download(url, progressCallback, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.error(new MatrixError(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A status outside 2xx closes the response and reports its code instead of reading
                // the body.
                if (!response.isSuccessful()) {
                    response.close();
                    callback.error(new MatrixError(response.code(), "Http error"));
                    return;
                }
                // bytes() reads the whole body into memory, and the response progress interceptor
                // reports as this read proceeds.
                byte[] bytes = response.body().bytes();
                callback.success(bytes);
            }
        });
    }

    public static void downloadFile(String url, final File outputFile, final MatrixCallback<Integer> progressCallback, final MatrixCallback<Void> callback) {
        download(url, progressCallback, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.error(new MatrixError(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    callback.error(new MatrixError(response.code(), "Http error"));
                    return;
                }
                // Try-with-resources closes both the response stream and the file sink, even when
                // the copy throws.
                try (BufferedSource source = Okio.buffer(Okio.source(response.body().byteStream())); Sink sink = Okio.sink(outputFile)) {
                    source.readAll(sink);
                }
                callback.success(null);
            }
        });
    }

    private static void download(String url, final MatrixCallback<Integer> responseProgress, final Callback responseCallback) {
        final Request request = new Request.Builder()
                .url(url)
                .header("Accept-Encoding", "*/*")
                .build();

        // A HEAD request first learns the content length for progress reporting
        downloadClient.newCall(request.newBuilder().head().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                responseCallback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Length from the HEAD response, or -1 when unknown; ProgressResponseBody uses it
                // only when the GET itself reports no length.
                long length = response.body().contentLength();
                OkHttpClient downloadClient = BlobUtil.downloadClient.newBuilder()
                        .addNetworkInterceptor(new ProgressInterceptor(responseProgress, length))
                        .build();
                // The original GET request is reused, so the real download goes to the same URL
                // with the same headers.
                downloadClient.newCall(request).enqueue(responseCallback);
            }
        });
    }

    public static void uploadBlob(String url, Map<String, String> headers, byte[] data, MatrixCallback<Integer> progressCallback, MatrixCallback<Void> resultCallback) {
        // A null media type means RequestBody supplies no Content-Type; callers can pass one in
        // headers.
        upload(url, headers, RequestBody.create(null, data), progressCallback, resultCallback);
    }

    public static void uploadFile(String url, Map<String, String> headers, File file, MatrixCallback<Integer> progressCallback, MatrixCallback<Void> resultCallback) {
        upload(url, headers, RequestBody.create(null, file), progressCallback, resultCallback);
    }

    private static void upload(String url, Map<String, String> headers, RequestBody data, MatrixCallback<Integer> progressCallback, final MatrixCallback<Void> resultCallback) {
        final Request.Builder request = new Request.Builder()
                .url(url)
                .put(data);

        // Null headers means no extra headers are sent.
        if (headers != null) for (Map.Entry<String, String> header : headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }

        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (progressCallback != null) {
            client.addNetworkInterceptor(new ProgressInterceptor(progressCallback));
        }

        client.build().newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                resultCallback.error(new MatrixError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status matters, so the body is closed first; the code stays readable
                // after close.
                response.close();
                if (response.isSuccessful()) {
                    resultCallback.success(null);
                } else {
                    resultCallback.error(new MatrixError(response.code(), "Http error"));
                }
            }
        });
    }
}
