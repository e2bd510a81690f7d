/*
 * A search used during smart-mode network configuration. Version 4 and older link replies are
 * forwarded as in AbleLinkingFind. For newer find replies it does one of three things: sends cloud
 * settings to devices that ask for them, reports devices at once in LOCAL mode, or queries status
 * and reports the device once it is linked. It has its own blocking UDP helper that binds a fixed
 * local port, sends through SecuritySession, and waits for a reply from the device with the
 * matching message id.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public class I18NAbleFind extends AbleFind{
    private static final int PCT_STATE_CONNECT_CLOUD = 6;
    /**
     * Moves 1 to 11 and then back to 0, so successive exchanges bind different local ports.
     */
    private int portOffset;
    
    private SmartModeNetConfigManager.NET mNetConfig;
    private int mTimeout_ms;
    private String mRedirectAddress;
    private byte[] mCloudPublicKey;
    private int mCloudPort;
    
    public I18NAbleFind(SmartModeNetConfigManager.NET netConfig, int timeout, int interval, String redirectAddress,
                        byte[] cloudPublicKey, int cloudPort, MatrixReceiver<LocalDevice> receiver){
        super(timeout, interval, receiver);
        this.mNetConfig = netConfig;
        this.mTimeout_ms = timeout;
        this.mRedirectAddress = redirectAddress;
        this.mCloudPublicKey = cloudPublicKey;
        this.mCloudPort = cloudPort;
    }

    @Override
    public void onReceive(final DeviceMessage value) {
        if (value.version <= 4 && value.code == LocalDeviceManager.RESPONSE_DEVICE_LINK) {
            LocalDevice device = parseLinkDevice(value);
            if (isValid(device) && receiver != null) {
                receiver.onReceive(device);
            }
        } else if (value.version > 4 && value.code == LocalDeviceManager.RESPONSE_FIND_DEVICE) {
            final LocalDevice device = parseFindDevice(value.getContent(), value.version);
            if (!isValid(device)){
                return;
            }
            
            // Time left in the search: with mTimeout_ms 60000 and 15000 ms elapsed, 45000 ms
            // remain.
            int remain_ms = (int) (mTimeout_ms - (System.currentTimeMillis() - startFindTamp));
            // A device asking for cloud settings is sent them and is not reported from this reply.
            if (value.version >= 7 && device.cloudConfigStatus != 0) {
                sendCloudInfomationToDevce(device, remain_ms);
                return;
            }
            
            // In LOCAL mode no status check is made, so any valid device is reported as soon as it
            // is found.
            if(mNetConfig.equals(SmartModeNetConfigManager.NET.LOCAL)){
                receiver.onReceive(device);
                return;
            }
            
            final DeviceMessage deviceMessage = new DeviceMessage(LocalDeviceManager.REQUEST_DEVICE_STATUS, null);
            portOffset = portOffset > 10 ? 0 : portOffset + 1;
            // Unlike AbleLinkingFind, the status query waits only for the time left in the search.
            MatrixLocal.localDeviceManager().sendDeviceByUdp(device.ipAddress, deviceMessage, 
                    null, remain_ms, portOffset + LocalDeviceManager.MOBILE__STATUS_RECEIVER, new MatrixCallback<DeviceMessage>() {
                @Override
                public void success(DeviceMessage v) {
                    try {
                        ByteBuffer buf = ByteBuffer.wrap(v.getContent());
                        buf.get();
                        int pct = buf.get() & 0xff;
                        int linked = buf.get() == 1 ? 1 : 0;
                        byte[] reserves = LocalUtils.iterateBytes(buf, 3);
                        String id = new String(LocalUtils.iterateBytes(buf, buf.remaining()));
                        if (pct == PCT_STATE_CONNECT_CLOUD && receiver != null && linked != 0) {
                            receiver.onReceive(device);
                        }
                    } catch (BufferUnderflowException e) {
                    }
                }

                @Override
                public void error(MatrixError error) {
                }
            });
        }
    }

    /**
     * The 74-byte payload holds the two-byte port at 0, the public key at 2 (up to 36 bytes) and
     * the redirect address at 38 (up to 36 bytes). It goes out through the blocking helper below
     * with a fixed 2000 ms wait, so onReceive can take that long. The reply is ignored.
     */
    private void sendCloudInfomationToDevce(LocalDevice device, int remain_ms) {
        byte[] data = new byte[74];
        byte[] bport = int2Bytes(mCloudPort, 2);
        byte[] baddr = mRedirectAddress.getBytes();
        System.arraycopy(bport, 0, data, 0, bport.length);
        System.arraycopy(mCloudPublicKey, 0, data, 2, mCloudPublicKey.length);
        System.arraycopy(baddr, 0, data, 38, baddr.length);
        DeviceMessage deviceMessage = new DeviceMessage(32, data);
        portOffset = portOffset > 10 ? 0 : portOffset + 1;
        sendDeviceByUdp(device, deviceMessage, null, 2000, portOffset + 6691, new MatrixCallback<DeviceMessage>() {
            @Override
            public void success(DeviceMessage result) {
            }

            @Override
            public void error(MatrixError error) {
            }
        });
    }

    /**
     * Same layout as the link reply parsed in AbleLinkingFind: id, domain, then the type name.
     */
    private static LocalDevice parseLinkDevice(DeviceMessage value) {
        ByteBuffer buf = ByteBuffer.wrap(value.getContent());
        long uniqueId = LocalUtils.parseLong(LocalUtils.iterateBytes(buf, 6));
        long mainDomainId = LocalUtils.parseLong(LocalUtils.iterateBytes(buf, 2));
        int strLength = value.version == 1 ? 16 : buf.remaining();
        String typeName = new String(LocalUtils.iterateBytes(buf, strLength));
        return new LocalDevice(uniqueId, mainDomainId, typeName);
    }


    /**
     * Big-endian, keeping only the low size bytes: 8080 with size 2 gives 0x1F 0x90.
     */
    private byte[] int2Bytes(int value, int size) {
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[size - i - 1] = (byte) ((value >> (i * 8)) & 0xff);
        }
        return result;
    }

    /**
     * Sends one message and blocks on the calling thread until a matching reply arrives or timeout
     * ms pass. Each outcome reaches the callback at most once.
     */
    private void sendDeviceByUdp(final LocalDevice device, DeviceMessage deviceMessage, String aesKey, int timeout, int localPort, final MatrixCallback<DeviceMessage> callback) {
        // The socket read timeout is capped at this value, so the loop wakes at least once a
        // second to check the overall deadline.
        int timeout_ms = 1000;//listen interval
        DatagramSocket ds = null;
        try {
            SecuritySession su = new SecuritySession(aesKey);
            ds = new DatagramSocket(null);
            // Address reuse has to be set before bind to take effect on the fixed local port.
            ds.setReuseAddress(true);
            ds.bind(new InetSocketAddress(localPort));
            ds.setSoTimeout(Math.min(timeout_ms, timeout));
            byte[] msg = su.encrypt(deviceMessage);
            DatagramPacket dp = new DatagramPacket(msg, msg.length, InetAddress.getByName(device.ipAddress), LocalDeviceManager.DEVICE__UC_SECURE_RECEIVER);
            ds.send(dp);
            byte[] buf = new byte[30 * 1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            long start = System.currentTimeMillis();
            while (true) {
                // The deadline is checked before each read, so a timeout of 0 or less ends at once
                // with an error.
                if (System.currentTimeMillis() - start >= timeout) {
                    callback.error(new MatrixError(1999, "Local response timeout"));
                    return;
                }
                try {
                    ds.receive(packet);
                    byte[] data = ByteBuffer.allocate(packet.getLength()).put(packet.getData(), 0, packet.getLength()).array();

                    // a third byte of 2 switches decryption to the device's own key
                    if (ByteBuffer.wrap(data).get(2) == 2) {
                        aesKey = MatrixLocal.localDeviceManager().getAESKey(device);
                    }

                    // The key may have changed just above, so later packets in the loop are
                    // decrypted with the device key.
                    DeviceMessage receivedMsg = SecuritySession.decrypt(data, aesKey);
                    String realAddress = packet.getAddress().getHostAddress();
                    // When sent to the broadcast address, a reply from any sender is accepted;
                    // otherwise replies from other addresses are skipped and the wait goes on.
                    if (device.ipAddress.equals("255.255.255.255") || device.ipAddress.equals(realAddress)) {
                        // A reply from the right address with a different message id still ends
                        // the wait, without calling the callback.
                        if (receivedMsg.msgId == deviceMessage.msgId) {
                            callback.success(receivedMsg);
                        }
                        break;
                    } else {
                        continue;
                    }
                } catch (SocketTimeoutException | GeneralSecurityException e) {
                } catch (MatrixError error) {
                    // A CRC or message error is printed and the loop keeps waiting.
                    error.printStackTrace();
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            callback.error(new MatrixError(e));
        } catch (Exception e) {
            // Any other exception is printed and the callback is not called.
            e.printStackTrace();
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
