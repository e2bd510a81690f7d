// Stand-in for the Taobao authorisation behind the app's backend (/taobao/oauth2/*): requestAuthorizeCode answers
// {"redirect_url":...} with no envelope (as data.TaoBaoBindResult reads it); opening that URL with a GET, as the phone's
// browser would, binds the user and makes a session key; getSessionKey gives it (null when unbound), unbind drops it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Taobao extends Backend {
    private final Map<Long, String> keys = new HashMap<>();

    Taobao(StandInServer server) {
        super(server, "/taobao/oauth2/getSessionKey", "/taobao/oauth2/unbind", "/taobao/oauth2/requestAuthorizeCode", "/taobao/authorize");
    }

    /** What opening the authorise URL does: binds the user, returns the new session key. */
    public synchronized String bind(long userId) {
        String key = UUID.randomUUID().toString().replace("-", "");
        keys.put(userId, key);
        return key;
    }

    public synchronized String sessionKey(long userId) {
        return keys.get(userId);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject out = new JsonObject();
        if (path.endsWith("/requestAuthorizeCode")) {
            out.addProperty("redirect_url", server.url() + "/taobao/authorize?state=" + ex.getRequestHeaders().getFirst("X-Zc-User-Id"));
        } else if (path.equals("/taobao/authorize")) {
            out.addProperty("sessionKey", bind(Long.parseLong(StandInServer.query(ex, "state"))));
        } else {
            super.handle(ex);
            return;
        }
        StandInServer.send(ex, 200, StandInServer.JSON, StandInServer.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected synchronized JsonElement answer(String path, long user, JsonObject req, HttpExchange ex, byte[] body) {
        JsonObject data = new JsonObject();
        if (path.endsWith("/unbind")) {
            keys.remove(user);
        } else {
            data.addProperty("sessionKey", keys.get(user));
        }
        return data;
    }
}
