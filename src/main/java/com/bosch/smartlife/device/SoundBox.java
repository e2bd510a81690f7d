/*
 * Sends control commands and state queries to one device, named by its physical ID, and passes
 * each reply to a callback supplied by the caller. Each public action method only picks a message
 * code, a command name and an optional action value, then calls sendCommand. sendCommand builds
 * the JSON payload on a new thread and sends it through the Matrix bind manager. Methods return
 * this right after starting that thread, so chained calls do not wait for replies, and no order
 * between their sends or callbacks is enforced here.
 */
package com.bosch.smartlife.device;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixMessage;
import galbetia.matrix.privatization.app.BindManager;
import galbetia.matrix.privatization.app.Matrix;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundBox {

    /** 网络重新配置 */
    public static final String COMMAND_NET_RECONFIG = "NetReconfig";

    /** 播放控制 */
    public static final String COMMAND_PLAY = "PlayControl";

    /** 音量控制 */
    public static final String COMMAND_VOLUME = "VolControl";

    /** 夜间模式 */
    public static final String COMMAND_NIGHT_MODE = "NightMode";

    /** 蓝牙配对 */
    public static final String COMMAND_BLUETOOTH_PAIR = "BtPair";

    /** 静音功能 */
    public static final String COMMAND_MIC = "MicControl";

    // 状态

    /** wifi 状态 */
    public static final String COMMAND_WIFI_STATE = "WifiStat";

    /** 播放信息 */
    public static final String COMMAND_PLAY_INFO = "PlayInfo";

    /** 充电状态 */
    public static final String COMMAND_CHARGING_STATUS = "CharingStatus";

    /** 当前电量 */
    public static final String COMMAND_BATTERY_CAPACITY = "BatteryCapacity";

    /** 固件版本 */
    public static final String COMMAND_FIRMWARE_VERSION = "FirmwareVersion";

    /** 自检状态 */
    public static final String COMMAND_SELF_CHECK_STATUE = "SelfCheckStatus";

    /** 设备信息 */
    public static final String COMMAND_DEVICE_INFO = "DevInfo";

    /** OTA状态 */
    public static final String COMMAND_OTA_STATUS = "OtaStat";

    /** 蓝牙状态 */
    public static final String COMMAND_BLUETOOTH_STATUS = "BtStatus";

    /**
     * Control commands are sent with message code 65 and state queries with 66. The same code goes
     * into both the JSON Msgcode field and the MatrixMessage.
     */
    private static final int MSG_CODE_CONTROL = 65;
    private static final int MSG_CODE_STATE = 66;

    public static final String COMMAND_VALUE_OPEN = "open";
    public static final String COMMAND_VALUE_CLOSE = "close";

    private static final String COMMAND_VALUE_ON = "on";
    private static final String COMMAND_VALUE_OFF = "off";

    private static final String COMMAND_VALUE_START = "start";

    private static final String COMMAND_VALUE_PLAY = "play";
    private static final String COMMAND_VALUE_PAUSE = "pause";

    public static final int TYPE_WHITE = 1;
    public static final int TYPE_BLACK = 2;

    /**
     * The only per-instance state. It is set once by the constructor and used as the target of
     * every send.
     */
    private String mPhysicalID;

    public static int getType(String physicalID) {
        // The seventh character (index 6) decides the type: 'W' gives TYPE_WHITE, and anything
        // else or a null ID gives TYPE_BLACK. A non-null ID shorter than seven characters throws
        // StringIndexOutOfBoundsException.
        if (physicalID != null && physicalID.charAt(6) == 'W') {
            return TYPE_WHITE;
        } else {
            return TYPE_BLACK;
        }
    }

    public SoundBox(String physicalID) {
        mPhysicalID = physicalID;
    }

    public static SoundBox createInstance(String physicalID) {
        return new SoundBox(physicalID);
    }

    public SoundBox netReconfig(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_CONTROL, COMMAND_NET_RECONFIG, COMMAND_VALUE_START, callback);
        return this;
    }

    public SoundBox play(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_CONTROL, COMMAND_PLAY, COMMAND_VALUE_PLAY, callback);
        return this;
    }

    public SoundBox pause(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_CONTROL, COMMAND_PLAY, COMMAND_VALUE_PAUSE, callback);
        return this;
    }

    public SoundBox setVolume(int newValue, ISoundBoxCallback callback) {
        // The volume is sent as decimal text with no range check here, so 35 becomes the action
        // "35".
        sendCommand(MSG_CODE_CONTROL, COMMAND_VOLUME, Integer.toString(newValue), callback);
        return this;
    }

    public SoundBox setNightMode(boolean status, String from, String to, ISoundBoxCallback callback) {
        // from and to are expected as HH:mm and get ":00" appended. Turning it on from "22:00" to
        // "07:00" sends on#22:00:00#07:00:00, while off sends just "off" and ignores both times.
        String command = status ?
                String.format("%s#%s:00#%s:00", COMMAND_VALUE_ON, from, to) :
                COMMAND_VALUE_OFF;
        sendCommand(MSG_CODE_CONTROL, COMMAND_NIGHT_MODE, command, callback);
        return this;
    }

    public SoundBox setBluetooth(boolean status, ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_CONTROL, COMMAND_BLUETOOTH_PAIR, status ?
                COMMAND_VALUE_OPEN : COMMAND_VALUE_CLOSE, callback);
        return this;
    }

    public SoundBox setMic(boolean status, ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_CONTROL, COMMAND_MIC, status ?
                COMMAND_VALUE_ON : COMMAND_VALUE_OFF, callback);
        return this;
    }

    public SoundBox getWifiState(ISoundBoxCallback callback) {
        // State queries pass a null action, so their payload carries only Msgcode and Cmd.
        sendCommand(MSG_CODE_STATE, COMMAND_WIFI_STATE, null, callback);
        return this;
    }

    public SoundBox getPlayInfo(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_STATE, COMMAND_PLAY_INFO, null, callback);
        return this;
    }

    public SoundBox getCharingStatus(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_STATE, COMMAND_CHARGING_STATUS, null, callback);
        return this;
    }

    public SoundBox getBatteryCapacity(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_STATE, COMMAND_BATTERY_CAPACITY, null, callback);
        return this;
    }

    public SoundBox getFirmwareVersion(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_STATE, COMMAND_FIRMWARE_VERSION, null, callback);
        return this;
    }

    public SoundBox getSelfCheckStatus(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_STATE, COMMAND_SELF_CHECK_STATUE, null, callback);
        return this;
    }

    public SoundBox getDeviceInfo(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_STATE, COMMAND_DEVICE_INFO, null, callback);
        return this;
    }

    public SoundBox getOTAStatus(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_STATE, COMMAND_OTA_STATUS, null, callback);
        return this;
    }


    public SoundBox getBlueToothStatus(ISoundBoxCallback callback) {
        sendCommand(MSG_CODE_STATE, COMMAND_BLUETOOTH_STATUS, null, callback);
        return this;
    }

    private void sendCommand(int msgcode, String cmd, String action, ISoundBoxCallback callback) {
        // Each call starts its own thread, so building and sending the message never block the
        // calling thread.
        new Thread(() -> {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Msgcode", msgcode);
                jsonObject.put("Cmd", cmd);
                // A null or empty action is left out of the payload. A JSONException while filling
                // it is only logged, and whatever was put so far is still sent.
                if (action != null && !action.equals("")) {
                    jsonObject.put("Action", action);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("applog", "sendCommand: " + jsonObject.toString());

            // The JSON text is encoded with the platform default charset, and success decodes the
            // reply content the same way.
            MatrixMessage message = new MatrixMessage(msgcode, jsonObject.toString().getBytes());
            BindManager bindManager = Matrix.bindManager();
            // Sent with CLOUD_FIRST mode and an empty first argument. Both success and error
            // become a SoundBoxResult, built from the reply text or from the MatrixError, so the
            // callback receives one type either way.
            bindManager.sendDevice("", mPhysicalID, BindManager.Mode.CLOUD_FIRST, message, new MatrixCallback<MatrixMessage>() {
                @Override
                public void success(MatrixMessage message) {
                    String messageStr = new String(message.getContent());
                    SoundBoxResult result = new SoundBoxResult(messageStr);
                    // callback may be null, in which case the reply is only logged.
                    if (callback != null) {
                        callback.callback(result);
                    }
                    Log.d("applog", "getCMDCallback: " + messageStr);
                }

                @Override
                public void error(MatrixError error) {
                    SoundBoxResult result = new SoundBoxResult(error);
                    if (callback != null) {
                        callback.callback(result);
                    }
                    Log.d("applog", "getCMDCallback error: " + error.getMessage());
                }
            });
        }).start();
    }

    /**
     * A single-method interface, so callers can pass a lambda as the callback.
     */
    public interface ISoundBoxCallback {
        void callback(SoundBoxResult result);
    }
}
