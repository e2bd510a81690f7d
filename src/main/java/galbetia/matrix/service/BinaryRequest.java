package galbetia.matrix.service;

import java.util.Map;

/**
 * api request with binary payload
 */
public class BinaryRequest extends MatrixRequest {
    /**
     * Construct request with DOMAIN used
     *
     * @param api     ServiceApi type
     * @param query   url param used
     * @param payload binary content
     */
    public BinaryRequest(ServiceApi api, Map<String, Object> query, byte[] payload) {
        // Because the payload is non-null, HttpHelper puts the query into the URL rather than the
        // body.
        this(api, null, query, payload);
    }

    /**
     * Construct request with customized domain
     *
     * @param api ServiceApi type
     * @param domain domain name used
     * @param query url param used
     * @param payload binary content
     */
    public BinaryRequest(ServiceApi api, String domain, Map<String, Object> query, byte[] payload) {
        // Content type is fixed to octet-stream for every binary request.
        super(api, domain, query, payload, "application/octet-stream");
    }
}
