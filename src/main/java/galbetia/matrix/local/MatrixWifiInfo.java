/*
 * Holds a scanned network's name as text and as raw bytes, plus its sec value, all set once in the
 * constructor.
 */
package galbetia.matrix.local;

/**
 * AP设备扫描到的Wi-Fi
 */
public class MatrixWifiInfo {
    public final String ssid;
    public final byte[] rawSsid;
    public final int sec;

    public MatrixWifiInfo(String ssid, byte[] rawSsid, int sec) {
        this.ssid = ssid;
        this.rawSsid = rawSsid;
        this.sec = sec;
    }
}
