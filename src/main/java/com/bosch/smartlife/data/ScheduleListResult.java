/*
 * Builds ScheduleResult items from the data array of a schedule reply. A failed reply leaves the
 * list empty, and a parse error keeps only the earlier items.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 日程列表
 */
public class ScheduleListResult extends WebAPIResult {

    private List<ScheduleResult> data = new ArrayList<>();

    @Override
    public WebAPIResult fromJSON(String json) {
        super.fromJSON(json);
        data = dataList(object -> {
            ScheduleResult item = new ScheduleResult();
            item.fromJSON(object);
            return item;
        });
        return this;
    }

    public List<ScheduleResult> getData() {
        return data;
    }
}
