/*
 * Sends service requests as HTTP POSTs through one of two engines chosen by of: HttpsURLConnection
 * with a new thread per async call, or an OkHttp client with its own dispatcher. Both get the URL
 * from MatrixService.apiUrl, run the optional SSL validator on it, and copy the request headers.
 * The body is the binary content, the params as JSON, or empty. A reply is accepted only when its
 * X-Zc-Msg-Name header equals X-Zc-Ack; otherwise its body is parsed as a MatrixError and thrown.
 * Accepted replies must also carry one of a few exact content types.
 */
package galbetia.matrix.service;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

public abstract class HttpHelper {
    /**
     * These statics can be changed. ConnectionHelper reads them for every connection, while
     * RequestHelper copies them into its OkHttpClient when the helper is created, so a later
     * change reaches only helpers created afterwards.
     */
    public static int CONNECT_TIMEOUT_MS = 5000;
    public static int READ_TIMEOUT_MS = 5000;

    /**
     * Set by of; when it is null, URLs go out without validation.
     */
    protected MatrixService.SSLValidator sslValidator;

    /**
     * preferLow true gives the HttpURLConnection engine and false the OkHttp one. Every call makes
     * a new helper, and for OkHttp a new client with its own connection pool.
     */
    public static HttpHelper of(boolean preferLow, MatrixService.SSLValidator sslValidator) {
        HttpHelper helper;
        if (preferLow) {
            helper = new ConnectionHelper();
        } else {
            helper = new RequestHelper();
        }
        helper.sslValidator = sslValidator;
        return helper;
    }

    /**
     * Blocks the calling thread and returns the reply text, or throws MatrixError for transport,
     * format or server-reported failures.
     */
    public abstract String commit(MatrixService service, StringRequest request) throws MatrixError;

    /**
     * Reports the result only through the callback; which thread runs the callback depends on the
     * engine.
     */
    public abstract void commitAsync(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> callback);

    public abstract void commitAsync(MatrixService service, StringRequest request, MatrixCallback<String> callback);

    // HttpURLConnection based helper
    private static class ConnectionHelper extends HttpHelper {
        /**
         * Builds the connection, writes the body, then requires status 200 before reading the
         * reply; any other status becomes a MatrixError carrying that code. IO and security
         * failures, including those raised by the validator, are wrapped in MatrixError.
         */
        @Override
        public String commit(final MatrixService service, StringRequest request) throws MatrixError {
            try {
                final HttpURLConnection connection = buildConnection(service, request);
                connectWithBody(connection, request);
                final int responseCode = connection.getResponseCode();
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    throw new MatrixError(responseCode, "Http error");
                }
                return parseStringConnection(connection);
            } catch (IOException | GeneralSecurityException e) {
                throw new MatrixError(e);
            }
        }

        @Override
        public void commitAsync(final MatrixService service, final StringRequest request, final MatrixCallback<String> callback) {
            // Starts a fresh, unpooled thread per call, so the callback runs on that thread rather
            // than the caller's.
            new Thread() {
                @Override
                public void run() {
                    try {
                        callback.success(commit(service, request));
                    } catch (MatrixError error) {
                        callback.error(error);
                    }
                }
            }.start();
        }

        @Override
        public void commitAsync(final MatrixService service, final BinaryRequest request, final MatrixCallback<byte[]> callback) {
            // Binary version of commit with the same steps, reading bytes through parseConnection;
            // every failure goes to callback.error.
            new Thread() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = buildConnection(service, request);
                        connectWithBody(connection, request);
                        int responseCode = connection.getResponseCode();
                        if (responseCode != HttpsURLConnection.HTTP_OK) {
                            throw new MatrixError(responseCode, "Http error");
                        }
                        callback.success(parseConnection(connection));
                    } catch (IOException | GeneralSecurityException e) {
                        callback.error(new MatrixError(e));
                    } catch (MatrixError error) {
                        callback.error(error);
                    }
                }
            }.start();
        }

        /**
         * Params go to apiUrl only when binary content is present, because otherwise
         * connectWithBody sends them as JSON. A request with content and params gives apiUrl the
         * params, while one with params alone gives it null. Validation runs before any connection
         * is opened, so a rejected URL never reaches the network.
         */
        private HttpsURLConnection buildConnection(MatrixService service, MatrixRequest request) throws IOException, GeneralSecurityException {
            String url = service.apiUrl(request.api.name, request.content != null ? request.param : null);
            if (sslValidator != null) {
                sslValidator.validate(url);
            }
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            return connection;
        }

        /**
         * Picks the body in this order: binary content, then non-empty params as JSON, else
         * nothing. For params {"a":1} without content, the body is {"a":1} and Content-Length is
         * 7. getBytes uses the platform default charset.
         */
        private void connectWithBody(HttpURLConnection connection, MatrixRequest request) throws IOException {
            byte[] payload;
            if (request.content != null) {
                payload = request.content;
            } else if (request.param != null && request.param.size() > 0) {
                payload = new Gson().toJson(request.param).getBytes();
            } else {
                payload = null;
            }

            if (payload != null) {
                connection.setRequestProperty("Content-Length", String.valueOf(payload.length));
                // Binary content is always labelled application/octet-stream here, whatever
                // request.contentType holds; JSON bodies use request.contentType.
                connection.setRequestProperty("Content-Type", request.content != null ? "application/octet-stream" : request.contentType);
                // setDoOutput must come before connect and getOutputStream, or writing the body
                // fails.
                connection.setDoOutput(true);
                connection.connect();
                OutputStream os = connection.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();
            } else {
                // Even without a body, the POST states a zero length and blanks the Content-Type.
                connection.setRequestProperty("Content-Length", "0");
                connection.setRequestProperty("Content-Type", "");
                connection.connect();
            }
        }

        /**
         * Accepts only these two content types, compared exactly and case-sensitively, so
         * "application/json; charset=utf-8" with a space fails with code 1999. The text is decoded
         * with the platform default charset.
         */
        private String parseStringConnection(HttpURLConnection connection) throws IOException, MatrixError {
            byte[] body = ensureBody(connection);
            String contentType = connection.getContentType();
            if (contentType.equals("application/x-zc-object") || contentType.equals("application/json;charset=utf-8")) {
                return new String(body);
            } else {
                throw new MatrixError(1999, "Invalid Payload Format");
            }
        }

        /**
         * Binary replies may be octet-stream or x-zc-object; anything else fails with code 1999.
         */
        private byte[] parseConnection(HttpURLConnection connection) throws IOException, MatrixError {
            byte[] body = ensureBody(connection);
            String contentType = connection.getContentType();
            if (contentType.equals("application/octet-stream") || contentType.equals("application/x-zc-object")) {
                return body;
            } else {
                throw new MatrixError(1999, "Invalid Payload Format");
            }
        }

        /**
         * Reads the whole reply and closes the stream in finally before checking the header, so
         * the body is available even for a server-reported error. Without the X-Zc-Ack marker, the
         * body is taken as a JSON MatrixError and thrown; unparseable JSON makes Gson throw its
         * own exception instead.
         */
        private byte[] ensureBody(HttpURLConnection connection) throws IOException, MatrixError {
            byte[] body;
            BufferedSource bufferedSource = null;
            try {
                bufferedSource = Okio.buffer(Okio.source(connection.getInputStream()));
                body = bufferedSource.readByteArray();
            } finally {
                if (bufferedSource != null) {
                    bufferedSource.close();
                }
            }

            if (!"X-Zc-Ack".equals(connection.getHeaderField("X-Zc-Msg-Name"))) {
                throw new Gson().fromJson(new String(body), MatrixError.class);
            }
            return body;
        }
    }

    private static class RequestHelper extends HttpHelper {

        /**
         * Built once per helper, with the timeouts current at that moment.
         */
        private OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        /**
         * Uses the same URL rule and validation as ConnectionHelper, but labels binary content
         * with request.contentType. With neither content nor params it still posts an empty body,
         * since OkHttp needs a body for POST.
         */
        private Request buildRequest(MatrixService service, MatrixRequest matrixRequest) throws IOException, GeneralSecurityException {
            Request.Builder builder = new Request.Builder();
            String url = service.apiUrl(matrixRequest.api.name, matrixRequest.content != null ? matrixRequest.param : null);
            if (sslValidator != null) {
                sslValidator.validate(url);
            }
            builder.url(url);
            for (Map.Entry<String, String> entry : matrixRequest.headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
            if (matrixRequest.content != null) {
                builder.post(RequestBody.create(MediaType.parse(matrixRequest.contentType), matrixRequest.content));
            } else if (matrixRequest.param != null && matrixRequest.param.size() > 0) {
                byte[] bytes = new Gson().toJson(matrixRequest.param).getBytes();
                builder.post(RequestBody.create(MediaType.parse(matrixRequest.contentType), bytes));
            } else {
                builder.post(RequestBody.create(null, ""));
            }
            return builder.build();
        }

        /**
         * Runs the call on the caller's thread. No HTTP status check is made here; acceptance
         * rests on the ack header and the content type.
         */
        @Override
        public String commit(MatrixService service, StringRequest request) throws MatrixError {
            try {
                Request httpRequest = buildRequest(service, request);
                Response response = httpClient.newCall(httpRequest).execute();
                return parseStringResponse(response);
            } catch (IOException | GeneralSecurityException e) {
                throw new MatrixError(e);
            }
        }

        /**
         * Errors while building the request reach the callback synchronously, before this method
         * returns. Later results arrive on an OkHttp dispatcher thread.
         */
        @Override
        public void commitAsync(MatrixService service, StringRequest request, final MatrixCallback<String> callback) {
            final Request httpRequest;
            try {
                httpRequest = buildRequest(service, request);
            } catch (IOException | GeneralSecurityException e) {
                callback.error(new MatrixError(e));
                return;
            }

            Call call = httpClient.newCall(httpRequest);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.error(new MatrixError(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        callback.success(parseStringResponse(response));
                    } catch (MatrixError error) {
                        callback.error(error);
                    }
                }
            });
        }

        /**
         * Uses the same content-type rule as parseStringConnection. The body is closed before
         * throwing so the connection is released, and body.string() reads and closes it on
         * success.
         */
        private String parseStringResponse(Response response) throws IOException, MatrixError {
            ResponseBody body = ensureBody(response);
            String contentType = body.contentType().toString();
            if (contentType.equals("application/x-zc-object") || contentType.equals("application/json;charset=utf-8")) {
                return body.string();
            } else {
                body.close();
                throw new MatrixError(1999, "Invalid Payload Format");
            }
        }

        @Override
        public void commitAsync(MatrixService service, BinaryRequest request, final MatrixCallback<byte[]> callback) {
            final Request httpRequest;
            try {
                httpRequest = buildRequest(service, request);
            } catch (IOException | GeneralSecurityException e) {
                callback.error(new MatrixError(e));
                return;
            }

            Call call = httpClient.newCall(httpRequest);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.error(new MatrixError(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        callback.success(parseResponse(response));
                    } catch (MatrixError error) {
                        callback.error(error);
                    }
                }
            });
        }

        /**
         * Only application/octet-stream is accepted here, so an x-zc-object reply that
         * ConnectionHelper would take fails with code 1999.
         */
        private byte[] parseResponse(Response response) throws IOException, MatrixError {
            ResponseBody body = ensureBody(response);
            String contentType = body.contentType().toString();
            if (contentType.equals("application/octet-stream")) {
                return body.bytes();
            } else {
                body.close();
                throw new MatrixError(1999, "Invalid Payload Format");
            }
        }

        /**
         * Returns the body unread so the caller consumes it once. Without the ack marker, the body
         * is read as a JSON MatrixError and thrown; any failure while reading or parsing it is
         * wrapped in a new MatrixError instead.
         */
        private ResponseBody ensureBody(Response response) throws MatrixError {
            ResponseBody body = response.body();
            if (!"X-Zc-Ack".equals(response.header("X-Zc-Msg-Name"))) {
                MatrixError error;
                try {
                    error = new Gson().fromJson(response.body().string(), MatrixError.class);
                } catch (Exception e) {
                    throw new MatrixError(e);
                }
                throw error;
            }
            return body;
        }

    }
}
