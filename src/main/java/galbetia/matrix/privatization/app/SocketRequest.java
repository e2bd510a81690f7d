/*
 * Outgoing frame built by SocketManager. It holds a header map with the message name, protocol
 * version, major domain, content type and signature fields, plus a payload of any object, and Gson
 * serializes it whole. The callback is transient, so it stays with the request for reply matching
 * but is never sent. The sequence id starts at -1 until sendRequest assigns the real one.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.service.MatrixCore;
import galbetia.matrix.service.MatrixSignature;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

class SocketRequest {

    static final int INVALID_SEQUENCE = -1;
    static final int INIT_SEQUENCE = 0;

    private static final String VERSION = "1.2.0";

    private Map<String, Object> header;
    private Object payload;

    private transient MatrixCallback callback;

    SocketRequest(String name) {
        header = new HashMap<>();
        header.put("X-Zc-Msg-Name", name);
        header.put("X-Zc-Version", VERSION);
        // Reads the core configuration, so Matrix.init must run before any frame is built.
        header.put("X-Zc-Major-Domain", MatrixCore.sConfiguration.getDomainName());
        header.put("Content-Type", "application/json;charset=utf-8");

        // -1 marks a frame that has not been sent yet; sendRequest replaces it with a real id.
        setSeqId(INVALID_SEQUENCE);
    }

    void setSeqId(int seqId) {
        header.put("X-Zc-Seq-Id", seqId);
    }

    void setSubDomain(String subDomain) {
        header.put("X-Zc-Sub-Domain", subDomain);
    }

    void setSignature(MatrixSignature signature) {
        // The user id comes from account storage, while the timestamp, timeout, nonce and
        // signature come from the given signature.
        header.put("X-Zc-User-Id", AccountStorage.restoreUserId());
        header.put("X-Zc-Timestamp", signature.timestamp_s);
        header.put("X-Zc-Timeout", signature.timeout_s);
        header.put("X-Zc-Nonce", signature.nonce);
        header.put("X-Zc-User-Signature", signature.signature);
    }

    void setPayload(Object payload) {
        this.payload = payload;
    }

    void setCallback(MatrixCallback callback) {
        this.callback = callback;
    }

    MatrixCallback getCallback() {
        return callback;
    }

    String toJson() {
        // The transient callback is left out, so only the header and payload appear in the JSON.
        return new Gson().toJson(this);
    }

}
