/*
 * Hooks into MatrixService requests to keep the user access token valid. Before a request whose
 * API needs a user access token, start refreshes an expired token and re-signs the request. If the
 * refresh fails, start reports the error to the callback and returns null. When a request fails
 * with ERR_EXPIRE_ACCESS, the token is refreshed and the re-signed request is sent again with the
 * same callback. Any other error is passed straight to the callback. The String and binary
 * variants follow the same logic, and success is handed to the superclass unchanged.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.privatization.util.ErrorCodeUtil;
import galbetia.matrix.service.BinaryRequest;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;

/**
 * 实现HttpInterceptor，处理特殊自定义逻辑
 */
public class HttpInterceptorImpl extends MatrixService.HttpInterceptor {
    @Override
    public StringRequest start(MatrixService service, StringRequest request, MatrixCallback<String> callback) {
        // 需要用户AccessToken且已过期时，先刷新再重新签名; 刷新失败时回调错误并返回null
        if (request.api.accessType != null && request.api.accessType == ServiceApi.AccessType.USER_ACCESS_TOKEN
                && AccountStorage.TokenType.Access.isExpire()) {
            try {
                // Runs on the calling thread and reports failure by throwing MatrixError.
                Matrix.accountManager().updateAccessToken();
            } catch (MatrixError matrixError) {
                callback.error(matrixError);
                return null;
            }
            // Re-signs with the token that AccountStorage now holds for the Access type.
            request.reSignRequest(request, AccountStorage.TokenType.Access.restore());
        }
        return request;
    }

    @Override
    public BinaryRequest start(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> callback) {
        // 需要用户AccessToken且已过期时，先刷新再重新签名; 刷新失败时回调错误并返回null
        if (request.api.accessType != null && request.api.accessType == ServiceApi.AccessType.USER_ACCESS_TOKEN
                && AccountStorage.TokenType.Access.isExpire()) {
            try {
                Matrix.accountManager().updateAccessToken();
            } catch (MatrixError matrixError) {
                callback.error(matrixError);
                return null;
            }
            request.reSignRequest(request, AccountStorage.TokenType.Access.restore());
        }
        return request;
    }

    @Override
    public void success(MatrixService service, StringRequest request, MatrixCallback<String> callback, String value) {
        // Adds nothing to the base class handling.
        super.success(service, request, callback, value);
    }

    @Override
    public void error(MatrixService service, StringRequest request, MatrixCallback<String> callback, MatrixError error) {
        switch (error.getErrorCode()) {// Http error
        case ErrorCodeUtil.ERR_EXPIRE_ACCESS:// ApiAccessToken过期
            try {
                Matrix.accountManager().updateAccessToken();
                // Refreshes, re-signs and sends again with the original callback, so the caller
                // receives the retry's outcome as the result.
                service.requestAsync(request.reSignRequest(request, AccountStorage.TokenType.Access.restore()), callback);
            } catch (MatrixError matrixError) {
                // A failed refresh replaces the original expiry error with the refresh error.
                callback.error(matrixError);
            }
            break;
        default:
            callback.error(error);
            break;
        }

    }

    @Override
    public void success(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> callback, byte[] value) {
        super.success(service, request, callback, value);
    }

    @Override
    public void error(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> callback, MatrixError error) {
        switch (error.getErrorCode()) {// Http error
        case ErrorCodeUtil.ERR_EXPIRE_ACCESS:// ApiAccessToken过期
            try {
                Matrix.accountManager().updateAccessToken();
                // Binary counterpart of the String retry, with the same refresh, re-sign and
                // resend steps.
                service.requestAsync(request.reSignRequest(request, AccountStorage.TokenType.Access.restore()), callback);
            } catch (MatrixError matrixError) {
                callback.error(matrixError);
            }
            break;
        default:
            callback.error(error);
            break;
        }
    }
}
