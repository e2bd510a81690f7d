/*
 * Fills a list of MusicResult items from the data array of a music reply. It stays empty on a
 * failed reply and ends at the first item that fails.
 */
package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐列表
 */
public class MusicListResult extends WebAPIResult {

    private List<MusicResult> data = new ArrayList<>();

    @Override
    public WebAPIResult fromJSON(String json) {
        super.fromJSON(json);
        data = dataList(object -> {
            MusicResult item = new MusicResult();
            item.fromJSON(object);
            return item;
        });
        return this;
    }

    public List<MusicResult> getData() {
        return data;
    }
}
