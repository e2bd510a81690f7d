/*
 * Finds devices on the LAN by broadcasting a find request and turning find replies into
 * LocalDevice objects. The constructor builds both tasks. BroadcastTask repeats an 8-byte request
 * carrying the local domain, and ListenTask receives replies and passes them to this object's
 * onReceive. onReceive parses RESPONSE_FIND_DEVICE replies, drops devices from other domains, and
 * forwards the rest to the receiver. execute starts both tasks with one callback, and cancel stops
 * both.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixReceiver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class AbleFind implements MatrixReceiver<DeviceMessage> {

    private final ListenTask listenTask;
    private final BroadcastTask broadcastTask;
    protected final MatrixReceiver<LocalDevice> receiver;
    /**
     * Time in ms when the search was built; callers subtract it from now to get the time left.
     */
    public final long startFindTamp;

    public AbleFind(int timeout, int interval, MatrixReceiver<LocalDevice> receiver) {
        listenTask = new ListenTask(timeout, interval, this);
        ByteBuffer idBuf = ByteBuffer.allocate(8);

        // The domain sits in bits 16 and up of a big-endian long: domainId 5 gives 0x50000, so the
        // bytes are 00 00 00 00 00 05 00 00.
        long domainId = MatrixLocal.domainId << 16;
        idBuf.putLong(domainId);
        byte[] content = idBuf.array();
        startFindTamp = System.currentTimeMillis();
        DeviceMessage deviceMessage = new DeviceMessage(LocalDeviceManager.REQUEST_FIND_DEVICE, content);
        broadcastTask = new BroadcastTask(timeout, interval, deviceMessage);
        this.receiver = receiver;
    }

    /**
     * Every version starts with a 4-byte IPv4 address. Version 1 continues with a 16-byte type
     * name, a 6-byte id and a 2-byte domain. Other versions put the id and domain first, then
     * (above version 4) four status bytes, and take the rest as the type name.
     */
    static LocalDevice parseFindDevice(byte[] data, byte version) {
        ByteBuffer buf = ByteBuffer.wrap(data);

        byte[] ipAddr = LocalUtils.iterateBytes(buf, 4);

        String ipAddress = "";
        try {
            ipAddress = InetAddress.getByAddress(ipAddr).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        long mainDomainId = 0;
        long uniqueId = 0;
        String typeName = null;
        byte linked = 0;
        // Stays at -1 when the reply version carries no acked byte, so a missing value can be told
        // apart from 0.
        byte acked = -1;
        byte cloudConfigStatus = 0;

        if (version == 1) {
            typeName = new String(LocalUtils.iterateBytes(buf, 16));
            uniqueId = LocalUtils.parseLong(LocalUtils.iterateBytes(buf, 6));
            mainDomainId = LocalUtils.parseLong(LocalUtils.iterateBytes(buf, 2));
        } else {
            uniqueId = LocalUtils.parseLong(LocalUtils.iterateBytes(buf, 6));
            mainDomainId = LocalUtils.parseLong(LocalUtils.iterateBytes(buf, 2));

            if (version > 4) {
                linked = buf.get();
                acked = buf.get();

                // Only version 7 and later fill the cloud config status. Older versions still
                // carry the byte, and it is skipped so the offset of the type name stays correct.
                if(version >= 7){
                    cloudConfigStatus = buf.get();
                }else{
                    buf.get();
                }
                // The fourth status byte is skipped so the type name starts right after the status
                // block.
                buf.get();
            }

            typeName = new String(LocalUtils.iterateBytes(buf, buf.remaining()));
        }

        return new LocalDevice(ipAddress, uniqueId,
                mainDomainId, typeName, linked, acked, cloudConfigStatus);
    }

    /**
     * A device passes if its domain is 0 or equals MatrixLocal.domainId.
     */
    static boolean isValid(LocalDevice dev) {
        return dev.mainDomainId == 0 || dev.mainDomainId == MatrixLocal.domainId;
    }

    /**
     * Both tasks get the same callback, so an error from either task reaches it.
     */
    public void execute(MatrixCallback<Void> callback) {
        listenTask.execute(callback);
        broadcastTask.execute(callback);
    }

    @Override
    public void onReceive(DeviceMessage value) {
        // Replies with any other code are ignored.
        if (value.code == LocalDeviceManager.RESPONSE_FIND_DEVICE) {
            LocalDevice device = parseFindDevice(value.getContent(), value.version);
            if (isValid(device) && receiver != null) {
                receiver.onReceive(device);
            }
        }
    }

    public void cancel() {
        listenTask.cancel();
        broadcastTask.cancel();
    }
}
