// Stand-in for the smart speaker itself (a device): its state, and its answers to the commands of the app's
// device.SoundBox, {"Msgcode":65 (control) | 66 (state),"Cmd":...,"Action":...}, as the cloud's sendToDevice passes them.
package standin;

import com.google.gson.JsonObject;

public class Speaker {
    public String physicalId, uuid, name, nightStart = "22:00", nightEnd = "06:00", songId, songName = "", album = "", ssid,
            firmware = "1.0.0", wifiMac, btMac;
    public long ownerId;
    public boolean online = true, mic = true, bluetooth, nightMode, playing, charging;
    /** volume 0..100, Wi-Fi level 0 (weakest) .. 4 (strongest), battery 0..5 */
    public int volume = 50, strength = 3, battery = 4;

    /** Plays a song, as the speaker does when the cloud or the app asks it to. */
    public synchronized void play(String songId, String songName, String album) {
        this.songId = songId;
        this.songName = songName;
        this.album = album;
        playing = true;
    }

    /** The answer to one command, or null for a command the speaker does not know. */
    synchronized JsonObject answer(JsonObject command) {
        String cmd = command.get("Cmd").getAsString(), action = command.has("Action") ? command.get("Action").getAsString() : "";
        JsonObject r = new JsonObject();
        r.addProperty("Cmd", cmd);
        String result = "success";
        switch (cmd) {
        case "NetReconfig": // 等待重新配网
            online = false;
            break;
        case "PlayControl":
            playing = "play".equals(action);
            break;
        case "VolControl":
            volume = Integer.parseInt(action);
            break;
        case "NightMode": // on#HH:mm:ss#HH:mm:ss 或 off
            String[] on = action.split("#");
            nightMode = on.length == 3 && "on".equals(on[0]);
            if (nightMode) {
                nightStart = on[1].substring(0, 5);
                nightEnd = on[2].substring(0, 5);
            }
            break;
        case "BtPair":
            bluetooth = "open".equals(action);
            break;
        case "MicControl":
            mic = "on".equals(action);
            break;
        case "WifiStat":
            r.addProperty("strength", strength);
            r.addProperty("ssid", ssid);
            result = "connect";
            break;
        case "PlayInfo":
            r.addProperty("PlayStat", playing ? 1 : 0);
            r.addProperty("SongName", songName);
            r.addProperty("Album", album);
            return r;
        case "CharingStatus":
            result = !charging ? "notcharing" : battery == 5 ? "batteriescharged" : "charing";
            break;
        case "BatteryCapacity":
            r.addProperty("Result", battery);
            return r;
        case "FirmwareVersion":
            result = firmware;
            break;
        case "BtStatus":
            result = bluetooth ? "connect" : "disconnect";
            break;
        case "DevInfo":
            r.addProperty("PlayControl", playing ? "play" : "pause");
            r.addProperty("MicControl", mic ? "on" : "off");
            r.addProperty("VolControl", Integer.toString(volume));
            r.addProperty("BtPair", bluetooth ? "on" : "off");
            r.addProperty("WifiMac", wifiMac);
            r.addProperty("BtMac", btMac);
            r.addProperty("UUID", uuid);
            r.addProperty("NightMode", nightMode ? "on#" + nightStart + ":00#" + nightEnd + ":00" : "off");
            return r;
        case "SelfCheckStatus": // 自检正常, 无进行中的升级
        case "OtaStat":
            break;
        default:
            return null;
        }
        r.addProperty("Result", result);
        return r;
    }
}
