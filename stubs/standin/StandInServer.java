// Stand-in for the Matrix IoT cloud (the router address that galbetia.matrix calls): one HTTP server on 127.0.0.1,
// state in memory, one router per service or path family (zc-account: CloudAccount), and /standin/* for what a
// person would find elsewhere (the SMS verify code, the stored pictures).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    static final Gson GSON = new Gson();
    static final String JSON = "application/json;charset=utf-8";

    private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    public final CloudAccount account = new CloudAccount(this);
    public final Taobao taobao = new Taobao(this);
    public final Speakers speakers = new Speakers(this);
    public final Content content = new Content(this);
    public final Records records = new Records(this);
    public final HomeConnect homeConnect = new HomeConnect(this);
    public final CloudFeedback feedback = new CloudFeedback(this);
    /** Uploaded pictures and voice messages by name, served at /standin/pic/<name>. */
    public final Map<String, byte[]> pics = new ConcurrentHashMap<>();

    private StandInServer() throws IOException {
        route(account, "/zc-account/");
        http.createContext("/standin/verifyCode", ex -> {
            String code = account.verifyCode(query(ex, "account"));
            send(ex, code == null ? 404 : 200, "text/plain;charset=utf-8", code == null ? new byte[0] : code.getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/standin/pic/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/standin/pic/".length());
            byte[] pic = pics.get(name);
            send(ex, pic == null ? 404 : 200, URLConnection.guessContentTypeFromName(name), pic == null ? new byte[0] : pic);
        });
        http.start();
    }

    /** Serves handler at each path: a prefix for a cloud service, an exact path for the app's backend. */
    void route(HttpHandler handler, String... paths) {
        for (String path : paths) {
            http.createContext(path, handler);
        }
    }

    public static StandInServer start() throws IOException {
        return new StandInServer();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    static String query(HttpExchange ex, String key) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** An error answer of the cloud: {"errorCode":N,"error":...,"description":...}. */
    public static class Fail extends Exception {
        final int code;
        final String description;

        public Fail(int code, String error, String description) {
            super(error);
            this.code = code;
            this.description = description;
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("errorCode", code);
            o.addProperty("error", getMessage());
            o.addProperty("description", description);
            return o;
        }
    }

    /**
     * One cloud service as HttpHelper calls it: POST <router>/<service>/v1/<api> with a JSON body (or none), answered
     * with status 200, X-Zc-Msg-Name X-Zc-Ack and JSON, or X-Zc-Err and a Fail.
     */
    public abstract static class Router implements HttpHandler {
        /** The answer of the api to req (empty for an empty or multipart body, which is in body). */
        protected abstract JsonElement answer(String api, JsonObject req, HttpExchange ex, byte[] body) throws Fail;

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath(), type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            JsonElement out;
            String msg = "X-Zc-Ack";
            try {
                JsonObject req = body.length == 0 || type != null && type.startsWith("multipart/") ? new JsonObject()
                        : new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                out = answer(path.substring(path.lastIndexOf('/') + 1), req, ex, body);
            } catch (Fail f) {
                msg = "X-Zc-Err";
                out = f.json();
            } catch (RuntimeException e) {
                msg = "X-Zc-Err";
                out = new Fail(3000, "请求无法处理", String.valueOf(e)).json();
            }
            ex.getResponseHeaders().set("X-Zc-Msg-Name", msg);
            send(ex, 200, JSON, GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
