/*
 * Describes a cloud API by name, token type and version; the shorter constructors default to an
 * access-token API at version 0.
 */
package galbetia.matrix.service;

public class ServiceApi {
    public enum AccessType {
        USER_ACCESS_TOKEN, USER_REFRESH_TOKEN
    }

    public final String name;
    // null 表示匿名接口
    public final AccessType accessType;
    public final long version;

    public ServiceApi(String name) {
        this(name, AccessType.USER_ACCESS_TOKEN);
    }

    public ServiceApi(String name, AccessType accessType) {
        this(name, accessType, 0);
    }

    public ServiceApi(String name, AccessType accessType, long version) {
        this.name = name;
        // Only USER_ACCESS_TOKEN makes MatrixRequest sign on construction.
        this.accessType = accessType;
        this.version = version;
    }
}
