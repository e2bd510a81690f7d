/*
 * Parses one JSON reply from a sound box into a result object, or wraps a MatrixError, and keeps
 * night-mode times that can be read from or written to the local DeviceSetting table. The String
 * constructor stores the raw reply and sends it through fromJson, which switches on the "Cmd"
 * value and fills only the fields that command carries, leaving the rest at their defaults. A
 * parse failure is recorded in errorCode and errorMessage rather than thrown, so callers check
 * isSuccess before reading any getter.
 */
package com.bosch.smartlife.device;

import galbetia.matrix.MatrixError;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bosch.smartlife.DataBase.SmartSoundDatabaseHelper;
import com.bosch.smartlife.SmartSoundApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundBoxResult {
    public static final int PLAY_STATUS_PAUSE = 0;
    public static final int PLAY_STATUS_PLAY = 1;
    public static final String CHARGING_STATUS_CHARGING = "charing";
    public static final String CHARGING_STATUS_NO_CHARGING = "notcharing";
    public static final String CHARGING_STATUS_FULL = "batteriescharged";
    public static final String STATUS_CONNECT = "connect";
    public static final String CONTROL_RESULT_SUCCESS = "success";
    public static final String BLUETOOTH_STATUS_CONNECT = "connect";
    public static final int MAX_BATTERY_CAPACITY = 5;
    /**
     * Zero means success; both constructors set it to a nonzero value on failure, and isSuccess
     * simply compares it with zero.
     */
    private int errorCode = 0;
    private String errorMessage;
    private String cmd;
    private boolean isMicOn;
    private int volume;
    private boolean isBluetoothPair;
    private boolean isNightMode;
    private String nightModeStart;
    private String nightModeEnd;
    private int playStatus;
    private String songName;
    private String album;
    private int batteryCapacity;
    private String chargingStatus;
    private String firmwareVersion;
    private String ssid;
    private int wifiStrength;
    private String controlResult;
    private String bluetoothStatus;
    private String uuid;
    /**
     * The unparsed reply text, kept even when parsing fails so callers can inspect it.
     */
    private String mResponseMsg;
    private String wifiMac;
    private String BtMac;
    private String wifiStat;

    /**
     * The error path: no JSON is parsed, so every device field keeps its default (null, 0 or
     * false).
     */
    public SoundBoxResult(MatrixError e) {
        errorCode = e.getErrorCode();
        errorMessage = e.getMessage();
    }

    public SoundBoxResult(String jsonString) {
        mResponseMsg = jsonString;
        fromJson(jsonString);
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public String getBtMac() {
        return BtMac;
    }

    public boolean isMicOn() {
        return isMicOn;
    }

    public int getVolume() {
        return volume;
    }
    public boolean isBluetoothPair() {
        return isBluetoothPair;
    }
    public boolean isNightMode() {
        return isNightMode;
    }
    public int getPlayStatus() {
        return playStatus;
    }

    public String getSongName() {
        return songName;
    }
    public String getAlbum() {
        return album;
    }

    public int getBatteryCapacity() {
        return batteryCapacity;
    }

    public String getChargingStatus() {
        return chargingStatus;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Every lookup uses getString or getInt, which throw JSONException when a key is missing or
     * has the wrong type. A reply lacking any expected key therefore ends parsing early, and
     * fields assigned before that point keep their values. An unrecognised "Cmd" sets nothing
     * beyond cmd.
     */
    private void fromJson(String jsonString) {
        try {
            JSONObject jo = new JSONObject(jsonString);
            cmd = jo.getString("Cmd");
            if (cmd.equals("WifiStat")) {
                wifiStat = jo.getString("Result");
                wifiStrength = jo.getInt("strength");
                ssid = jo.getString("ssid");
            } else if (cmd.equals("DevInfo")) {
                // Any value other than "play", such as "pause" or "stop", maps to
                // PLAY_STATUS_PAUSE.
                playStatus = "play".equals(jo.getString("PlayControl")) ? PLAY_STATUS_PLAY : PLAY_STATUS_PAUSE;
                isMicOn = "on".equals(jo.getString("MicControl"));
                // VolControl arrives as a string, so it is read with getString and then converted,
                // e.g. "35" becomes 35.
                volume = Integer.parseInt(jo.getString("VolControl"));
                isBluetoothPair = "on".equals(jo.getString("BtPair"));
                wifiMac = jo.getString("WifiMac");
                BtMac = jo.getString("BtMac");
                uuid = jo.getString("UUID");
                // The NightMode text is parsed into the flag and the two times by
                // getNightModeInfo.
                String nightModeInfo = jo.getString("NightMode");
                getNightModeInfo(nightModeInfo);
            } else if (cmd.equals("BatteryCapacity")) {
                batteryCapacity = jo.getInt("Result");
            } else if (cmd.equals("CharingStatus")) {
                chargingStatus = jo.getString("Result");
            } else if (cmd.equals("FirmwareVersion")) {
                firmwareVersion = jo.getString("Result");
            } else if (cmd.equals("MicControl")) {
                // These command acknowledgements share controlResult, so its value means only
                // whatever the last parsed command returned.
                controlResult = jo.getString("Result");
            } else if (cmd.equals("VolControl")) {
                controlResult = jo.getString("Result");
            } else if (cmd.equals("NightMode")) {
                controlResult = jo.getString("Result");
            } else if (cmd.equals("OtaStat")) {
                controlResult = jo.getString("Result");
            } else if (cmd.equals("SelfCheckStatus")) {
                controlResult = jo.getString("Result");
            } else if (cmd.equals("BtPair")) {
                controlResult = jo.getString("Result");
            } else if (cmd.equals("PlayControl")) {
                controlResult = jo.getString("Result");
            } else if (cmd.equals("BtStatus")) {
                bluetoothStatus = jo.getString("Result");
            }else if (cmd.equals("PlayInfo")){
                // PlayInfo reads the play state directly as an integer instead of mapping a word
                // as DevInfo does.
                playStatus = jo.getInt("PlayStat");
                songName = jo.getString("SongName");
                album = jo.getString("Album");
            }else if(cmd.equals("NetReconfig")){
                controlResult = jo.getString("Result");
            }
        } catch (JSONException e) {
            // Parse errors land here and make isSuccess return false.
            this.errorCode = -20000;
            this.errorMessage = e.getMessage();
        }
    }

    /**
     * Sets isNightMode, nightModeStart and nightModeEnd together, keeping only hours and minutes.
     */
    private void getNightModeInfo(String text) {
        // Expected form: "on#HH:mm:ss#HH:mm:ss"; anything else means night mode is off
        Pattern p = Pattern.compile("on#(\\d{2}):(\\d{2}):\\d{2}#(\\d{2}):(\\d{2}):\\d{2}");
        Matcher m = p.matcher(text);
        // find() accepts the pattern anywhere in the text; "on#23:30:00#07:15:00" gives start
        // "23:30" and end "07:15", with the seconds dropped.
        if (m.find()) {
            isNightMode = true;
            nightModeStart = String.format("%s:%s", m.group(1), m.group(2));
            nightModeEnd = String.format("%s:%s", m.group(3), m.group(4));
        } else {
            // Without a match, for example "off", the times fall back to 22:00 and 06:00 so the
            // getters still return values.
            isNightMode = false;
            nightModeStart = "22:00";
            nightModeEnd = "06:00";
        }
    }

    public String getResponseMsg() {
        return mResponseMsg;
    }

    /**
     * Covers both the MatrixError constructor and JSON parse failures.
     */
    public boolean isSuccess() {
        return errorCode == 0;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getWifiStrength() {
        return wifiStrength;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getControlResult() {
        return controlResult;
    }

    public String getBluetoothStatus() {
        return bluetoothStatus;
    }

    public String getUUID() {
        return uuid;
    }

    public String getNightModeStart() {
        return nightModeStart;
    }

    public String getNightModeEnd() {
        return nightModeEnd;
    }

    public String getWifiStat() {
        return wifiStat;
    }

    /**
     * Replaces the night-mode times parsed from the reply with the stored ones. When no row
     * exists, the parsed or default times are kept.
     */
    public void loadSettingFromDB(String physicalId){
        SmartSoundDatabaseHelper helper = new SmartSoundDatabaseHelper(SmartSoundApplication.getInstance());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from DeviceSetting where physicalId=?", new String[]{physicalId});
        // Only the first matching row is read.
        if(cursor.moveToNext()){
            nightModeStart = cursor.getString(cursor.getColumnIndex("startTime"));
            nightModeEnd = cursor.getString(cursor.getColumnIndex("endTime"));
        }
        cursor.close();
        db.close();
    }

    /**
     * Works as an upsert keyed on physicalId. It tries an update first, and only when no row
     * matched does it insert the same values.
     */
    public void saveNightModeSetting(String deviceId,String startTime,String endTime){
        SmartSoundDatabaseHelper helper = new SmartSoundDatabaseHelper(SmartSoundApplication.getInstance());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("physicalId",deviceId);
        cv.put("startTime",startTime);
        cv.put("endTime",endTime);
        // The return value is the number of rows changed; zero means this device has no saved
        // setting yet.
        int affectRow = db.update("DeviceSetting",cv,"physicalId=?",new String[]{deviceId});
        if(affectRow == 0){
            db.insert("DeviceSetting",null,cv);
        }
        db.close();
    }

}
