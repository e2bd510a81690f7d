/*
 * Reads a device's uuid from the data object of the reply.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

public class DeviceDetailResult extends WebAPIResult {

    public String getUuid() {
        return dataString("uuid");
    }
}
