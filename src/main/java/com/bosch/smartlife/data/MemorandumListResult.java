package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import org.json.JSONArray;
import org.json.JSONException;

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
        try {
            JSONArray array = success ? jsonObject.getJSONArray("data") : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                MemorandumResult item = new MemorandumResult();
                item.fromJSON(array.getJSONObject(i));
                data.add(item);
            }
        } catch (JSONException e) {
            setError(e.getMessage(), -10);
            e.printStackTrace();
        }
        return this;
    }

    public List<MemorandumResult> getData() {
        return data;
    }
}
