/*
 * Holds one appliance parsed from JSON: its name, its enumber and its type category.
 */
package com.bosch.smartlife.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home Connect 家电，type 为 1-7 的类别
 */
public class HCDeviceResult {

    private String name;
    private String enumber;
    private int type;

    /**
     * name is required. A missing enumber becomes empty, and a missing type becomes 0, which lies
     * outside the 1-7 categories.
     */
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        this.name = jsonObject.getString("name");
        this.enumber = jsonObject.optString("enumber");
        this.type = jsonObject.optInt("type");
    }

    public String getName() {
        return name;
    }

    public String getEnumber() {
        return enumber;
    }

    public int getType() {
        return type;
    }
}
