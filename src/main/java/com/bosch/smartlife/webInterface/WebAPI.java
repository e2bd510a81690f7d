/*
 * Forms a full API address by appending the path to the router address.
 */
package com.bosch.smartlife.webInterface;

import com.bosch.smartlife.Setting;

public class WebAPI {

    /**
     * 由路由地址拼出接口地址
     */
    public static String GetAbleAPI(String path) {
        return Setting.ROUTER_ADDRESS + path;
    }
}
