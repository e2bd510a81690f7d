/*
 * Broadcasts one find packet again and again on a background thread until the total sleep time
 * reaches the timeout or cancel is set.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class BroadcastTask {
    private final int interval;
    private final int timeout;
    private DeviceMessage deviceMessage;

    /**
     * Set from another thread; volatile makes sure the send loop sees the change.
     */
    private volatile boolean cancel;

    public BroadcastTask(int timeout, int interval, DeviceMessage deviceMessage) {
        this.interval = interval;
        this.timeout = timeout;
        this.deviceMessage = deviceMessage;
    }

    public void execute(final MatrixCallback callback) {
        new Thread() {
            @Override
            public void run() {
                DatagramSocket ds = null;
                try {
                    DatagramPacket broadcastPacket = LocalUtils.formatBroadcast(deviceMessage.toBytes(), LocalDeviceManager.DEVICE__BC_PLAIN_RECEIVER);

                    // The socket starts unbound, and the first send binds it to an ephemeral local
                    // port.
                    ds = new DatagramSocket(null);
                    // Each round sends first and checks afterwards. With timeout 3000 and interval
                    // 500 there are 6 sends, timeout 0 still sends once, and a cancel is noticed
                    // only after the current sleep.
                    int sumInterval = 0;
                    do {
                        ds.send(broadcastPacket);
                        Thread.sleep(interval);
                        sumInterval += interval;
                        if (sumInterval >= timeout || cancel) {
                            break;
                        }
                    } while (true);
                } catch (IOException | InterruptedException e) {
                    // Only failures reach the callback; the loop ending normally calls nothing.
                    callback.error(new MatrixError(e));
                } finally {
                    // Runs on every exit path, so the socket is closed after cancel, timeout or
                    // error.
                    if (ds != null) ds.close();
                }
            }
        }.start();
    }

    public void cancel() {
        cancel = true;
    }
}
