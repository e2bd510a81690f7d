/*
 * Plain record for a device seen on the LAN. equals and hashCode compare only the trimmed
 * physicalDeviceId, so records with different IPs or ids but the same id count as one entry in a
 * set or as one map key.
 */
package galbetia.matrix.local;

/**
 * 局域网内发现的设备, 以physicalDeviceId区分
 */
public class LocalDevice {
    public String ipAddress;
    public long uniqueId;
    public long mainDomainId;
    public long subDomainId;
    public String physicalDeviceId;
    public byte linked;
    public byte acked;
    public byte cloudConfigStatus;
    // 0 = TCP, 1 = UDP, 2 = HTTP
    public int lanMode;
    // 0 = 不加密, 1 = 默认密钥, 2 = 设备密钥
    public int securityMode;

    public LocalDevice(long uniqueId, long mainDomainId, String typeName) {
        // Leaves ipAddress null, sets linked and cloudConfigStatus to 0, and sets acked to -1.
        this(null, uniqueId, mainDomainId, typeName, (byte) 0, (byte) -1, (byte) 0);
    }

    public LocalDevice(String ipAddress, long uniqueId, long mainDomainId, String typeName, byte linked, byte acked, byte cloudConfigStatus) {
        this.ipAddress = ipAddress;
        this.uniqueId = uniqueId;
        this.mainDomainId = mainDomainId;
        this.physicalDeviceId = typeName.trim();
        this.linked = linked;
        this.acked = acked;
        // Neither constructor sets subDomainId, lanMode or securityMode, so they start at 0, which
        // is TCP and unencrypted by the field notes.
        this.cloudConfigStatus = cloudConfigStatus;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalDevice && physicalDeviceId.equals(((LocalDevice) o).physicalDeviceId);
    }

    @Override
    public int hashCode() {
        return physicalDeviceId.hashCode();
    }
}
