/*
 * Handles local-network work with devices: it finds them, provisions Wi-Fi, sends encrypted
 * requests and keeps a live list of devices that push status. findDevice and findLinkingDevice run
 * one AbleFind search at a time, and found devices go into localDevices. sendDevice then looks up
 * a device's key and sends over TCP, UDP or HTTP on a new thread, picked by the device's lanMode.
 * Registering the first DataReceiver starts three tasks that share the subscribed flag: a blocking
 * receive loop on its own thread, and a periodic subscribe broadcast and a staleness check on the
 * other handler thread. Status packets update localDevices and deviceWatchers, and observers hear
 * when the watched set changes.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixMessage;
import galbetia.matrix.MatrixReceiver;
import galbetia.matrix.activator.DeviceActivator;
import galbetia.matrix.activator.DeviceType;
import galbetia.matrix.util.NetworkUtils;
import galbetia.matrix.util.PreferencesUtils;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.ByteString;

public class LocalDeviceManager {

    /**
     * Sent in whole seconds in the subscribe payload: 60000 ms becomes 60.
     */
    static final int DEVICE_REPORT_DURATION_MS = (int) TimeUnit.SECONDS.toMillis(60);

    static final int REQUEST_DEVICE_STATUS = 3;

    static final int REQUEST_FIND_DEVICE = 30;
    static final int RESPONSE_FIND_DEVICE = 31;

    /**
     * Every UDP request from sendDeviceByUdp goes to this device port, whatever local port the
     * sender binds.
     */
    static final int DEVICE__UC_SECURE_RECEIVER = 6689;
    /**
     * Local port that sendDevice and both AP calls bind to receive UDP replies.
     */
    public static final int MOBILE__UC_SECURE_RECEIVER = 6690;

    /**
     * Destination port of the plain subscribe broadcast sent by subscribeTask.
     */
    static final int DEVICE__BC_PLAIN_RECEIVER = 7689;

    static final int MOBILE__BC_PLAIN_RECEIVER = 8689;
    /**
     * Port that receiveDataTask listens on for pushed status packets.
     */
    private static final int MOBILE__BC_SECURE_RECEIVER = 8690;

    static final int MOBILE__STATUS_RECEIVER = 6691;

    /**
     * Sent in the subscribe payload as whole seconds, so 2000 ms becomes 2.
     */
    static final long DEVICE_PUSH_INTERVAL_MS = 2000;

    /**
     * The defaults meet the find rule that timeout be at least twice the interval: 2000 ≥ 2 × 500.
     */
    public static final int DEFAULT_TIMEOUT_MS = 2000;

    public static final int DEFAULT_INTERVAL_MS = 500;

    private static final String TAG = "LocalDeviceManager";

    /**
     * Replaced whole after each findDevice, added to or updated by status packets, and pruned by
     * watchTask. These run on different threads, so a copy-on-write list lets them iterate while
     * another modifies.
     */
    List<LocalDevice> localDevices = new CopyOnWriteArrayList<>();

    @Deprecated
    private static final int REQUEST_GET_WIFI = 1;

    @Deprecated
    private static final int REQUEST_SET_WIFI = 2;

    @Deprecated
    static final int RESPONSE_DEVICE_LINK = 27;

    private static final int REQUEST_SUBSCRIBE_DEVICE = 41;

    /**
     * Runs subscribeTask and watchTask one after the other on one thread, so they never overlap.
     */
    private final Handler handler;
    /**
     * Gets its own thread because receiveDataTask blocks in its loop until subscribed turns false.
     */
    private final Handler receiveDataHandler;

    /**
     * Written by callers of register and unregister and read by loops on the handler threads,
     * hence volatile.
     */
    private volatile boolean subscribed;
    /**
     * Serves as both the rebroadcast period and the base of the watchTask staleness thresholds (5
     * s and 10 s).
     */
    private static final long SUBSCRIBE_INTERVAL_MS = 5000;

    /**
     * The single search in progress; stopFind cancels it before a new one is assigned.
     */
    private AbleFind ableFind;

    private static final String TOKEN_KEY_PREFIX = "physical_";

    private List<LocalDeviceWatcher> deviceWatchers = new CopyOnWriteArrayList<>();

    private List<DataReceiver> dataReceivers = new CopyOnWriteArrayList<>();

    private List<DataSetObserver> deviceObservers = new CopyOnWriteArrayList<>();


    /**
     * Increments once per sendDevice and wraps from 127 to -128 as a byte. sendDeviceByUdp uses it
     * to match replies to requests.
     */
    private byte currentMessageId;


    @Deprecated
    private DeviceActivator activator;

    /**
     * Starts two looper threads so that scheduled tasks and the blocking receive loop never run on
     * the caller's thread.
     */
    LocalDeviceManager() {
        HandlerThread handlerThread = new HandlerThread("LocalDeviceManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        HandlerThread receiveDataThread = new HandlerThread("ReceiveLocalData");
        receiveDataThread.start();
        receiveDataHandler = new Handler(receiveDataThread.getLooper());
    }


    /**
     * Removes every stored key with the prefix before writing the new map, so devices missing from
     * the map lose their token; an empty map clears them all. getAESKey reads these entries for
     * securityMode 2.
     */
    public void updateDeviceToken(Map<String, String> physicalTokenMap) {
        for (Map.Entry<String, ?> preference : PreferencesUtils.getAll(MatrixLocal.appContext).entrySet()) {
            String key = preference.getKey();
            if (key.startsWith(TOKEN_KEY_PREFIX)) {
                PreferencesUtils.remove(MatrixLocal.appContext, key);
            }
        }
        for (Map.Entry<String, String> entry : physicalTokenMap.entrySet()) {
            PreferencesUtils.putString(MatrixLocal.appContext, TOKEN_KEY_PREFIX + entry.getKey(), entry.getValue());
        }
    }

    public void findDevice(final MatrixCallback<List<LocalDevice>> callback) {
        findDevice(DEFAULT_TIMEOUT_MS, DEFAULT_INTERVAL_MS, callback);
    }

    /**
     * Example: timeout 1000 with interval 500 passes (1000 ≥ 1000), but timeout 900 throws before
     * any search starts.
     */
    public void findDevice(int timeoutMs, int intervalMs, final MatrixCallback<List<LocalDevice>> callback) {
        if (timeoutMs < 2 * intervalMs) {
            throw new IllegalArgumentException("Timeout should be twice bigger than interval");
        }
        stopFind();
        // A HashSet merges repeated answers from the same device by LocalDevice equality, so each
        // device appears once in the result.
        final Set<LocalDevice> deviceSet = new HashSet<>();
        ableFind = new AbleFind(timeoutMs, intervalMs, new MatrixReceiver<LocalDevice>() {
            @Override
            public void onReceive(LocalDevice data) {
                deviceSet.add(data);
            }
        });
        // Success and error both report the collected devices through callback.success, so a
        // failed search yields a possibly empty list rather than an error. localDevices is
        // replaced by that result either way.
        ableFind.execute(new MatrixCallback<Void>() {
            @Override
            public void success(Void data) {
                stopFind();
                localDevices.clear();
                localDevices.addAll(deviceSet);
                callback.success(new ArrayList<LocalDevice>(deviceSet));
            }

            @Override
            public void error(MatrixError error) {
                stopFind();
                localDevices.clear();
                localDevices.addAll(deviceSet);
                callback.success(new ArrayList<LocalDevice>(deviceSet));
            }
        });
    }

    /**
     * The first device reported ends the search and goes to callback.success. If the search
     * finishes normally without one, the caller's callback is not invoked; errors are forwarded.
     */
    public void findLinkingDevice(int timeoutMs, int intervalMs, final MatrixCallback<LocalDevice> callback) {
        if (timeoutMs < 2 * intervalMs) {
            throw new IllegalArgumentException("Timeout should be twice bigger than interval");
        }
        stopFind();
        ableFind = new AbleLinkingFind(timeoutMs, intervalMs, new MatrixReceiver<LocalDevice>() {
            @Override
            public void onReceive(LocalDevice data) {
                stopFind();
                callback.success(data);
            }
        });
        ableFind.execute(new MatrixCallback<Void>() {
            @Override
            public void success(Void data) {
                stopFind();
            }

            @Override
            public void error(MatrixError error) {
                stopFind();
                callback.error(error);
            }
        });
    }

    public void stopFind() {
        if (ableFind != null) {
            ableFind.cancel();
        }
        ableFind = null;
    }

    /**
     * Stops any earlier activator before replacing it, starts smart config, then searches for the
     * newly linked device with the same timeout.
     */
    public void startAblelink(DeviceType deviceType, String ssid, String password, int timeoutMs, MatrixCallback<LocalDevice> callback) {
        DeviceActivator activator = DeviceActivator.of(deviceType);
        if (this.activator != null) {
            this.activator.stopSmartConfig();
        }
        this.activator = activator;
        this.activator.startSmartConfig(ssid, password, timeoutMs);

        findLinkingDevice(timeoutMs, DEFAULT_INTERVAL_MS, callback);
    }

    public void stopAbleLink() {
        stopFind();
        if (this.activator != null) {
            this.activator.stopSmartConfig();
        }
    }

    /**
     * Runs on a new thread because sendDeviceByUdp blocks until a reply arrives or time runs out.
     * The null token means a plain session, and the broadcast target accepts a reply from any
     * host.
     */
    public void getWifiFromAP(final int timeout_ms, final MatrixCallback<List<MatrixWifiInfo>> callback) {
        new Thread() {
            public void run() {
                sendDeviceByUdp("255.255.255.255", new DeviceMessage(REQUEST_GET_WIFI, null), null, timeout_ms, MOBILE__UC_SECURE_RECEIVER, new MatrixCallback<DeviceMessage>() {
                    @Override
                    public void success(DeviceMessage data) {
                        if (data.code != REQUEST_GET_WIFI) {

                            callback.error(new MatrixError(1999, "Unknown response from AP"));

                            return;
                        }

                        // Payload layout: one count byte, then for each network a length byte, an
                        // RSSI byte and that many SSID bytes. Masking with 0xFF reads them as
                        // 0..255; for example 01 03 C8 followed by three bytes gives one network
                        // with a 3-byte SSID and rssi 200.
                        ByteBuffer buffer = ByteBuffer.wrap(data.getContent());
                        int wifiCount = buffer.get() & 0xFF;

                        List<MatrixWifiInfo> all = new ArrayList<>();

                        for (int i = 0; i < wifiCount; i++) {
                            int wifiLength = buffer.get() & 0xFF;
                            int rssi = buffer.get() & 0xFF;
                            byte[] ssid = new byte[wifiLength];
                            buffer.get(ssid);
                            // The trimmed string is for display, and the raw bytes are kept
                            // alongside it.
                            all.add(new MatrixWifiInfo(new String(ssid).trim(), ssid, rssi));
                        }

                        callback.success(all);
                    }

                    @Override
                    public void error(MatrixError error) {
                        callback.error(error);
                    }
                });
            }
        }.start();
    }

    public void setWifiToAP(final String ssid, final String password, final int timeout_ms, final MatrixCallback<Void> callback) {
        // Fixed 64-byte payload: the SSID starts at offset 0 and the password at offset 32, and
        // unused bytes stay zero. The strings are encoded with the platform default charset.
        final byte[] bytes = new byte[64];
        byte[] ssidBytes = ssid.getBytes();
        byte[] pwdBytes = password.getBytes();
        System.arraycopy(ssidBytes, 0, bytes, 0, ssidBytes.length);
        System.arraycopy(pwdBytes, 0, bytes, 32, pwdBytes.length);
        new Thread() {
            public void run() {
                sendDeviceByUdp("255.255.255.255", new DeviceMessage(REQUEST_SET_WIFI, bytes), null, timeout_ms, MOBILE__UC_SECURE_RECEIVER, new MatrixCallback<DeviceMessage>() {
                    @Override
                    public void success(DeviceMessage data) {
                        byte[] body = data.getContent();
                        // Success needs a reply of the same code, a body of at least 4 bytes and a
                        // zero first byte; anything else is reported as a configuration failure.
                        if (data.code != REQUEST_SET_WIFI || body.length < 4 || body[0] != 0) {
                            callback.error(new MatrixError(1999, "Fail to config device AP"));
                            return;
                        }
                        callback.success(null);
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
     * Uses the first device in localDevices with this id, filled by find or by status packets,
     * with the default timeout.
     */
    public void sendDevice(String physicalDeviceId, MatrixMessage message, MatrixCallback<MatrixMessage> callback) {
        for (LocalDevice device: localDevices) {
            if (device.physicalDeviceId.equals(physicalDeviceId)) {
                sendDevice(device, message, DEFAULT_TIMEOUT_MS, callback);
                return;
            }
        }
        callback.error(new MatrixError(1999, "Local device not found"));
    }

    public void sendDevice(final LocalDevice local, final MatrixMessage message, final int timeoutMs, final MatrixCallback<MatrixMessage> callback) {
        NetworkUtils.assertWifi(MatrixLocal.appContext);

        String token = null;
        try {
            token = getAESKey(local);
        } catch (MatrixError error) {
            callback.error(error);
            return;
        }

        // Built on the caller's thread, so each request takes its message id in call order before
        // the send thread starts.
        final DeviceMessage request = new DeviceMessage((byte) 0, message.code, currentMessageId++, null, message.getContent());
        final String finalToken = token;
        // All three transports block, so the send runs on a new thread and the callback fires from
        // that thread.
        new Thread() {
            public void run() {
                // lanMode: 0 = TCP, 1 = UDP, 2 = HTTP
                switch (local.lanMode) {
                    case 0:
                        sendDeviceByTcp(local.ipAddress, request, finalToken, timeoutMs, callback);
                        break;
                    case 1:
                        sendDeviceByUdp(local.ipAddress, request, finalToken, timeoutMs, MOBILE__UC_SECURE_RECEIVER, callback);
                        break;
                    case 2:
                        sendDeviceByHttp(local.ipAddress, request, finalToken, timeoutMs, callback);
                        break;
                    default:
                        callback.error(new MatrixError(1999, "Unsupported local device"));
                }
            }
        }.start();
    }

    /**
     * Generate default/physical token if needed
     * Return null if noSec mode
     * @throws MatrixError
     */
    String getAESKey(LocalDevice local) throws MatrixError {
        // Return physical aes key if secure flag is set to 2
        if (local.securityMode == 2) {
            String s = PreferencesUtils.getString(MatrixLocal.appContext, TOKEN_KEY_PREFIX + local.physicalDeviceId);
            if (s == null) {
                throw new MatrixError(1999, "Local device token not found");
            }
            return s;
        // Return default aes key if secure flag is set to 1
        } else if (local.securityMode == 1) {
            // Mode 1 keys are always 16 characters. A longer id keeps its first 16; a 10-character
            // id gets six '0' characters in front of it.
            if (local.physicalDeviceId.length() > 16) {
                return local.physicalDeviceId.substring(0, 16);
            } else {
                return ("0000000000000000".substring(0, 16 - local.physicalDeviceId.length())) + local.physicalDeviceId;
            }
        } else {
            return null;
        }
    }

    /**
     * Sends one request per connection to device port 9689. Both the connect and the read are
     * bounded by timeoutMs, and the socket closes in finally on success or failure.
     */
    private void sendDeviceByTcp(String ipAddress, DeviceMessage message, String token, int timeoutMs, MatrixCallback<MatrixMessage> callback) {
        Socket socket = new Socket();
        try {
            SecuritySession ss = new SecuritySession(token);
            socket.connect(new InetSocketAddress(ipAddress, 9689), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(ss.encrypt(message));
            outputStream.flush();
            // The session reads and decrypts the reply straight from the socket stream.
            DeviceMessage unencrypted = ss.decrypt(socket.getInputStream());

            callback.success(unencrypted);
        }  catch (IOException | GeneralSecurityException e) {
            callback.error(new MatrixError(e));
        } catch (MatrixError error) {
            callback.error(error);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the given local port with address reuse so back-to-back calls can bind it again. It
     * sends once, then keeps receiving until a matching reply arrives or timeoutMs passes, and
     * always closes the socket.
     */
    void sendDeviceByUdp(String ipAddress, DeviceMessage message, String token, int timeoutMs, int port, MatrixCallback<? super DeviceMessage> callback) {
        DatagramSocket socket = null;
        try {
            SecuritySession ss = new SecuritySession(token);
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            // Capping each receive at one second makes the loop recheck the overall deadline; with
            // timeoutMs 500 the cap is 500 ms instead.
            socket.setSoTimeout(Math.min(1000, timeoutMs));

            byte[] bytes = ss.encrypt(message);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ipAddress), DEVICE__UC_SECURE_RECEIVER));
            byte[] receiveData = new byte[30 * 1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            long startTime = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() - startTime >= timeoutMs) {
                    callback.error(new MatrixError(1999, "Local response timeout"));
                    return;
                }
                try {
                    socket.receive(receivePacket);

                    // getData returns the whole 30 KB buffer, so only the received length is
                    // copied before decrypting.
                    DeviceMessage unencrypted = ss.decrypt(ByteBuffer.allocate(receivePacket.getLength()).put(receivePacket.getData(), 0, receivePacket.getLength()).array());
                    String host = receivePacket.getAddress().getHostAddress();
                    // A broadcast request accepts any sender, while a unicast request needs the
                    // reply to come from the target address. In both cases msgId must equal the
                    // request's, so stale replies from earlier calls are skipped.
                    if ((ipAddress.equals("255.255.255.255") || ipAddress.equals(host)) && unencrypted.msgId == message.msgId) {
                        callback.success(unencrypted);
                        return;
                    }
                } catch (SocketTimeoutException | GeneralSecurityException ignored) {
                } catch (MatrixError e) {
                    e.printStackTrace();
                }
            }


        } catch (IOException | GeneralSecurityException e) {
            callback.error(new MatrixError(e));
        } finally {
            if (socket != null) socket.close();
        }
    }

    /**
     * POSTs the encrypted bytes to port 9200 using a fresh client whose connect and read timeouts
     * are both timeoutMs. A non-successful HTTP status becomes an error carrying that status code.
     */
    private void sendDeviceByHttp(String ipAddress, DeviceMessage message, String token, int timeoutMs, MatrixCallback<MatrixMessage> callback) {
        try {
            HttpSecuritySession ss = new HttpSecuritySession(token);
            byte[] bytes = ss.encrypt(message);
            String url = "http://" + ipAddress + ":9200/appGetLanData";
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();

            RequestBody requestBody = RequestBody.create(null, ByteString.of(bytes));
            Request request = new Request.Builder().url(url).post(requestBody).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                DeviceMessage unencrypted = ss.decrypt(response.body().bytes());
                callback.success(unencrypted);
            } else {
                callback.error(new MatrixError(response.code(), "Http error"));
            }
        } catch (MatrixError e) {
            callback.error(e);
        } catch (IOException | GeneralSecurityException e) {
            callback.error(new MatrixError(e));
        }
    }


    /**
     * Loops while subscribed is true. The one-second receive timeout means clearing the flag ends
     * the loop within about a second, after which the socket closes.
     */
    private Runnable receiveDataTask = new Runnable() {
        public void run() {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket(MOBILE__BC_SECURE_RECEIVER);
                socket.setSoTimeout(1000);

                byte[] receiveData = new byte[512];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                while (subscribed) {
                    try {
                        socket.receive(receivePacket);
                        // A null key decrypts as a plain session, matching the plain broadcasts
                        // devices push.
                        DeviceMessage message = SecuritySession.decrypt(ByteBuffer.allocate(receivePacket.getLength()).put(receivePacket.getData(), 0, receivePacket.getLength()).array(), null);
                        // Messages with codes below 200 are skipped.
                        if (message.code < 200) {
                            continue;
                        }

                        ByteBuffer buffer = ByteBuffer.wrap(message.getContent());
                        // The content begins with a 16-byte header whose byte 15 gives the length
                        // of extra header bytes. For example, a value of 4 makes a 20-byte header
                        // that is parsed into the device, and all remaining bytes become the
                        // status payload.
                        byte[] tlvHeader = new byte[16 + (message.getContent()[15] & 0xff)];
                        buffer.get(tlvHeader);
                        MatrixMessage statusMessage = new MatrixMessage(message.code, LocalUtils.iterateBytes(buffer, buffer.remaining()));

                        LocalDevice localDevice = AbleFind.parseFindDevice(tlvHeader, message.version);
                        // Device lists and watchers are updated before receivers are told, so a
                        // receiver sees the device already tracked.
                        updateDevices(localDevice);
                        for (DataReceiver receiver : dataReceivers) {
                            receiver.onDataReceive(localDevice.subDomainId, localDevice.physicalDeviceId, statusMessage);
                        }
                    } catch (SocketTimeoutException ignored) {
                    } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
                        Log.d(TAG, "Bad status packet: " + e);
                    } catch (MatrixError matrixError) {
                        Log.d(TAG, matrixError.getMessage());
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }

                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (socket != null) socket.close();
            }
        }
    };

    private Runnable subscribeTask = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first means a run posted early by watchTask does not leave a
            // duplicate five-second cycle behind.
            handler.removeCallbacks(this);
            if (!subscribed) {
                return;
            }
            DatagramSocket socket = null;
            try {
                // Eight bytes in ByteBuffer's default big-endian order: domain id, 0x02, report
                // duration (60) and push interval (2), each as a short.
                ByteBuffer buffer = ByteBuffer.allocate(8);
                buffer.putShort((short) MatrixLocal.domainId);
                buffer.putShort((short) 0x02);
                buffer.putShort((short) TimeUnit.MILLISECONDS.toSeconds(DEVICE_REPORT_DURATION_MS));
                buffer.putShort((short) TimeUnit.MILLISECONDS.toSeconds(DEVICE_PUSH_INTERVAL_MS));
                DeviceMessage message = new DeviceMessage(REQUEST_SUBSCRIBE_DEVICE, buffer.array());

                DatagramPacket datagramPacket = LocalUtils.formatBroadcast(message.toBytes(), DEVICE__BC_PLAIN_RECEIVER);

                socket = new DatagramSocket(null);
                socket.send(datagramPacket);
            } catch (IOException ignored) {
            } finally {
                if (socket != null) socket.close();
            }
            handler.postDelayed(this, SUBSCRIBE_INTERVAL_MS);
        }
    };

    /**
     * Runs every five seconds while subscribed. A watcher silent for more than 10 s is removed
     * along with its device, and one silent for 5 to 10 s triggers an immediate extra subscribe.
     * Example: last seen 7 s ago means resubscribe, and 12 s ago means removal.
     */
    private Runnable watchTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            if (!subscribed) {
                return;
            }
            boolean needSubscribe = false;
            List<LocalDeviceWatcher> outDateWatchers = new ArrayList<>();
            for (LocalDeviceWatcher localDeviceWatcher : deviceWatchers) {
                long survivalTime = System.currentTimeMillis() - localDeviceWatcher.lastRecord;
                if (survivalTime > 2 * SUBSCRIBE_INTERVAL_MS) {
                    outDateWatchers.add(localDeviceWatcher);
                } else if (survivalTime > SUBSCRIBE_INTERVAL_MS) {
                    needSubscribe = true;
                }
            }
            if (outDateWatchers.size() > 0) {
                removeDevices(outDateWatchers);
            }
            if (needSubscribe) {
                handler.post(subscribeTask);
            }
            handler.postDelayed(this, SUBSCRIBE_INTERVAL_MS);
        }
    };

    /**
     * Only the first receiver starts the receive loop, subscribe broadcast and watch task; later
     * receivers are simply added.
     */
    public void registerLocalDataReceiver(DataReceiver receiver) {
        dataReceivers.add(receiver);
        if (subscribed == false) {
            subscribed = true;
            receiveDataHandler.post(receiveDataTask);
            handler.post(subscribeTask);
            handler.post(watchTask);
        }
    }

    /**
     * Removing the last receiver clears subscribed, so each task stops at its next run, and drops
     * all watchers. localDevices keeps its entries.
     */
    public void unregisterLocalDataReceiver(DataReceiver receiver) {
        dataReceivers.remove(receiver);
        if (dataReceivers.size() == 0) {
            subscribed = false;
            deviceWatchers.clear();
        }
    }

    /**
     * Removes each stale watcher and the first device with the same id, then notifies observers
     * once for the whole batch.
     */
    private void removeDevices(List<LocalDeviceWatcher> outDateWatchers) {
        for (LocalDeviceWatcher outDateWatcher : outDateWatchers) {
            deviceWatchers.remove(outDateWatcher);
            for (int i = 0; i < localDevices.size(); i++) {
                if (localDevices.get(i).physicalDeviceId.equals(outDateWatcher.device.physicalDeviceId)) {
                    localDevices.remove(i);
                    break;
                }
            }
        }
        notifyDeviceSetChanged();
    }

    /**
     * Updates the address of every device with this id, or adds the device if none matches.
     * Watchers are only kept while subscribed.
     */
    private void updateDevices(LocalDevice newItem) {
        boolean exists = false;
        for (LocalDevice localDevice : localDevices) {
            if (localDevice.physicalDeviceId.equals(newItem.physicalDeviceId)) {
                localDevice.ipAddress = newItem.ipAddress;
                exists = true;
            }
        }
        if (!exists) {
            localDevices.add(newItem);
        }
        if (!subscribed) {
            return;
        }
        // A known watcher gets a fresh timestamp without notifying observers; only a newly added
        // watcher notifies them, so an address change alone is silent.
        for (int i = 0, mDevicesSize = deviceWatchers.size(); i < mDevicesSize; i++) {
            LocalDeviceWatcher localDeviceWatcher = deviceWatchers.get(i);
            if (localDeviceWatcher.device.physicalDeviceId.equals(newItem.physicalDeviceId)) {
                localDeviceWatcher.update(newItem);
                return;
            }
        }
        deviceWatchers.add(new LocalDeviceWatcher(newItem));
        notifyDeviceSetChanged();
    }

    private void notifyDeviceSetChanged() {
        for (DataSetObserver deviceObserver : deviceObservers) {
            deviceObserver.onChanged();
        }
    }

    /**
     * Returns a new list, so callers can hold it while watchers change.
     */
    public List<LocalDevice> getWatchedDevices() {
        List<LocalDevice> localDevices = new ArrayList<>();
        for (LocalDeviceWatcher localDeviceWatcher : this.deviceWatchers) {
            localDevices.add(localDeviceWatcher.device);
        }
        return localDevices;
    }

    public void registerLocalDeviceObserver(DataSetObserver dataSetObserver) {
        this.deviceObservers.add(dataSetObserver);
    }

    public void unregisterLocalDeviceObserver(DataSetObserver dataSetObserver) {
        deviceObservers.remove(dataSetObserver);
    }

    /**
     * Pairs the latest device data with when it was last seen; watchTask measures silence from
     * lastRecord.
     */
    private class LocalDeviceWatcher {

        public LocalDevice device;
        private long lastRecord;

        public LocalDeviceWatcher(LocalDevice localDevice) {
            update(localDevice);
        }

        public void update(LocalDevice newItem) {
            this.device = newItem;
            lastRecord = System.currentTimeMillis();
        }
    }

    public interface DataReceiver {
        void onDataReceive(long subDomainId, String physicalDeviceId, MatrixMessage message);
    }

}
