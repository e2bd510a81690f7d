/*
 * Wraps a request body, a response body or both inside an OkHttp interceptor, so that each chunk
 * written or read reports a percentage to a MatrixCallback<Integer>. The request side divides
 * bytes written by the body's own contentLength. The response side divides bytes read by the
 * response's contentLength, or by a length given up front when the response reports a negative
 * one. The wrapping happens around chain.proceed, so the request wrapper is in place before
 * sending and the response wrapper is in place before the caller reads.
 */
package galbetia.matrix.util;

import galbetia.matrix.MatrixCallback;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;
import okio.Sink;

public class ProgressInterceptor implements Interceptor {
    private final MatrixCallback<Integer> requestProgress;
    private final MatrixCallback<Integer> responseProgress;
    /**
     * Fallback total for the response side; BlobUtil passes the length from its HEAD request here.
     */
    private final long preFlightLength;

    /**
     * Progress for the request side only, with no fallback length.
     */
    public ProgressInterceptor(MatrixCallback<Integer> progress) {
        this(progress, null, 0);
    }

    /**
     * Progress for the response side only, with a fallback length.
     */
    public ProgressInterceptor(MatrixCallback<Integer> progress, long length) {
        this(null, progress, length);
    }

    public ProgressInterceptor(MatrixCallback<Integer> request, MatrixCallback<Integer> response, long length) {
        requestProgress = request;
        responseProgress = response;
        preFlightLength = length;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        if (requestProgress != null) {
            // The method is kept and only the body is swapped, so a PUT stays a PUT.
            RequestBody body = new ProgressRequestBody(request.body(), requestProgress);
            request = request.newBuilder()
                    .method(request.method(), body)
                    .build();
        }

        Response response = chain.proceed(request);

        if (responseProgress != null) {
            ResponseBody body = new ProgressResponseBody(response.body(), responseProgress, preFlightLength);
            response = response.newBuilder()
                    .body(body)
                    .build();
        }

        return response;
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody body;
        private MatrixCallback<Integer> progress;
        private BufferedSource buffer;
        private long preFlightLength;

        public ProgressResponseBody(ResponseBody body, MatrixCallback<Integer> progress, long length) {
            this.body = body;
            this.progress = progress;
            this.preFlightLength = length;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            // Prefers the server's length: -1 with a preflight length of 2000 uses 2000.
            return body.contentLength() >= 0 ? body.contentLength() : preFlightLength;
        }

        @Override
        public BufferedSource source() {
            if (buffer == null) {
                // Built once and cached, so repeated source() calls share one counting stream and
                // the count does not restart.
                buffer = Okio.buffer(new ProgressSource(body.source(), contentLength()));
            }
            return buffer;
        }

        private class ProgressSource extends ForwardingSource {
            private long count;
            private long total;

            public ProgressSource(BufferedSource delegate, long total) {
                super(delegate);
                this.total = total;
            }

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {

                // At end of stream super.read returns -1, which is not counted, but progress is
                // still reported once more.
                long length = super.read(sink, byteCount);
                if (length > 0) {
                    count += length;
                }
                // The float math gives 500 of 2000 as 25. With a total of 0 the division yields
                // infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
                progress.success((int) (((float) count) * 100 / total));
                return length;
            }
        }
    }

    private static class ProgressRequestBody extends RequestBody {
        private final RequestBody body;
        private MatrixCallback<Integer> progress;
        private BufferedSink buffer;

        public ProgressRequestBody(RequestBody body, MatrixCallback<Integer> progress) {
            this.body = body;
            this.progress = progress;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {

            if (buffer == null) {
                ProgressSink bufferSink = new ProgressSink(sink, contentLength());
                buffer = Okio.buffer(bufferSink);
            }
            body.writeTo(buffer);
            // Flushing pushes the buffered bytes through ProgressSink into the real sink before
            // writeTo returns, so the final percentage gets reported.
            buffer.flush();
        }

        private class ProgressSink extends ForwardingSink {
            private long count;
            private final long total;

            public ProgressSink(Sink delegate, long total) {
                super(delegate);
                this.total = total;
            }

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // Counts only after the delegate write returns: 4096 of 16384 reports 25.
                count += byteCount;
                progress.success((int) (((float) count) * 100 / total));
            }
        }
    }
}
