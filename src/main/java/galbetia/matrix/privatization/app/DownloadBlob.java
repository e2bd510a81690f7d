/*
 * Identifies a stored blob by bucket and name, plus an expireTime that is sent when a download URL
 * is requested; the two-argument constructor sets it to 0.
 */
package galbetia.matrix.privatization.app;

public class DownloadBlob {
    public final String bucket;
    public final String name;
    public final long expireTime;

    public DownloadBlob(String bucket, String name) {
        this(bucket, name, 0);
    }

    public DownloadBlob(String bucket, String name, long expireTime) {
        this.bucket = bucket;
        this.name = name;
        this.expireTime = expireTime;
    }
}
