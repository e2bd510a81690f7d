/*
 * Keeps one WebSocket to the gateway for topic subscriptions and for data the server pushes.
 * subscribe and unsubscribe start a connection when the state is Disconnected, and their frames
 * wait in a pending queue until login succeeds. Opening the socket sends a signed login. A
 * successful login starts the heartbeat, flushes the pending frames and notifies listeners.
 * Replies are matched to requests by sequence id, and pushed class, device and custom data reach
 * the receivers on the main thread. A heartbeat timeout or error, an abnormal close or an I/O
 * failure marks the state Disconnected and schedules a reconnect with growing delays.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;
import galbetia.matrix.privatization.subscription.Topic;
import galbetia.matrix.privatization.subscription.TopicData;
import galbetia.matrix.privatization.util.ErrorCodeUtil;
import galbetia.matrix.privatization.util.LogUtil;
import galbetia.matrix.service.MatrixCore;
import galbetia.matrix.service.MatrixSignature;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class SocketManager {
    private static final String TAG = "SocketManager";

    private static final String FRAME_SUBSCRIBE = "subscribe";
    private static final String FRAME_UNSUBSCRIBE = "unSubscribe";

    private static final String FRAME_LOGIN = "loginWithSign";
    private static final String FRAME_HEARTBEAT = "heartbeat";

    private static final int MSG_HEARTBEAT = 0;
    private static final int MSG_RECONNECT = 1;

    private static final long HEARTBEAT_PERIOD_MS = TimeUnit.MINUTES.toMillis(2);
    /**
     * 1.5 times two minutes is 180 000 ms. With checks every two minutes, a reply last seen at t=0
     * passes the check at 120 s, and if no reply follows, the check at 240 s finds 240 s elapsed
     * and forces a reconnect.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = (long) (HEARTBEAT_PERIOD_MS * 1.5);

    private static final long BASE_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(2);
    private static final long MAX_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(16);

    private static final int WS_CLOSE_NORMAL = 1000;

    private enum State {
        Connecting, 
        Connected,
        Disconnected
    }

    /**
     * Read and written only through the synchronized accessors, because the main-looper handler
     * and the OkHttp listener thread both change it.
     */
    private State state;

    /**
     * Set only in the constructor, so ids keep growing across reconnects; each id is assigned when
     * a frame is actually sent.
     */
    private int frameSeqId;
    /**
     * Maps each sent sequence id to its request so the reply can find the callback; an entry is
     * removed when a reply with that id arrives.
     */
    private Map<Integer, SocketRequest> mRequestQueue = new ConcurrentHashMap<>();
    /**
     * Holds frames sent while not connected, keyed by the queue size at insert time (0, 1, 2 and
     * so on); it is cleared after a successful login flushes it.
     */
    private Map<Integer, SocketRequest> mPendingRequestQueue = new ConcurrentHashMap<>();

    private MatrixReceiver<ClassData> mClassDataReceiver;
    private MatrixReceiver<TopicData> mDeviceDataReceiver;
    private MatrixReceiver<TopicData> mCustomDataReceiver;

    interface ConnectionListener {
        void onConnected();
        void onDisconnected();
    }

    /**
     * Told onDisconnected on every close and onConnected after each successful login.
     */
    private List<ConnectionListener> mConnectionListeners = new ArrayList<>();

    /**
     * Delay for the next scheduled reconnect; reset to 0 on open and on disconnect.
     */
    private long retryDelay;
    private long lastHeartBeatResponse;

    /**
     * Bound to the main looper, so heartbeat checks, reconnect attempts and data delivery to
     * receivers all run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HEARTBEAT:
                    if (System.currentTimeMillis() - lastHeartBeatResponse > HEARTBEAT_TIMEOUT_MS) {
                        setState(State.Disconnected);
                        reconnect();
                    } else {
                        try {
                            // The heartbeat is not cached while not connected, and the next check
                            // is scheduled only after sending; if buildRequest throws because the
                            // user is not logged in, the connection is reset and the heartbeat
                            // stops.
                            SocketRequest request = buildRequest(FRAME_HEARTBEAT, null, null, null);
                            sendRequest(request, false);

                            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD_MS);
                        } catch (MatrixError error) {
                            resetConnection();
                        }
                    }
                    break;
                case MSG_RECONNECT:
                    // A connect started meanwhile, for example by subscribe, leaves the state not
                    // Disconnected, so no second socket is opened.
                    if (getState() == State.Disconnected)
                        connect();
                    break;
            }
        }
    };

    private WebSocket socket;
    /**
     * A read timeout of 0 disables it, so an idle socket is not closed by the client between
     * heartbeats.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    private final Request request;

    SocketManager() {
        // Reads the core configuration, so Matrix.init must already have run.
        String url = MatrixCore.sConfiguration.getGatewayAddress();
        request = new Request.Builder().url(url).build();
        state = State.Disconnected;
        frameSeqId = SocketRequest.INIT_SEQUENCE;
    }

    /**
     * Returns whether the state actually changed; connect and disconnect rely on this so a
     * repeated call does nothing.
     */
    private synchronized boolean setState(State state) {
        boolean changed = this.state != state;
        this.state = state;
        return changed;
    }

    private synchronized State getState() {
        return state;
    }

    /**
     * After connect the state is Connecting rather than Connected, so the frame is queued and sent
     * after login; when already connected it is sent at once, and the reply reaches the callback
     * on the main thread.
     */
    public void subscribe(Topic topic, MatrixCallback<Void> callback) {
        if (getState() == State.Disconnected)
            connect();

        try {
            SocketRequest frame = buildRequest(FRAME_SUBSCRIBE, topic.subDomain, topic, callback);
            sendRequest(frame, true);
        } catch (MatrixError error) {
            callback.error(error);
        }
    }

    public void unsubscribe(Topic topic, MatrixCallback<Void> callback) {
        if (getState() == State.Disconnected)
            connect();

        try {
            SocketRequest frame = buildRequest(FRAME_UNSUBSCRIBE, topic.subDomain, topic, callback);
            sendRequest(frame, true);
        } catch (MatrixError error) {
            callback.error(error);
        }
    }

    private SocketRequest buildRequest(String name, String subDomain, Object payload, MatrixCallback<Void> callback) throws MatrixError {
        // Fails before anything is queued, and a signature is built from the current access token
        // for every frame.
        if (!Matrix.accountManager().isLogin())
            throw new MatrixError(MatrixError.NO_LOGIN, "Login required");

        SocketRequest request = new SocketRequest(name);
        if (subDomain != null)
            request.setSubDomain(subDomain);
        request.setSignature(new MatrixSignature(AccountStorage.TokenType.Access.restore()));
        request.setPayload(payload);
        request.setCallback(callback);
        return request;
    }

    private void sendRequest(SocketRequest request, boolean cache) {
        // Frames built with cache false, namely login and heartbeat, are dropped when not
        // connected; cached frames get their sequence id only when flushed.
        if (getState() != State.Connected) {
            if (cache)
                mPendingRequestQueue.put(mPendingRequestQueue.size(), request);
            return;
        }

        int seqId = frameSeqId++;
        request.setSeqId(seqId);
        mRequestQueue.put(seqId, request);

        String json = request.toJson();
        LogUtil.d(TAG, "send request: " + json);
        socket.send(json);
    }

    private void connect() {
        // A call while already Connecting returns here, so only one socket is opened per attempt.
        if (!setState(State.Connecting))
            return;

        LogUtil.d(TAG, "connect");
        // Closes the previous socket with the normal code before the field is replaced, which lets
        // that socket's onClosed tell it apart from the new one.
        resetConnection();
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                LogUtil.d(TAG, "onOpen: " + webSocket.toString());
                setState(State.Connected);
                handler.removeMessages(MSG_HEARTBEAT);
                handler.removeMessages(MSG_RECONNECT);

                // A later failure then retries with no delay, as the first reconnect after a good
                // connection should.
                retryDelay = 0;
                login();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handleMessage(text);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                LogUtil.d(TAG, "onClose: code(" + code + ") reason(" + reason + ")");
                for (ConnectionListener listener: mConnectionListeners) {
                    listener.onDisconnected();
                }

                // An abnormal close always reconnects; a normal close changes the state only when
                // it comes from the current socket, so closing a replaced socket in
                // resetConnection does not mark the new one as disconnected.
                if (code != WS_CLOSE_NORMAL) {
                    setState(State.Disconnected);
                    reconnect();
                } else if (webSocket == socket) {
                    setState(State.Disconnected);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                LogUtil.d(TAG, "onFailure: exception(" + t.getClass() + ") message(" + t.getMessage() + ")");
                // Only I/O failures trigger a reconnect; any other throwable leaves the state
                // unchanged.
                if (t instanceof IOException) {
                    setState(State.Disconnected);
                    reconnect();
                }
            }
        });
    }

    private void resetConnection() {
        handler.removeMessages(MSG_HEARTBEAT);
        if (socket != null)
            socket.close(WS_CLOSE_NORMAL, "Reset connection");
        handler.removeMessages(MSG_RECONNECT);
    }

    private void reconnect() {
        // A reconnect already scheduled is not duplicated.
        if (handler.hasMessages(MSG_RECONNECT))
            return;

        // Schedules with the current delay, then grows it; starting from 0, the delays are 0, 2,
        // 4, 8 and 16 seconds, then 16 seconds for every later attempt.
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, retryDelay);
        if (retryDelay == 0)
            retryDelay = BASE_RETRY_DELAY_MS;
        else if (retryDelay < MAX_RETRY_DELAY_MS)
            retryDelay *= 2;
    }

    /**
     * Unlike a failure, this schedules no reconnect; the next subscribe or unsubscribe connects
     * again.
     */
    private void disconnect() {
        if (!setState(State.Disconnected))
            return;

        LogUtil.d(TAG, "disconnect");
        retryDelay = 0;
        resetConnection();
    }

    private void login() {
        if (getState() != State.Connected)
            return;

        Map<String, Object> payload = new HashMap<>();
        // The server is given the heartbeat period in seconds, here 120.
        payload.put("keepAlive", TimeUnit.MILLISECONDS.toSeconds(HEARTBEAT_PERIOD_MS));

        try {
            SocketRequest request = buildRequest(FRAME_LOGIN, null, payload, null);
            sendRequest(request, false);
        } catch (MatrixError error) {
            resetConnection();
        }
    }

    private void handleMessage(String json) {
        final SocketMessage message = new Gson().fromJson(json, SocketMessage.class);
        MatrixCallback callback = null;
        // Pushed frames carry no id of a request in the queue, because getSeqId returns -1 when
        // the id is absent and -1 is never put there, so they have no callback.
        SocketRequest request = mRequestQueue.remove(message.getSeqId());
        if (request != null)
            callback = request.getCallback();

        final String name = message.getName();
        final int errCode = message.getErrCode();
        LogUtil.d(TAG, "handleMessage: name(" + name + ") errCode(" + errCode + ") callback(" + callback + ")");

        final MatrixCallback<Void> finalCallback;
        switch (name) {
            case "loginWithSign":
                handleLogin(message, callback);
                break;
            case "heartbeat":
                handleHeartbeat(message);
                break;
            case "classData":
                // Pushed data is parsed on the listener thread and handed to the handler; the
                // receiver field is read only when the runnable runs, and frames with a non-zero
                // error code are dropped.
                if (errCode == 0) {
                    final ClassData classData = new Gson().fromJson(message.getPayload(), ClassData.class);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mClassDataReceiver != null)
                                mClassDataReceiver.onReceive(classData);
                        }
                    });
                }
                break;
            case "deviceData":
                if (errCode == 0) {
                    final TopicData deviceData = new Gson().fromJson(message.getPayload(), TopicData.class);
                    deviceData.setSubDomain(message.getSubDomain());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDeviceDataReceiver != null)
                                mDeviceDataReceiver.onReceive(deviceData);
                        }
                    });
                }
                break;
            case "customData":
                if (message.getErrCode() == 0) {
                    final TopicData customData = new Gson().fromJson(message.getPayload(), TopicData.class);
                    customData.setSubDomain(message.getSubDomain());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCustomDataReceiver != null)
                                mCustomDataReceiver.onReceive(customData);
                        }
                    });
                }
                break;
            // Subscribe, unsubscribe and any unknown name all complete the waiting callback on the
            // main thread: success with null on error code 0, otherwise the error parsed from the
            // payload.
            case "subscribe":
            case "unSubscribe":
            default:
                if (callback != null) {
                    finalCallback = callback;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (errCode == 0)
                                finalCallback.success(null);
                            else
                                finalCallback.error(message.getError());
                        }
                    });
                }
                break;
        }
    }

    private void handleHeartbeat(SocketMessage message) {
        // A good reply moves the timeout window forward; an error reply forces a reconnect without
        // waiting for the timeout.
        if (message.getErrCode() == 0) {
            lastHeartBeatResponse = System.currentTimeMillis();
        } else {
            setState(State.Disconnected);
            reconnect();
        }
    }

    /**
     * Runs on the listener thread, not through the handler; the login frame is built with a null
     * callback, so callback is normally null here.
     */
    private void handleLogin(SocketMessage message, MatrixCallback callback) {
        switch (message.getErrCode()) {
            case 0:
                if (callback != null)
                    callback.success(null);

                lastHeartBeatResponse = System.currentTimeMillis();
                handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD_MS);

                // The state is now Connected, so each pending frame is really sent and receives a
                // fresh sequence id.
                for (SocketRequest request: mPendingRequestQueue.values()) {
                    sendRequest(request, false);
                }
                mPendingRequestQueue.clear();
                for (ConnectionListener listener: mConnectionListeners) {
                    listener.onConnected();
                }

                break;
            // access token expired
            case ErrorCodeUtil.ERR_EXPIRE_ACCESS:
                // The token is refreshed synchronously and login is retried with a new signature;
                // if the refresh fails, the socket is closed and no reconnect is scheduled.
                try {
                    LogUtil.d(TAG, "updateAccessToken");
                    Matrix.accountManager().updateAccessToken();
                    login();
                } catch (MatrixError error) {
                    disconnect();
                }
                break;
            default:
                // Any other login error disconnects without a reconnect.
                disconnect();
                break;

        }
    }

    /**
     * Each receiver slot holds one receiver; setting another replaces it, and null stops delivery
     * for that kind of data.
     */
    void setClassDataReceiver(MatrixReceiver<ClassData> receiver) {
        mClassDataReceiver = receiver;
    }

    void setDeviceDataReceiver(MatrixReceiver<TopicData> receiver) {
        mDeviceDataReceiver = receiver;
    }

    void setCustomDataReceiver(MatrixReceiver<TopicData> receiver) {
        mCustomDataReceiver = receiver;
    }

    void addConnectionListener(ConnectionListener listener) {
        mConnectionListeners.add(listener);
    }

    void removeConnectionListener(ConnectionListener listener) {
        mConnectionListeners.remove(listener);
    }
}
