/*
 * Plain data holder for a bound device, with public fields and a toString that prints each
 * instance field; ownerId appears under the label owner.
 */
package galbetia.matrix.privatization.model;

import java.util.Map;

/**
 * 绑定设备
 */
public class Device {

    public static final int CLOUD_ONLINE = 1;

    public static final int LOCAL_ONLINE = 2;

    /**
     * 设备编号
     */
    public String physicalDeviceId;

    /**
     * 设备名称
     */
    public String name;

    public long subDomainId;

    public String subDomainName;

    public String aesKey;

    /**
     * 设备所属用户ID
     */
    public long ownerId;

    /**
     * 设备状态
     */
    public boolean status;

    /**
     * Key：属性名称
     * Value：属性值
     */
    public Map<String, Object> properties;

    public String bindTime;

    /**
     * properties is printed through the map's own toString, so this output depends on the map type
     * stored there.
     */
    @Override
    public String toString() {
        return "Device{" +
                "physicalDeviceId='" + physicalDeviceId + '\'' +
                ", name='" + name + '\'' +
                ", subDomainId=" + subDomainId +
                ", subDomainName='" + subDomainName + '\'' +
                ", aesKey='" + aesKey + '\'' +
                ", owner=" + ownerId +
                ", status=" + status +
                ", properties=" + properties +
                ", bindTime='" + bindTime + '\'' +
                '}';
    }
}
