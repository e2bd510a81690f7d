package com.bosch.smartlife.data;

import com.bosch.smartlife.webInterface.WebAPIResult;

import org.json.JSONArray;
import org.json.JSONException;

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
        try {
            JSONArray array = success ? jsonObject.getJSONArray("data") : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                HCDeviceResult item = new HCDeviceResult();
                item.fromJSON(array.getJSONObject(i));
                data.add(item);
            }
        } catch (JSONException e) {
            setError(e.getMessage(), -10);
            e.printStackTrace();
        }
        return this;
    }

    public List<HCDeviceResult> getData() {
        return data;
    }
}
