/*
 * Immutable description of a blob to upload, made of a bucket, an object name and an access type;
 * the two-argument constructor sets access to PRIVATE.
 */
package galbetia.matrix.privatization.app;

/**
 * 表示一个上传的blob对象
 */
public class UploadBlob {

    public final String bucket;

    public final String name;

    public final AccessType accessType;

    public UploadBlob(String bucket, String name) {
        this(bucket, name, AccessType.PRIVATE);
    }

    public UploadBlob(String bucket, String name, AccessType accessType) {
        this.bucket = bucket;
        this.name = name;
        this.accessType = accessType;
    }

    public static enum AccessType {
        PUBLIC, PRIVATE;
    }

}
