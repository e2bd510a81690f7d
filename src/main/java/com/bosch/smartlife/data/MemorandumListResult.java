/*
 * Parses the data array of a memo reply into MemorandumResult items. A failed reply yields an
 * empty list, and a bad item cuts the list short.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 备忘录列表
 */
public class MemorandumListResult extends WebAPIResult {

    private List<MemorandumResult> data = new ArrayList<>();

    @Override
    public WebAPIResult fromJSON(String json) {
        super.fromJSON(json);
        data = dataList(object -> {
            MemorandumResult item = new MemorandumResult();
            item.fromJSON(object);
            return item;
        });
        return this;
    }

    public List<MemorandumResult> getData() {
        return data;
    }
}
