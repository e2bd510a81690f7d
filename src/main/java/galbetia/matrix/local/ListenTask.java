package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * 在8689端口接收设备对广播的回复, 超时后回调success(null)
 */
class ListenTask {
    private final int timeout;
    private final int interval;
    private final MatrixReceiver<DeviceMessage> receiver;

    private volatile boolean cancel;

    public ListenTask(int timeout, int interval, MatrixReceiver<DeviceMessage> receiver) {
        this.timeout = timeout;
        this.interval = interval;
        this.receiver = receiver;
    }

    public void execute(final MatrixCallback<Void> callback) {
        new Thread() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    // The socket is created unbound so that SO_REUSEADDR can be set before bind().
                    // It has no effect once the socket is bound.
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(LocalDeviceManager.MOBILE__BC_PLAIN_RECEIVER));
                    // The receive timeout is what lets the loop recheck cancel and the deadline.
                    // The whole listen can overrun timeout by up to one interval.
                    socket.setSoTimeout(interval);
                    // Replies longer than 1024 bytes are truncated. copyOf trims each one to the
                    // received length.
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                    long start = System.currentTimeMillis();
                    while (!cancel && System.currentTimeMillis() - start < timeout) {
                        try {
                            socket.receive(packet);
                            // Timeouts, undecryptable replies and MatrixError from the receiver
                            // are swallowed, so one bad reply does not end the listen.
                            receiver.onReceive(SecuritySession.decrypt(Arrays.copyOf(packet.getData(), packet.getLength()), null));
                        } catch (SocketTimeoutException | GeneralSecurityException | MatrixError ignored) {
                        }
                    }
                    // A cancelled task never reports success. An IOException still reaches
                    // callback.error.
                    if (!cancel) {
                        callback.success(null);
                    }
                } catch (IOException e) {
                    callback.error(new MatrixError(e));
                } finally {
                    if (socket != null) socket.close();
                }
            }
        }.start();
    }

    public void cancel() {
        cancel = true;
    }
}
