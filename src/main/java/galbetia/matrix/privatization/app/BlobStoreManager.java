/*
 * Moves binary data between the app and blob storage through a two-step exchange with the
 * "zc-blobstore" service. A download first asks the service for a URL for the bucket, name and
 * expiry, then hands that URL to BlobUtil to fetch the bytes into memory or a file. An upload
 * first asks for upload info, which carries a store type and a token. The helper matching the
 * store type sends the data, and on completion buildUrlCallback asks for a download URL, so the
 * caller gets a URL instead of Void. Every step is asynchronous and chained through
 * MatrixCallback, and errors at any step are forwarded unchanged to the caller's callback.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.util.BlobUtil;
import galbetia.matrix.util.GsonUtil;

import com.google.gson.Gson;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * blob存储manager.
 */
public class BlobStoreManager {
    /**
     * Operation names on the blob service: one returns upload info for a bucket and name, the
     * other returns a download URL.
     */
    private static final ServiceApi UPLOAD_FILE_INFO = new ServiceApi("uploadFileInfo");
    private static final ServiceApi GET_DOWNLOAD_URL = new ServiceApi("getDownloadUrl");

    /**
     * One service instance is shared by all requests this manager makes.
     */
    private final MatrixService service = new MatrixService("zc-blobstore", 1);
    /**
     * Both helpers are created once and reused for every upload; only QiniuHelper holds state, its
     * UploadManager.
     */
    private QiniuHelper qiniuHelper = new QiniuHelper();
    private AwsHelper awsHelper = new AwsHelper();

    /**
     * Package-private, so code outside this package cannot construct a manager directly.
     */
    BlobStoreManager() {
    }

    /**
     * Same as the three-argument form with null passed as the progress callback.
     */
    public void downloadBlob(DownloadBlob blob, MatrixCallback<byte[]> callback) {
        downloadBlob(blob, null, callback);
    }

    /**
     * First resolves the download URL, then BlobUtil fetches it into a byte array; a failure to
     * get the URL reaches callback without any download being attempted.
     */
    public void downloadBlob(final DownloadBlob blob, final MatrixCallback<Integer> progress, final MatrixCallback<byte[]> callback) {
        getDownloadUrl(blob, new MatrixCallback<String>() {
            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }

            @Override
            public void success(String value) {
                BlobUtil.downloadBlob(value, progress, callback);
            }
        });
    }

    /**
     * 下载文件
     *
     * @param key        下载文件信息
     * @param outputFile 保存文件地址
     * @param progress   下载进度
     * @param callback   下载回调
     */
    public void downloadFile(DownloadBlob key, final String outputFile, final MatrixCallback<Integer> progress, final MatrixCallback<Void> callback) {
        // Turns the path into a File and delegates to the File overload.
        downloadFile(key, new File(outputFile), progress, callback);
    }

    /**
     * 下载文件
     *
     * @param key        下载文件信息
     * @param outputFile 保存文件地址
     * @param progress   下载进度
     * @param callback   下载回调
     */
    public void downloadFile(DownloadBlob key, final File outputFile, final MatrixCallback<Integer> progress, final MatrixCallback<Void> callback) {
        // Same two steps as downloadBlob, but BlobUtil writes the content to outputFile and
        // signals completion with Void.
        getDownloadUrl(key, new MatrixCallback<String>() {
            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }

            @Override
            public void success(String value) {
                BlobUtil.downloadFile(value, outputFile, progress, callback);
            }
        });
    }

    public void downloadFile(DownloadBlob key, String outputFile, MatrixCallback<Void> callback) {
        downloadFile(key, new File(outputFile), callback);
    }

    /**
     * Download to a file without progress reporting.
     */
    public void downloadFile(DownloadBlob key, File outputFile, MatrixCallback<Void> callback) {
        downloadFile(key, outputFile, null, callback);
    }

    /**
     * 获取下载url
     *
     * @param blob     下载文件信息
     * @param callback 成功返回下载url
     */
    void getDownloadUrl(DownloadBlob blob, final MatrixCallback<String> callback) {
        // Request body for the URL lookup; a DownloadBlob built with the two-argument constructor
        // sends expireTime 0, as the URL lookup after each upload does.
        Map<String, Object> content = new HashMap<>();
        content.put("bucket", blob.bucket);
        content.put("name", blob.name);
        content.put("expireTime", blob.expireTime);
        service.requestAsync(GET_DOWNLOAD_URL, content, new MatrixCallback<String>() {
            @Override
            public void success(String value) {
                // The reply is JSON, and only its "downloadUrl" field is passed on to the caller.
                callback.success(GsonUtil.parseString(value, "downloadUrl"));
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });

    }

    /**
     * 上传文件到blob
     *
     * @param blob     blob信息
     * @param data     需要同步的数据
     * @param progress 上传进度回调
     * @param callback 成功返回下载url, 成功, 失败
     */
    public void uploadBlob(final UploadBlob blob, final byte[] data, final MatrixCallback<Integer> progress, final MatrixCallback<String> callback) {
        // Upload runs in three asynchronous steps: get upload info, send the bytes through the
        // matching helper, then look up a download URL for the stored object.
        getUploadInfo(blob, new MatrixCallback<UploadInfoResult>() {
            @Override
            public void success(UploadInfoResult value) {
                String uptoken = value.uptoken;
                // Storage key is built from the server's reply, e.g. bucket "photos" and name
                // "a.jpg" give "photos/a.jpg"; AwsHelper does not use this key.
                String key = value.bucket + '/' + value.name;
                // The follow-up URL lookup uses the caller's blob.bucket and blob.name, not the
                // bucket and name in the server's reply.
                getUploadHelper(value).upload(blob, uptoken, key, data, progress, buildUrlCallback(blob.bucket, blob.name, callback));
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }

    /**
     * 上传文件到blob
     *
     * @param blob     blob信息
     * @param file     需要同步的文件
     * @param progress 上传进度回调
     * @param callback 成功返回下载url, 成功, 失败
     */
    public void uploadFile(final UploadBlob blob, final File file, final MatrixCallback<Integer> progress, final MatrixCallback<String> callback) {
        // Same flow as uploadBlob, with a File in place of a byte array.
        getUploadInfo(blob, new MatrixCallback<UploadInfoResult>() {
            @Override
            public void success(UploadInfoResult value) {
                String uptoken = value.uptoken;
                String key = value.bucket + '/' + value.name;
                getUploadHelper(value).upload(blob, uptoken, key, file, progress, buildUrlCallback(blob.bucket, blob.name, callback));
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }

    /**
     * 获取下载url回调
     *
     * @param bucket bucket
     * @param name   文件名
     * @param cb     回调
     * @return url回调
     */
    private MatrixCallback<Void> buildUrlCallback(final String bucket, final String name, final MatrixCallback<String> cb) {
        // Adapts the helper's Void completion to the caller's String result: success triggers a
        // second request for the download URL, and an upload error goes straight to cb.
        return new MatrixCallback<Void>() {
            @Override
            public void success(Void value) {
                getDownloadUrl(new DownloadBlob(bucket, name), cb);
            }

            @Override
            public void error(MatrixError error) {
                cb.error(error);
            }
        };
    }

    /**
     * Only "qiniu" and "aws" select a helper; any other store type yields null.
     */
    private UploadHelper getUploadHelper(UploadInfoResult result) {
        switch (result.storeType) {
            case "qiniu":
                return qiniuHelper;
            case "aws":
                return awsHelper;
            default:
                return null;
        }
    }

    /**
     * accessType is sent as its enum name in lower case, e.g. PUBLIC becomes "public".
     */
    private void getUploadInfo(UploadBlob blob, final MatrixCallback<UploadInfoResult> callback) {
        Map<String, Object> content = new HashMap<>();
        content.put("bucket", blob.bucket);
        content.put("name", blob.name);
        content.put("accessType", blob.accessType.name().toLowerCase());
        content.put("version", 2);
        service.requestAsync(UPLOAD_FILE_INFO, content, new MatrixCallback<String>() {
            @Override
            public void success(String value) {
                // Gson fills UploadInfoResult's private fields by matching the reply's JSON keys
                // to the field names.
                callback.success(new Gson().fromJson(value, UploadInfoResult.class));
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }

    /**
     * 上传帮助类
     */
    private interface UploadHelper {
        /**
         * Each overload reports completion with callback.success(null) once the data is stored, or
         * with callback.error on failure.
         */
        void upload(UploadBlob blob, String uptoken, String key, byte[] data, final MatrixCallback<Integer> progress, final MatrixCallback<Void> callback);

        void upload(UploadBlob blob, String uptoken, String key, File file, final MatrixCallback<Integer> progress, final MatrixCallback<Void> callback);
    }

    /**
     * qiniu上传帮助类
     */
    private static class QiniuHelper implements UploadHelper {
        /**
         * One SDK upload manager serves every Qiniu upload this helper performs.
         */
        private UploadManager qiniuManager = new UploadManager();

        @Override
        public void upload(UploadBlob blob, String uptoken, String key, byte[] data, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
            // Hands the bytes, key and token to the Qiniu SDK; completion and progress arrive
            // through the handlers built below.
            qiniuManager.put(data, key, uptoken, buildUpCompletionHandler(callback), buildUploadOptions(progress));
        }

        @Override
        public void upload(UploadBlob blob, String uptoken, String key, File file, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
            qiniuManager.put(file, key, uptoken, buildUpCompletionHandler(callback), buildUploadOptions(progress));
        }

        private UploadOptions buildUploadOptions(final MatrixCallback<Integer> progress) {
            // No extra parameters or MIME type are set, and the cancellation signal always answers
            // false, so an upload started here cannot be cancelled through it.
            return new UploadOptions(null, null, true, new UpProgressHandler() {
                @Override
                public void progress(String key, double percent) {
                    if (progress != null) {
                        // Progress is forwarded only when a callback was given, and the cast drops
                        // the fractional part of percent.
                        progress.success((int) percent);
                    }
                }
            }, new UpCancellationSignal() {
                @Override
                public boolean isCancelled() {
                    return false;
                }
            });
        }

        private UpCompletionHandler buildUpCompletionHandler(final MatrixCallback<Void> callback) {
            return new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    // A failed upload is reported with the fixed code 1999 and the SDK's error
                    // message.
                    if (info.isOK()) {
                        callback.success(null);
                    } else {
                        callback.error(new MatrixError(1999, info.error));
                    }
                }
            };
        }

    }

    /**
     * aws上传帮助类
     */
    private static class AwsHelper implements UploadHelper {

        @Override
        public void upload(UploadBlob blob, String uptoken, String key, byte[] data, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
            // The uptoken from the upload info is passed to BlobUtil together with the headers,
            // and the key is not used.
            BlobUtil.uploadBlob(uptoken, buildHeaders(blob), data, progress, callback);
        }

        @Override
        public void upload(UploadBlob blob, String uptoken, String key, File file, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
            BlobUtil.uploadFile(uptoken, buildHeaders(blob), file, progress, callback);
        }

        private Map<String, String> buildHeaders(UploadBlob blob) {
            Map<String, String> headers = new HashMap<>();
            // Only PUBLIC blobs get the "x-amz-acl: public-read" header; any other access type
            // sends an empty header map.
            if (blob.accessType == UploadBlob.AccessType.PUBLIC) {
                headers.put("x-amz-acl", "public-read");
            }
            return headers;
        }
    }

    /**
     * Populated only by Gson from the upload-info reply; storeType selects the helper and uptoken
     * is passed to it.
     */
    private static class UploadInfoResult {
        private String bucket;
        private String name;
        private String storeType;
        private String uptoken;
    }
}
