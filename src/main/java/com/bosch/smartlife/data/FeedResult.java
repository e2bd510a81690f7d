/*
 * Holds one conversation record parsed from a JSON object: its type code, content, picture, query,
 * reply and query time.
 */
package com.bosch.smartlife.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对话记录，type 1/3/9/11 为内容（可带图片），2 为只有提问，其他为问答
 */
public class FeedResult {

    private String id;
    private int type;
    private String content;
    private String pic;
    private String query;
    private String reply;
    private String queryTime;

    /**
     * id and type are required and throw JSONException when absent. The other text fields default
     * to empty.
     */
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("id");
        this.type = jsonObject.getInt("type");
        this.content = jsonObject.optString("content");
        // isNull is true both for a missing key and for JSON null, so pic is null in either case
        // instead of a string.
        this.pic = jsonObject.isNull("pic") ? null : jsonObject.getString("pic");
        this.query = jsonObject.optString("query");
        this.reply = jsonObject.optString("reply");
        this.queryTime = jsonObject.optString("queryTime");
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getPic() {
        return pic;
    }

    public String getQuery() {
        return query;
    }

    public String getReply() {
        return reply;
    }

    public String getQueryTime() {
        return queryTime;
    }
}
