/*
 * Converts the data array of an appliance-list reply into HCDeviceResult items. The list is empty
 * when the reply failed and stops before the first item that fails.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Home Connect 设备列表
 */
public class HCDeviceListResult extends WebAPIResult {

    private List<HCDeviceResult> data = new ArrayList<>();

    @Override
    public WebAPIResult fromJSON(String json) {
        super.fromJSON(json);
        data = dataList(object -> {
            HCDeviceResult item = new HCDeviceResult();
            item.fromJSON(object);
            return item;
        });
        return this;
    }

    public List<HCDeviceResult> getData() {
        return data;
    }
}
