/*
 * Reports a device's physical ID from the bind reply, mapping a missing or null value to an empty
 * string.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

/**
 * 设备绑定状态，未绑定完成时物理ID为空
 */
public class BindResult extends WebAPIResult {

    public String getPhysicalID() {
        String physicalId = dataString("physicalId");
        return physicalId == null ? "" : physicalId;
    }
}
