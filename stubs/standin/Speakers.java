// Stand-in for the speakers in the field (devices) and for the app backend's device paths (/speaker/network/getAuthCode,
// /bosch/v1/bindStatus, /SpeakerBoxInfo/queryByDeviceId, /speaker/network/deviceUnbind). A speaker in pairing mode next
// to the phone hears the Wi-Fi provisioning of the AINetSmartConfig stand-in at POST /standin/provision
// {ssid,password,userId,authCode}, joins the Wi-Fi and binds itself to that user under that auth code.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Speakers extends Backend {
    /** The speaker in pairing mode next to the phone, which the next provisioning reaches (null: a new one). */
    public Speaker nearby;
    /** The password of the Wi-Fi; a speaker given another one never comes online (null: any). */
    public String wifiPassword;

    final Map<String, Speaker> all = new LinkedHashMap<>();
    private final Map<String, Long> codes = new HashMap<>();     // auth code -> the user it was given to
    private final Map<String, Speaker> bound = new HashMap<>();  // auth code -> the speaker that bound under it

    Speakers(StandInServer server) {
        super(server, "/speaker/network/getAuthCode", "/bosch/v1/bindStatus", "/SpeakerBoxInfo/queryByDeviceId",
                "/speaker/network/deviceUnbind", "/standin/provision");
        server.route(new CloudBind(server), "/zc-bind/", "/zc-ota/");
    }

    /** A new online speaker bound to user, as if added over Wi-Fi. */
    public synchronized Speaker add(long userId) {
        int n = all.size() + 1;
        Speaker s = new Speaker();
        s.physicalId = String.format("BSH046B%05d", n);
        s.uuid = UUID.randomUUID().toString().replace("-", "");
        s.wifiMac = String.format("02:46:00:00:%02X:%02X", n >> 8, n & 255);
        s.btMac = String.format("02:46:01:00:%02X:%02X", n >> 8, n & 255);
        s.name = s.physicalId;
        s.ssid = "Home";
        s.ownerId = userId;
        all.put(s.physicalId, s);
        return s;
    }

    public synchronized Speaker byPhysicalId(String id) {
        return all.get(id);
    }

    public synchronized Speaker byUuid(String uuid) {
        for (Speaker s : all.values()) {
            if (s.uuid.equals(uuid)) {
                return s;
            }
        }
        return null;
    }

    /** The speaker of that physical id if it is user's. */
    synchronized Speaker own(long user, String physicalId) throws StandInServer.Fail {
        Speaker s = all.get(physicalId);
        if (s == null || s.ownerId != user) {
            throw new StandInServer.Fail(3807, "设备不存在或未绑定", "no device " + physicalId + " bound to user " + user);
        }
        return s;
    }

    @Override
    protected synchronized JsonElement answer(String path, long user, JsonObject req, HttpExchange ex, byte[] body) throws StandInServer.Fail {
        JsonObject data = new JsonObject();
        if (path.equals("/standin/provision")) { // the speaker: joins the Wi-Fi, then binds itself
            Speaker s = nearby != null ? nearby : add(0);
            nearby = null;
            String code = req.get("authCode").getAsString();
            s.online = wifiPassword == null || wifiPassword.equals(req.get("password").getAsString());
            if (s.online && codes.containsKey(code) && codes.get(code).toString().equals(req.get("userId").getAsString())) {
                s.ssid = req.get("ssid").getAsString();
                if (s.ownerId == 0) {
                    s.ownerId = codes.get(code);
                }
                bound.put(code, s);
            }
            return null;
        }
        if (user == 0) {
            throw new StandInServer.Fail(3501, "未登录", "X-Zc-User-Id required");
        }
        switch (path) {
        case "/speaker/network/getAuthCode":
            String code = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            codes.put(code, user);
            data.addProperty("userId", Long.toString(user));
            data.addProperty("authCode", code);
            return data;
        case "/bosch/v1/bindStatus":
            Speaker s = bound.get(req.get("authCode").getAsString());
            if (s != null && s.ownerId != user) {
                throw new StandInServer.Fail(2502, "设备已被其他用户绑定", "the speaker is bound to another user");
            }
            data.addProperty("physicalId", s == null ? null : s.physicalId);
            return data;
        case "/SpeakerBoxInfo/queryByDeviceId":
            data.addProperty("uuid", own(user, req.get("physicalDeviceId").getAsString()).uuid);
            return data;
        default: // deviceUnbind: ends the speaker's authorisations
            Speaker u = byUuid(req.get("uuid").getAsString());
            if (u == null || u.ownerId != 0 && u.ownerId != user) {
                throw new StandInServer.Fail(3807, "设备不存在或未绑定", "no such device of this user");
            }
            u.ownerId = 0;
            bound.values().removeIf(b -> b == u);
            return null;
        }
    }
}
