// Base of the stand-ins for the app's own backend (the paths of com.bosch.smartlife.webInterface.WebAPI): JSON POSTs
// from the user of X-Zc-User-Id, answered in the envelope that webInterface.WebAPIResult reads:
// {"success":true,"data":...} or {"success":false,"errorCode":N,"msgInfo":"..."}.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class Backend implements HttpHandler {
    protected final StandInServer server;

    protected Backend(StandInServer server, String... paths) {
        this.server = server;
        server.route(this, paths);
    }

    /** The data that path answers to req of user (0 without X-Zc-User-Id); a multipart body stays in body. */
    protected abstract JsonElement answer(String path, long user, JsonObject req, HttpExchange ex, byte[] body) throws StandInServer.Fail;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type"), id = ex.getRequestHeaders().getFirst("X-Zc-User-Id");
        byte[] body = StandInServer.readAll(ex.getRequestBody());
        JsonObject out = new JsonObject();
        try {
            JsonObject req = body.length == 0 || type != null && type.startsWith("multipart/") ? new JsonObject()
                    : new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement data = answer(ex.getRequestURI().getPath(), id == null || id.isEmpty() ? 0 : Long.parseLong(id), req, ex, body);
            out.addProperty("success", true);
            if (data != null) {
                out.add("data", data);
            }
        } catch (StandInServer.Fail f) {
            out.addProperty("success", false);
            out.addProperty("errorCode", f.code);
            out.addProperty("msgInfo", f.getMessage());
        } catch (RuntimeException e) {
            out.addProperty("success", false);
            out.addProperty("errorCode", 3000);
            out.addProperty("msgInfo", String.valueOf(e));
        }
        StandInServer.send(ex, 200, StandInServer.JSON, StandInServer.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }
}
