package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import org.json.JSONArray;
import org.json.JSONException;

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
        try {
            JSONArray array = success ? jsonObject.getJSONArray("data") : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                AlarmClockResult item = new AlarmClockResult();
                item.fromJSON(array.getJSONObject(i));
                data.add(item);
            }
        } catch (JSONException e) {
            setError(e.getMessage(), -10);
            e.printStackTrace();
        }
        return this;
    }

    public List<AlarmClockResult> getData() {
        return data;
    }
}
