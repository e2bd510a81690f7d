/*
 * Base for network-configuration managers, holding the redirect host and port from the
 * configuration and the cloud public key bytes.
 */
package galbetia.matrix.local;

import galbetia.matrix.service.MatrixCore;

import java.net.URI;

/**
 * 配网时发给设备的云端信息: 重定向地址、端口及云端公钥
 */
public class NetConfigManager {
    protected int cloudPort;
    protected String mRedirectAddress = "";
    protected byte[] mCloudPublicKey = new byte[36];

    NetConfigManager() {
        // 形如 http://host:9100
        String address = MatrixCore.sConfiguration.getRedirectAddress();
        if (address != null) {
            URI uri = URI.create(address);
            mRedirectAddress = uri.getHost();
            // With no port in the address, getPort gives -1; with no address configured, the host
            // stays empty and the port stays 0.
            cloudPort = uri.getPort();
        }
    }

    // 公钥形如 "0xb8,0xd9,..."
    public void setCloudPublicKey(String publicKey) {
        String[] items = publicKey.split(",");
        mCloudPublicKey = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            // The first two characters of each trimmed item are dropped and the rest is read as
            // hex, so " 0x1f" becomes 31. A value above 0xff keeps only its low byte.
            mCloudPublicKey[i] = (byte) Integer.parseInt(items[i].trim().substring(2), 16);
        }
    }

    protected byte[] int2Bytes(int value, int size) {
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            // Example: int2Bytes(9100, 2) gives {0x23, 0x8c}; a size below four drops the high
            // bytes.
            result[size - i - 1] = (byte) ((value >> (i * 8)) & 0xff);
        }
        return result;
    }
}
