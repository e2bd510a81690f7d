/*
 * A search that reports devices once they are linked. Version 4 and older devices send a
 * RESPONSE_DEVICE_LINK reply, which is forwarded after the domain check. Newer devices answer with
 * a normal find reply; a status request is then sent, and the device is forwarded only when its
 * status shows state 6 and the linked flag. Broadcasting, listening and cancelling are inherited
 * from AbleFind.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class AbleLinkingFind extends AbleFind {
    private static final int PCT_STATE_CONNECT_CLOUD = 6;
    /**
     * Moves 1, 2, … 11, then back to 0, so each status request binds a different local port above
     * MOBILE__STATUS_RECEIVER.
     */
    private int portOffset;

    public AbleLinkingFind(int timeout, int interval, MatrixReceiver<LocalDevice> receiver) {
        super(timeout, interval, receiver);
    }

    /**
     * Link reply layout: 6-byte id, 2-byte domain, then the type name (16 bytes for version 1,
     * otherwise all remaining bytes). It carries no IP address.
     */
    private static LocalDevice parseLinkDevice(DeviceMessage value) {
        ByteBuffer buf = ByteBuffer.wrap(value.getContent());
        long uniqueId = LocalUtils.parseLong(LocalUtils.iterateBytes(buf, 6));
        long mainDomainId = LocalUtils.parseLong(LocalUtils.iterateBytes(buf, 2));
        int strLength = value.version == 1 ? 16 : buf.remaining();
        String typeName = new String(LocalUtils.iterateBytes(buf, strLength));
        return new LocalDevice(uniqueId, mainDomainId, typeName);
    }

    @Override
    public void onReceive(final DeviceMessage value) {
        // The version decides which reply code is accepted, so a link reply from a device above
        // version 4 is ignored.
        if (value.version <= 4 && value.code == LocalDeviceManager.RESPONSE_DEVICE_LINK) {
            LocalDevice device = parseLinkDevice(value);
            if (isValid(device) && receiver != null) {
                receiver.onReceive(device);
            }
        } else if (value.version > 4 && value.code == LocalDeviceManager.RESPONSE_FIND_DEVICE) {
            final LocalDevice device = parseFindDevice(value.getContent(), value.version);
            if (!isValid(device))
                return;
            final DeviceMessage deviceMessage = new DeviceMessage(LocalDeviceManager.REQUEST_DEVICE_STATUS, null);
            portOffset = portOffset > 10 ? 0 : portOffset + 1;
            // Each status query waits up to 2000 ms, whatever the overall search timeout is.
            MatrixLocal.localDeviceManager().sendDeviceByUdp(device.ipAddress, deviceMessage, null, 2000, portOffset + LocalDeviceManager.MOBILE__STATUS_RECEIVER, new MatrixCallback<DeviceMessage>() {
                @Override
                public void success(DeviceMessage v) {
                    try {
                        // Status layout: one skipped byte, the state byte, a linked flag (only 1
                        // counts as linked), 3 reserved bytes, then an id string.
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

                // A failed status query also leaves the device unreported for this reply.
                @Override
                public void error(MatrixError error) {
                }
            });
        }
    }
}
