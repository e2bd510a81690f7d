/*
 * Base cloud request that fixes its headers at construction: the major domain from the
 * configuration, the sub-domain when one is given, and version 1. USER_ACCESS_TOKEN APIs are
 * signed at once with the info provider's X-Zc-User-Signature value. reSignRequest adds user id,
 * timestamp, timeout, nonce and signature from a new MatrixSignature. A null accessType, as for
 * anonymous APIs, gets no signature here.
 */
package galbetia.matrix.service;

import java.util.HashMap;
import java.util.Map;

public class MatrixRequest {
    public final ServiceApi api;
    final Map<String, Object> param;
    final byte[] content;
    final String contentType;
    /**
     * Public and mutable, so signing again replaces the earlier signature headers rather than
     * adding more.
     */
    public Map<String, String> headers = new HashMap<>();

    public MatrixRequest(ServiceApi api, String subDomain, Map<String, Object> param, byte[] content, String contentType) {
        this.api = api;
        this.param = param;
        this.content = content;
        this.contentType = contentType;
        headers.put("X-Zc-Major-Domain", MatrixCore.sConfiguration.getDomainName());
        if (subDomain != null) {
            headers.put("X-Zc-Sub-Domain", subDomain);
        }
        headers.put("X-Zc-Version", "1");
        // RefreshToken接口由调用方自行签名
        if (api.accessType == ServiceApi.AccessType.USER_ACCESS_TOKEN) {
            reSignRequest(this, MatrixCore.sInfoProvider.get("X-Zc-User-Signature"));
        }
    }

    // 未登录(token为空)时不签名
    public static <T extends MatrixRequest> T reSignRequest(T request, String token) {
        if (token != null) {
            MatrixSignature signature = new MatrixSignature(token);
            request.headers.put("X-Zc-User-Id", MatrixCore.sInfoProvider.get("X-Zc-User-Id"));
            request.headers.put("X-Zc-Timestamp", String.valueOf(signature.timestamp_s));
            request.headers.put("X-Zc-Timeout", String.valueOf(signature.timeout_s));
            request.headers.put("X-Zc-Nonce", signature.nonce);
            request.headers.put("X-Zc-User-Signature", signature.signature);
        }
        return request;
    }
}
