/*
 * Parses the data array of a reply into AlarmClockResult items. A failed reply gives an empty
 * list, and an item that fails to parse ends the list with only the earlier items.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 闹钟列表
 */
public class AlarmClockListResult extends WebAPIResult {

    private List<AlarmClockResult> data = new ArrayList<>();

    @Override
    public WebAPIResult fromJSON(String json) {
        super.fromJSON(json);
        data = dataList(object -> {
            AlarmClockResult item = new AlarmClockResult();
            item.fromJSON(object);
            return item;
        });
        return this;
    }

    public List<AlarmClockResult> getData() {
        return data;
    }
}
