package galbetia.matrix.service;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * 云端服务: {router}/{service}/v{version}/{api}
 */
public class MatrixService {
    /**
     * Default hooks: each request is sent as given and each result goes straight to the caller's
     * callback.
     */
    private static final HttpInterceptor DIRECT = new HttpInterceptor() {
    };

    private final String service;
    private final int version;
    private final HttpHelper httpHelper = HttpHelper.of(false, MatrixCore.sSSLValidator);

    public MatrixService(String service, int version) {
        this.service = service;
        this.version = version;
    }

    public String apiUrl(String api, Map<String, Object> query) {
        String url = MatrixCore.sConfiguration.getRouterAddress() + "/" + service + "/v" + version + "/" + api;
        if (query == null || query.isEmpty()) {
            return url;
        }
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            // Values pass through String.valueOf, so a null value is sent as "null". HttpUrl
            // percent-encodes keys and values.
            builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return builder.build().toString();
    }

    public String request(StringRequest request) throws MatrixError {
        // Blocks the calling thread until the response or error.
        return httpHelper.commit(this, request);
    }

    public void requestAsync(ServiceApi api, Map<String, Object> param, MatrixCallback<String> callback) {
        requestAsync(new StringRequest(api, null, param), callback);
    }

    // 拦截器的start可能同步刷新Token, 放在工作线程; start返回null表示已回调错误, 不再发送
    public void requestAsync(final StringRequest request, final MatrixCallback<String> callback) {
        // The interceptor is read once per call, so replacing sHttpInterceptor does not affect
        // requests already started.
        final HttpInterceptor interceptor = MatrixCore.sHttpInterceptor != null ? MatrixCore.sHttpInterceptor : DIRECT;
        new Thread() {
            @Override
            public void run() {
                final StringRequest started = interceptor.start(MatrixService.this, request, callback);
                if (started == null) {
                    return;
                }
                // The request returned by start, which may be a replacement, is the one sent and
                // the one passed to success and error.
                httpHelper.commitAsync(MatrixService.this, started, new MatrixCallback<String>() {
                    @Override
                    public void success(String value) {
                        interceptor.success(MatrixService.this, started, callback, value);
                    }

                    @Override
                    public void error(MatrixError error) {
                        interceptor.error(MatrixService.this, started, callback, error);
                    }
                });
            }
        }.start();
    }

    /**
     * Same flow as the StringRequest variant, for byte responses.
     */
    public void requestAsync(final BinaryRequest request, final MatrixCallback<byte[]> callback) {
        final HttpInterceptor interceptor = MatrixCore.sHttpInterceptor != null ? MatrixCore.sHttpInterceptor : DIRECT;
        new Thread() {
            @Override
            public void run() {
                final BinaryRequest started = interceptor.start(MatrixService.this, request, callback);
                if (started == null) {
                    return;
                }
                httpHelper.commitAsync(MatrixService.this, started, new MatrixCallback<byte[]>() {
                    @Override
                    public void success(byte[] value) {
                        interceptor.success(MatrixService.this, started, callback, value);
                    }

                    @Override
                    public void error(MatrixError error) {
                        interceptor.error(MatrixService.this, started, callback, error);
                    }
                });
            }
        }.start();
    }

    /**
     * Every hook defaults to pass-through. A start override that returns null must itself have
     * called the callback. success and error overrides must forward to the callback, or the caller
     * never hears back.
     */
    public static abstract class HttpInterceptor {
        public StringRequest start(MatrixService service, StringRequest request, MatrixCallback<String> callback) {
            return request;
        }

        public BinaryRequest start(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> callback) {
            return request;
        }

        public void success(MatrixService service, StringRequest request, MatrixCallback<String> callback, String value) {
            callback.success(value);
        }

        public void error(MatrixService service, StringRequest request, MatrixCallback<String> callback, MatrixError error) {
            callback.error(error);
        }

        public void success(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> callback, byte[] value) {
            callback.success(value);
        }

        public void error(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> callback, MatrixError error) {
            callback.error(error);
        }
    }

    /**
     * Throwing from validate rejects the URL.
     */
    public interface SSLValidator {
        void validate(String url) throws IOException, GeneralSecurityException;
    }
}
