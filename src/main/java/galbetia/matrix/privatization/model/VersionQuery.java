/*
 * Parameters for a version lookup. Sub-domain and OTA type are fixed at construction, and the
 * other fields are set through setters that return this so they can be chained. channel and batch
 * start as all, so a query that never calls setChannel or setBatch carries all for both.
 */
package galbetia.matrix.privatization.model;

/**
 * 版本查询参数
 */
public class VersionQuery {

    private static final String BATCH_ALL = "all";

    private static final String CHANNEL_ALL = "all";

    /**
     * 设备编号
     */
    public String physicalDeviceId;

    /**
     * 设备ID
     */
    public String deviceId;

    /**
     * 渠道
     */
    public String channel = CHANNEL_ALL;

    /**
     * 受控设备版本号
     */
    public String version;

    /**
     * 批次号
     */
    public String batch = BATCH_ALL;

    /**
     * 升级类型
     */
    public final int otaType;

    /**
     * 子域标识
     */
    public final String subDomain;

    /**
     * 受控设备
     */
    public static final int TYPE_MCU = 1;

    /**
     * WiFi设备
     */
    public static final int TYPE_WIFI = 2;

    /**
     * otaType is stored as given, with no check against TYPE_MCU or TYPE_WIFI.
     */
    public VersionQuery(String subDomain, int otaType) {
        this.subDomain = subDomain;
        this.otaType = otaType;
    }

    public VersionQuery setPhysicalDeviceId(String physicalDeviceId) {
        this.physicalDeviceId = physicalDeviceId;
        return this;
    }

    public VersionQuery setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public VersionQuery setVersion(String version) {
        this.version = version;
        return this;
    }

    public VersionQuery setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public VersionQuery setBatch(String batch) {
        this.batch = batch;
        return this;
    }

}
