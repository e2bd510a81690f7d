// Stand-in for the Matrix cloud's device services, as galbetia.matrix.privatization.app.BindManager and OTAManager call
// them: zc-bind (listDevicesExt, bindDevice, unbindDevice, modifyDevice, sendToDevice, which passes the command to the
// simulated speaker and its answer back) and zc-ota (checkUpdate offers each speaker the firmware `firmware`,
// confirmUpdate installs it).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class CloudBind extends StandInServer.Router {
    /** The newest firmware of the speakers. */
    public String firmware = "1.1.0";

    private final StandInServer server;
    private final List<String> tasks = new ArrayList<>(); // upgrade task id - 1 -> physical id

    CloudBind(StandInServer server) {
        this.server = server;
    }

    @Override
    protected JsonElement answer(String api, JsonObject req, HttpExchange ex, byte[] body) throws StandInServer.Fail {
        long user;
        synchronized (server.account) {
            user = server.account.session(ex.getRequestHeaders(), false).user.userId;
        }
        Speakers speakers = server.speakers;
        synchronized (speakers) {
            JsonObject out = new JsonObject();
            if (api.equals("listDevicesExt")) {
                JsonArray list = new JsonArray();
                for (Speaker s : speakers.all.values()) {
                    if (s.ownerId == user) {
                        list.add(device(s));
                    }
                }
                out.add("devices", list);
                return out;
            }
            String id = req.has("physicalDeviceId") ? req.get("physicalDeviceId").getAsString() : req.get("deviceId").getAsString();
            if (api.equals("bindDevice")) {
                Speaker s = speakers.byPhysicalId(id);
                if (s == null || s.ownerId != 0 && s.ownerId != user) {
                    throw new StandInServer.Fail(3806, "设备不存在或已被绑定", "device not found or bound to another user");
                }
                s.ownerId = user;
                if (req.has("name")) {
                    s.name = req.get("name").getAsString();
                }
                out.add("device", device(s));
                return out;
            }
            Speaker s = speakers.own(user, id);
            switch (api) {
            case "unbindDevice":
                s.ownerId = 0;
                return out;
            case "modifyDevice":
                s.name = req.get("name").getAsString();
                return out;
            case "sendToDevice":
                JsonObject reply = s.online ? s.answer(new JsonParser().parse(new String(Base64.getDecoder()
                        .decode(req.get("payload").getAsString()), StandardCharsets.UTF_8)).getAsJsonObject()) : null;
                if (reply == null) {
                    throw new StandInServer.Fail(3808, "设备不在线或不支持该命令", "device offline or unknown command");
                }
                if (!s.online) { // NetReconfig: 设备等待重新配网
                    speakers.nearby = s;
                }
                out.addProperty("deviceResponse", Base64.getEncoder().encodeToString(reply.toString().getBytes(StandardCharsets.UTF_8)));
                out.addProperty("msgCode", req.get("messageCode").getAsString());
                return out;
            case "checkUpdate":
                out.addProperty("currentVersion", s.firmware);
                out.addProperty("update", firmware.equals(s.firmware) ? 0 : 1);
                if (!firmware.equals(s.firmware)) {
                    tasks.add(id);
                    out.addProperty("taskId", tasks.size());
                    out.addProperty("status", 0);
                    out.addProperty("targetVersion", firmware);
                }
                return out;
            case "confirmUpdate":
                int task = req.get("taskId").getAsInt();
                if (task < 1 || task > tasks.size() || !tasks.get(task - 1).equals(id)) {
                    throw new StandInServer.Fail(3002, "升级任务不存在", "no upgrade task " + task + " for " + id);
                }
                s.firmware = firmware;
                return out;
            default:
                throw new StandInServer.Fail(3003, "不支持的接口", "no API " + api);
            }
        }
    }

    /** The speaker as a model.Device. */
    private static JsonObject device(Speaker s) {
        JsonObject d = new JsonObject();
        d.addProperty("physicalDeviceId", s.physicalId);
        d.addProperty("name", s.name);
        d.addProperty("subDomainId", 46);
        d.addProperty("subDomainName", "46");
        d.addProperty("ownerId", s.ownerId);
        d.addProperty("status", s.online);
        return d;
    }
}
