/*
 * Finds one device on the local network, reads its Wi-Fi list over UDP, and then sends Wi-Fi
 * credentials and cloud settings to that same device. getWififromDevice starts an AbleFind search.
 * The first valid device reported is stored in mLocalDevice, the search is cancelled, and
 * fetchWifiFromAP queries that device using whatever time is left. setWifiToAP targets
 * mLocalDevice, so it must follow a successful getWififromDevice; it also uses the inherited
 * cloudPort, mRedirectAddress, mCloudPublicKey and int2Bytes. Each UDP exchange is started on its
 * own new thread.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class APModeNetConfigManager extends NetConfigManager {
    /**
     * Both request codes are sent as the DeviceMessage code, and each reply must echo the same
     * code before it is accepted.
     */
    private static final int REQUEST_GET_WIFI = 1;
    private static final int REQUEST_SET_WIFI = 2;
    /**
     * The search currently running, or null when none is; stopFind cancels it and clears the
     * field.
     */
    private AbleFind ableFind;
    /**
     * The device picked by the latest search; setWifiToAP sends to its IP address.
     */
    private LocalDevice mLocalDevice;

    APModeNetConfigManager() {
    }


    /**
     * 通过UDP报文获取AP设备的Wi-Fi列表
     *
     * @param ipAddress 设备IP
     * @param timeout_ms 超时时间
     * @param callback 回调
     */
    private void fetchWifiFromAP(final String ipAddress, final int timeout_ms, final MatrixCallback<List<MatrixWifiInfo>> callback) {
        // The exchange runs on a new thread, so the caller returns before any reply arrives.
        new Thread() {
            @Override
            public void run() {
                MatrixLocal.localDeviceManager().sendDeviceByUdp(ipAddress, new DeviceMessage(REQUEST_GET_WIFI, null), null, timeout_ms, LocalDeviceManager.MOBILE__UC_SECURE_RECEIVER, new MatrixCallback<DeviceMessage>() {
                    @Override
                    public void success(DeviceMessage result) {
                        // Any other echoed code is turned into an error, even when the content
                        // looks well formed.
                        if (result.code != REQUEST_GET_WIFI) {
                            callback.error(new MatrixError(1999, "Unknown response from AP"));
                        } else {
                            // Reply layout: one unsigned count byte, then for each entry an SSID
                            // length byte, a security byte and the SSID bytes; for example 01 03
                            // 02 'a' 'b' 'c' gives one entry with SSID "abc" and security 2.
                            ByteBuffer bb = ByteBuffer.wrap(result.getContent());
                            // Masking with 0xff reads the count as unsigned (0 to 255); without
                            // it, a byte above 127 would be negative and the loop would not run. A
                            // reply shorter than its counts declare makes get throw
                            // BufferUnderflowException, which is not caught here.
                            int size = bb.get() & 0xff;

                            List<MatrixWifiInfo> resWifis = new ArrayList<MatrixWifiInfo>();
                            for (int i = 0; i < size; i++) {
                                int ssidLen = bb.get() & 0xff;
                                int sec = bb.get() & 0xff;

                                byte[] bsssid = new byte[ssidLen];
                                bb.get(bsssid);
                                // The raw SSID bytes are kept next to the trimmed string, which is
                                // decoded with the platform default charset.
                                String ssid = new String(bsssid).trim();
                                MatrixWifiInfo info = new MatrixWifiInfo(ssid, bsssid, sec);
                                resWifis.add(info);
                            }
                            callback.success(resWifis);
                        }
                    }

                    @Override
                    public void error(MatrixError error) {
                        callback.error(error);
                    }
                });
            }
        }.start();
    }

    /**
     * 查找AP设备并获取其Wi-Fi列表
     *
     * @param timeout_ms 超时时间
     * @param callback 回调
     */
    public void getWififromDevice(final int timeout_ms, final MatrixCallback<List<MatrixWifiInfo>> callback) {
        // Cancels any earlier search before ableFind is replaced, so two searches never share the
        // field.
        stopFind();
        // Broadcasts go out every 500 ms until timeout_ms runs out.
        ableFind = new AbleFind(timeout_ms, 500, new MatrixReceiver<LocalDevice>() {
            @Override
            public void onReceive(final LocalDevice value) {
                mLocalDevice = value;

                // Gives the Wi-Fi query only the time left: with a 10000 ms timeout and a device
                // found after 3200 ms, the query gets 6800 ms. If ableFind is already null, the
                // full timeout is used.
                int remain_ms = timeout_ms;
                if(ableFind != null){
                    remain_ms = (int)(timeout_ms - (System.currentTimeMillis() - ableFind.startFindTamp));
                }

                // Cancels the search before the fetch, so later find replies are not acted on.
                stopFind();
                fetchWifiFromAP(value.ipAddress, remain_ms, callback);
            }
        });
        // Success only stops the search, because the Wi-Fi list reaches the caller through
        // fetchWifiFromAP. Errors are passed on to the caller after the search is stopped.
        ableFind.execute(new MatrixCallback<Void>() {
            @Override
            public void success(Void result) {
                stopFind();
            }

            @Override
            public void error(MatrixError error) {
                stopFind();
                callback.error(error);
            }
        });
    }


    /**
     * 将Wi-Fi名称、密码及云端信息发送到AP设备
     *
     * @param name Wi-Fi名称
     * @param pass Wi-Fi密码
     * @param timeout_ms 超时时间
     * @param callback 回调，传递LocalDevice实例
     */
    public void setWifiToAP(String name, String pass, final int timeout_ms, final MatrixCallback<LocalDevice> callback) {
        // mLocalDevice is set only by a search result, so without one there is no target address.
        if (mLocalDevice == null) {
            callback.error(new MatrixError(1999, "the setWifiToAP() is called after the successful getWififromDevice"));
            return;
        }

        // Fixed 138-byte layout: SSID at offset 0, password at 32, a two-byte port at 64, public
        // key at 66 and redirect address at 102, with unused bytes left zero. SSID and password
        // should be at most 32 bytes, and key and address at most 36. A longer value runs into the
        // next field, and writing past the end makes arraycopy throw.
        final byte[] bytes = new byte[138];
        byte[] bssid = name.getBytes();
        byte[] bpass = pass.getBytes();
        byte[] bport = int2Bytes(cloudPort, 2);
        byte[] baddr = mRedirectAddress.getBytes();

        System.arraycopy(bssid, 0, bytes, 0, bssid.length);
        System.arraycopy(bpass, 0, bytes, 32, bpass.length);
        System.arraycopy(bport, 0, bytes, 64, bport.length);
        System.arraycopy(mCloudPublicKey, 0, bytes, 66, mCloudPublicKey.length);
        System.arraycopy(baddr, 0, bytes, 102, baddr.length);

        new Thread() {
            @Override
            public void run() {
                MatrixLocal.localDeviceManager().sendDeviceByUdp(mLocalDevice.ipAddress, new DeviceMessage(REQUEST_SET_WIFI, bytes), null, timeout_ms, LocalDeviceManager.MOBILE__UC_SECURE_RECEIVER, new MatrixCallback<DeviceMessage>() {
                    @Override
                    public void success(DeviceMessage msg) {
                        byte[] resu = msg.getContent();
                        // Success needs the echoed code, at least 4 content bytes, and a first
                        // byte of zero.
                        if (msg.code != REQUEST_SET_WIFI || resu.length < 4 || resu[0] != 0) {
                            callback.error(new MatrixError(1999, "Fail to config device AP"));
                        } else {
                            // Returns the same device that was found during the Wi-Fi query.
                            callback.success(mLocalDevice);
                        }
                    }

                    @Override
                    public void error(MatrixError error) {
                        callback.error(error);
                    }
                });
            }
        }.start();
    }

    /**
     * Can be called when no search is running; it always leaves ableFind null.
     */
    private void stopFind() {
        if (ableFind != null) {
            ableFind.cancel();
        }
        ableFind = null;
    }
}
