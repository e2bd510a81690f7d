/*
 * Reads the session key from the reply's data. It is null when missing or JSON null.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

/**
 * 淘宝 Session Key，未绑定时为 null
 */
public class TaoBaoSessionResult extends WebAPIResult {

    public String getSessionKey() {
        return dataString("sessionKey");
    }
}
