/*
 * Reads the access token and url from an appliance-account authorization reply. Either one is null
 * when missing or JSON null.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

/**
 * Home Connect 授权：未绑定时 accessToken 为 null
 */
public class HomeConnectAuthResult extends WebAPIResult {

    public String getAccessToken() {
        return dataString("accessToken");
    }

    public String getUrl() {
        return dataString("url");
    }
}
