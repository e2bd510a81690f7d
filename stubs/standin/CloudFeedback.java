// Stand-in for the Matrix cloud's feedback service zc-feedback (submitFeedback, signed as zc-account checks it), as
// galbetia.matrix.privatization.ext.FeedbackHelper calls it: it keeps what each user sends, in order, in received.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudFeedback extends StandInServer.Router {
    /** Each feedback as sent (type, product, remark, model, extend), with the sender's userId, in JSON. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final StandInServer server;

    CloudFeedback(StandInServer server) {
        this.server = server;
        server.route(this, "/zc-feedback/");
    }

    @Override
    protected JsonElement answer(String api, JsonObject req, HttpExchange ex, byte[] body) throws StandInServer.Fail {
        long user = server.account.session(ex.getRequestHeaders(), false).user.userId;
        if (!"submitFeedback".equals(api)) {
            throw new StandInServer.Fail(3003, "不支持的接口", "zc-feedback has no API " + api);
        }
        req.addProperty("userId", user);
        received.add(req.toString());
        return new JsonObject();
    }
}
