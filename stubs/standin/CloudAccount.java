// Stand-in for the Matrix cloud's account service zc-account (users, SMS verify codes, tokens and their signatures,
// avatar pictures), as galbetia.matrix.privatization.app.AccountManager and AccountStorage call it. There is no SMS:
// the code is read with GET /standin/verifyCode?account=<account> or verifyCode(account).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudAccount extends StandInServer.Router {
    /** Lifetimes of the access and refresh tokens it gives, in ms (a test may shorten them). */
    public long tokenLifeMs = 2 * 3600_000L, refreshLifeMs = 30 * 24 * 3600_000L;

    private final StandInServer server;
    private final Map<String, User> users = new HashMap<>();  // by key(phone) and key(email)
    private final Map<Long, User> ids = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(); // last verify code by key(account)
    private final Random random = new SecureRandom();
    private final SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static class User {
        long userId;
        String phone, email, nickName;
        Map<String, Object> userProfile = new HashMap<>();
        int userType;
        transient String password;
        transient List<Session> sessions = new ArrayList<>();
    }

    /** One login: the tokens it got. */
    static class Session {
        User user;
        String token, refreshToken;
        long tokenExpire, refreshTokenExpire;
    }

    CloudAccount(StandInServer server) {
        this.server = server;
        dates.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** The last code "sent by SMS" to that account, or null. */
    public synchronized String verifyCode(String account) {
        return codes.get(key(account));
    }

    @Override
    protected synchronized JsonElement answer(String api, JsonObject req, HttpExchange ex, byte[] body) throws StandInServer.Fail {
        String account = str(req, "account");
        User u = users.get(key(account));
        switch (api) { // anonymous APIs
        case "sendVerifyCode":
            codes.put(key(need(req, "account")), String.format("%06d", random.nextInt(1000000)));
            return new JsonObject();
        case "checkVerifyCode":
            return object("valid", new JsonPrimitive(codeOk(account, str(req, "verifyCode"))));
        case "checkExist":
            return object("exist", new JsonPrimitive(u != null));
        case "register":
            return register(req);
        case "login":
            if (u == null || !u.password.equals(str(req, "password"))) {
                throw new StandInServer.Fail(3503, "账号或密码错误", "wrong account or password");
            }
            return result(newSession(u));
        case "resetPassword":
            if (u == null) {
                throw new StandInServer.Fail(3503, "账号不存在", "no such account");
            }
            checkCode(account, req);
            u.password = need(req, "password");
            return result(newSession(u));
        case "updateAccessToken":
            Session refreshed = session(ex.getRequestHeaders(), true);
            refreshed.token = UUID.randomUUID().toString().replace("-", "");
            refreshed.tokenExpire = System.currentTimeMillis() + tokenLifeMs;
            return result(refreshed);
        default:
        }
        Session s = session(ex.getRequestHeaders(), false);
        switch (api) { // signed with the access token
        case "changePassword":
            if (!s.user.password.equals(str(req, "old"))) {
                throw new StandInServer.Fail(1999, "原密码错误", "wrong old password");
            }
            s.user.password = need(req, "new");
            return result(s);
        case "changeNickName":
            s.user.nickName = need(req, "nickName");
            return new JsonObject();
        case "getUserProfile":
            return object("userProfile", StandInServer.GSON.toJsonTree(s.user.userProfile));
        case "uploadPic":
            String name = savePic("u" + s.user.userId, ex.getRequestHeaders(), body);
            if ("head".equals(ex.getRequestHeaders().getFirst("Content-Mode"))) {
                s.user.userProfile.put("imgUrl", server.url() + "/standin/pic/" + name);
            }
            return new JsonObject();
        default:
            throw new StandInServer.Fail(3003, "不支持的接口", "zc-account has no API " + api);
        }
    }

    private JsonElement register(JsonObject req) throws StandInServer.Fail {
        String phone = str(req, "phone"), email = str(req, "email");
        if (phone == null && email == null) {
            throw new StandInServer.Fail(3002, "缺少手机号或邮箱", "phone or email required");
        }
        if (users.containsKey(key(phone)) || users.containsKey(key(email))) {
            throw new StandInServer.Fail(3502, "账号已存在", "account exists");
        }
        checkCode(phone != null ? phone : email, req);
        User u = new User();
        u.userId = ids.size() + 1;
        u.phone = phone;
        u.email = email;
        u.nickName = str(req, "nickName");
        u.password = need(req, "password");
        ids.put(u.userId, u);
        for (String account : new String[] {phone, email}) {
            if (account != null) {
                users.put(key(account), u);
            }
        }
        return result(newSession(u));
    }

    /**
     * The login whose token signed the request (the refresh token for updateAccessToken): signature = hex
     * HMAC-SHA1(token, timeout + timestamp + nonce), as MatrixSignature makes it.
     */
    Session session(Headers h, boolean refresh) throws StandInServer.Fail {
        long now = System.currentTimeMillis();
        try {
            User u = ids.get(Long.parseLong(h.getFirst("X-Zc-User-Id")));
            String timeout = h.getFirst("X-Zc-Timeout"), timestamp = h.getFirst("X-Zc-Timestamp");
            if (u != null && (Long.parseLong(timestamp) + Long.parseLong(timeout)) * 1000 >= now) {
                for (Session s : u.sessions) {
                    if (sign(refresh ? s.refreshToken : s.token, timeout + timestamp + h.getFirst("X-Zc-Nonce")).equals(h.getFirst("X-Zc-User-Signature"))) {
                        if (refresh ? s.refreshTokenExpire < now : s.tokenExpire < now) {
                            throw new StandInServer.Fail(refresh ? 3516 : 3515, "登录已过期", (refresh ? "refresh" : "access") + " token expired");
                        }
                        return s;
                    }
                }
            }
        } catch (NumberFormatException e) {
            // a header is missing: not signed
        }
        throw new StandInServer.Fail(3501, "签名无效，请重新登录", "bad signature, unknown user or request timed out");
    }

    static String sign(String token, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Session newSession(User u) {
        Session s = new Session();
        s.user = u;
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.refreshToken = UUID.randomUUID().toString().replace("-", "");
        s.tokenExpire = System.currentTimeMillis() + tokenLifeMs;
        s.refreshTokenExpire = System.currentTimeMillis() + refreshLifeMs;
        u.sessions.add(s);
        return s;
    }

    /** UserResult: the user and the tokens of that login. */
    private JsonObject result(Session s) {
        JsonObject r = StandInServer.GSON.toJsonTree(s.user).getAsJsonObject();
        r.addProperty("token", s.token);
        r.addProperty("tokenExpire", dates.format(new Date(s.tokenExpire)));
        r.addProperty("refreshToken", s.refreshToken);
        r.addProperty("refreshTokenExpire", dates.format(new Date(s.refreshTokenExpire)));
        return r;
    }

    /** Keeps the "file" part of a multipart/form-data body as a file of owner served at /standin/pic/; returns its name. */
    String savePic(String owner, Headers h, byte[] body) throws StandInServer.Fail {
        String type = h.getFirst("Content-Type"), text = new String(body, StandardCharsets.ISO_8859_1);
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b >= 0) {
            for (String part : text.split(Pattern.quote("--" + type.substring(b + 9).replace("\"", "")))) {
                int head = part.indexOf("\r\n\r\n");
                if (head > 0 && part.substring(0, head).contains(" name=\"file\"")) {
                    Matcher ext = Pattern.compile("filename=\"[^\"]*?(\\.\\w+)?\"").matcher(part.substring(0, head));
                    String name = owner + "-" + (server.pics.size() + 1) + (ext.find() && ext.group(1) != null ? ext.group(1) : ".png");
                    server.pics.put(name, part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                    return name;
                }
            }
        }
        throw new StandInServer.Fail(3002, "缺少图片", "multipart/form-data with a \"file\" part required");
    }

    private boolean codeOk(String account, String code) {
        return code != null && code.equals(codes.get(key(account)));
    }

    private void checkCode(String account, JsonObject req) throws StandInServer.Fail {
        if (!codeOk(account, str(req, "verifyCode"))) {
            throw new StandInServer.Fail(3504, "验证码错误", "wrong verify code");
        }
    }

    /** The app sends verify codes to a phone with "+" written "00", and checks them with the "+": one account. */
    private static String key(String account) {
        return account == null ? null : account.replace("+", "00");
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String need(JsonObject o, String k) throws StandInServer.Fail {
        String v = str(o, k);
        if (v == null) {
            throw new StandInServer.Fail(3002, "缺少参数 " + k, "missing " + k);
        }
        return v;
    }

    private static JsonObject object(String k, JsonElement v) {
        JsonObject o = new JsonObject();
        o.add(k, v);
        return o;
    }
}
