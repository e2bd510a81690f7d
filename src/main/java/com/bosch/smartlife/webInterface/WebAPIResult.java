/*
 * Parses a reply's envelope in fromJSON and keeps the JSON object so subclasses can read data
 * through dataString and dataList. Parse errors in the envelope or in list items are recorded as
 * code -10.
 */
package com.bosch.smartlife.webInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 接口回复结果：{"success":bool,"data":...,"msgInfo":...,"errorCode":...}，
 * 云端错误为 {"errorCode":int,"error":str}
 */
public class WebAPIResult implements IWebAPIResult {

    protected JSONObject jsonObject;
    protected boolean success;
    private String json;
    private String msgInfo;
    private int errorCode;

    @Override
    public WebAPIResult fromJSON(String json) {
        this.json = json;
        try {
            jsonObject = new JSONObject(json);
            success = jsonObject.optBoolean("success");
            // Takes msgInfo if present, otherwise the cloud-style error field, otherwise null.
            msgInfo = jsonObject.optString("msgInfo", jsonObject.optString("error", null));
            // errorCode is 0 when absent.
            errorCode = jsonObject.optInt("errorCode");
        } catch (JSONException e) {
            setError(e.getMessage(), -10);
            e.printStackTrace();
        }
        return this;
    }

    @Override
    public void setError(String errorMessage, int resultCode) {
        this.success = false;
        this.msgInfo = errorMessage;
        this.errorCode = resultCode;
    }

    // data 中的字符串，缺少或为 null 时返回 null
    protected String dataString(String name) {
        JSONObject data = jsonObject == null ? null : jsonObject.optJSONObject("data");
        // optString turns a number or boolean into its text, so only a missing key or JSON null
        // gives null.
        return data == null || data.isNull(name) ? null : data.optString(name);
    }

    // data 数组中的一项
    protected interface Item<T> {
        T fromJSON(JSONObject json) throws JSONException;
    }

    // data 数组逐项解析，失败时为空
    protected <T> List<T> dataList(Item<T> item) {
        List<T> list = new ArrayList<>();
        try {
            // A failed reply is not searched for data and yields an empty list. A parse error
            // partway through keeps the items read so far and marks the result failed; for
            // example, an error on the third item leaves two.
            JSONArray array = success ? jsonObject.getJSONArray("data") : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                list.add(item.fromJSON(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            setError(e.getMessage(), -10);
            e.printStackTrace();
        }
        return list;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return json;
    }
}
