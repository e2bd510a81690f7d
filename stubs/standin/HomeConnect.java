// Stand-in for Home Connect (a sign-in service for home appliances) behind the app's backend (/homeconnect/*):
// requestAuthorizeCode answers an authorise URL on the stand-in; opening it with a GET, as the phone's browser would,
// binds the user and makes an access token; getUserOauth gives it (null when unbound), unbindUserOauth drops it, and
// requestHCDevices lists the appliances of the account (stand-in data, one of each type 1 to 7).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HomeConnect extends Backend {
    /** Name and E-number of the appliance of type index + 1. */
    private static final String[][] APPLIANCES = {{"洗衣机", "WAU28PH0HK"}, {"干衣机", "WTX87M20HK"}, {"洗碗机", "SMS6ZCI49E"},
            {"烤箱", "HBG634BS1W"}, {"冰箱", "KGN56HI3P"}, {"咖啡机", "CTL636ES1"}, {"油烟机", "DWB97FM50W"}};
    private final Map<String, Long> codes = new HashMap<>();
    private final Map<Long, String> tokens = new HashMap<>();

    HomeConnect(StandInServer server) {
        super(server, "/homeconnect/requestAuthorizeCode", "/homeconnect/getUserOauth", "/homeconnect/unbindUserOauth",
                "/homeconnect/requestHCDevices", "/homeconnect/authorize");
    }

    @Override
    protected synchronized JsonElement answer(String path, long user, JsonObject req, HttpExchange ex, byte[] body) throws StandInServer.Fail {
        JsonObject out = new JsonObject();
        switch (path) {
        case "/homeconnect/requestAuthorizeCode":
            String code = UUID.randomUUID().toString().replace("-", "");
            codes.put(code, user);
            out.addProperty("url", server.url() + "/homeconnect/authorize?code=" + code);
            return out;
        case "/homeconnect/authorize": // the user signs in to Home Connect and allows the app
            Long who = codes.remove(String.valueOf(ex.getRequestURI().getQuery()).replace("code=", ""));
            if (who == null) {
                throw new StandInServer.Fail(3004, "授权码无效", "unknown authorise code");
            }
            tokens.put(who, UUID.randomUUID().toString().replace("-", ""));
            return null;
        case "/homeconnect/getUserOauth":
            out.addProperty("accessToken", tokens.get(user));
            return out;
        case "/homeconnect/unbindUserOauth":
            tokens.remove(user);
            return null;
        default: // requestHCDevices
            if (!req.has("accessToken") || !req.get("accessToken").getAsString().equals(tokens.get(user))) {
                throw new StandInServer.Fail(4003, "Home Connect 授权无效", "bad Home Connect access token");
            }
            JsonArray list = new JsonArray();
            for (int i = 0; i < APPLIANCES.length; i++) {
                JsonObject a = new JsonObject();
                a.addProperty("name", APPLIANCES[i][0]);
                a.addProperty("enumber", APPLIANCES[i][1]);
                a.addProperty("type", i + 1);
                list.add(a);
            }
            return list;
        }
    }
}
