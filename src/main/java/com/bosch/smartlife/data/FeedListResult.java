/*
 * Builds FeedResult items from the data array of a conversation-record reply. A failed reply gives
 * an empty list, and a bad item ends the list early.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 对话记录列表
 */
public class FeedListResult extends WebAPIResult {

    private List<FeedResult> data = new ArrayList<>();

    @Override
    public WebAPIResult fromJSON(String json) {
        super.fromJSON(json);
        data = dataList(object -> {
            FeedResult item = new FeedResult();
            item.fromJSON(object);
            return item;
        });
        return this;
    }

    public List<FeedResult> getData() {
        return data;
    }
}
