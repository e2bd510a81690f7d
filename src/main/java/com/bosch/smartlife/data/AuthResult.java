/*
 * Reads the user ID, auth code and auth UUID from the data object of a provisioning authorization
 * reply, and also exposes the raw reply text.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

/**
 * 配网授权结果
 */
public class AuthResult extends WebAPIResult {

    public String getUserId() {
        return dataString("userId");
    }

    public String getAuthCode() {
        return dataString("authCode");
    }

    public String getAuthUuid() {
        return String.valueOf(dataString("authUuid"));
    }

    public String getString() {
        return toString();
    }
}
