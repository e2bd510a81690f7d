/*
 * Request that carries only param and a null byte body. The shorter constructors use no parameters
 * and the content type application/json;charset=utf-8.
 */
package galbetia.matrix.service;

import java.util.Map;

/**
 * api request with json payload
 */
public class StringRequest extends MatrixRequest {
    public StringRequest(ServiceApi api, String subDomain) {
        this(api, subDomain, null);
    }

    public StringRequest(ServiceApi api, String subDomain, Map<String, Object> param) {
        this(api, subDomain, param, "application/json;charset=utf-8");
    }

    public StringRequest(ServiceApi api, String subDomain, Map<String, Object> param, String contentType) {
        super(api, subDomain, param, null, contentType);
    }
}
