/*
 * Immutable set of upgrade parameters, namely sub-domain, device ID, task ID and OTA type, all
 * fixed in the constructor and read directly.
 */
package galbetia.matrix.privatization.model;

/**
 * 升级请求参数
 */
public class UpgradeRequest {

    public final String subDomain;

    public final String deviceId;

    public final int taskId;

    public final int otaType;

    public UpgradeRequest(String subDomain, String deviceId, int taskId, int otaType) {
        this.subDomain = subDomain;
        this.deviceId = deviceId;
        this.taskId = taskId;
        this.otaType = otaType;
    }

}
