/*
 * Turns the data array of a favorites reply into FavoriteResult items. The list is empty on a
 * failed reply and is cut short at the first item that fails to parse.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏列表
 */
public class FavoriteListResult extends WebAPIResult {

    private List<FavoriteResult> data = new ArrayList<>();

    @Override
    public WebAPIResult fromJSON(String json) {
        super.fromJSON(json);
        data = dataList(object -> {
            FavoriteResult item = new FavoriteResult();
            item.fromJSON(object);
            return item;
        });
        return this;
    }

    public List<FavoriteResult> getData() {
        return data;
    }
}
