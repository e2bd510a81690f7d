/*
 * Target type that Gson fills from each incoming frame, keeping the header as a map and the
 * payload as raw JSON. The name, sequence id and sub-domain are read from the header, while the
 * error code and error are found by parsing the whole payload as a MatrixError on every call.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixError;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

class SocketMessage {
    private Map<String, Object> header;
    private JsonElement payload;

    /**
     * transient, so Gson neither fills nor writes it.
     */
    private transient MatrixError error;

    SocketMessage() {
        header = new HashMap<>();
    }

    String getName() {
        return header.get("X-Zc-Msg-Name").toString();
    }

    int getSeqId() {
        // Gson decodes numbers in an Object-typed map as Double, so a sent id of 5 usually arrives
        // as 5.0 and is cut to 5; a missing or non-numeric id gives -1.
        Object value = header.get("X-Zc-Seq-Id");
        if (value instanceof Integer || value instanceof Long)
            return ((Number) value).intValue();
        if (value instanceof Double || value instanceof Float)
            return ((Number) value).intValue();
        return -1;
    }

    String getSubDomain() {
        return header.containsKey("X-Zc-Sub-Domain")
                ? header.get("X-Zc-Sub-Domain").toString() : null;
    }

    int getErrCode() {
        // Parses the whole payload again on every call, so every frame's payload must be JSON that
        // Gson can read as a MatrixError.
        return new Gson().fromJson(payload.toString(), MatrixError.class).getErrorCode();
    }

    MatrixError getError() {
        return new Gson().fromJson(payload.toString(), MatrixError.class);
    }

    String getPayload() {
        return payload.toString();
    }

}
