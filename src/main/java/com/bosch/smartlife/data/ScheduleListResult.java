package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import org.json.JSONArray;
import org.json.JSONException;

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
        try {
            JSONArray array = success ? jsonObject.getJSONArray("data") : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                ScheduleResult item = new ScheduleResult();
                item.fromJSON(array.getJSONObject(i));
                data.add(item);
            }
        } catch (JSONException e) {
            setError(e.getMessage(), -10);
            e.printStackTrace();
        }
        return this;
    }

    public List<ScheduleResult> getData() {
        return data;
    }
}
