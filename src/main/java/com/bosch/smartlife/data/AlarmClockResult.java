/*
 * Holds one alarm entry parsed from a JSON object: its id, its repeat text and its remind time cut
 * down to hour and minute.
 */
package com.bosch.smartlife.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmClockResult {

    private long id;
    private String time;
    private String repeat;

    /**
     * memoId and expectedRemindTime are required and throw JSONException when absent, while repeat
     * defaults to empty. A remind time ending in 07:30:00 becomes 07:30, and an unparseable one
     * leaves time null.
     */
    public void fromJSON(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("memoId");
        this.repeat = jsonObject.optString("repeat");
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            this.time = new SimpleDateFormat("HH:mm", Locale.CHINA).format(dateFormat.parse(jsonObject.getString("expectedRemindTime")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public long getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public String getRepeat() {
        return repeat;
    }
}
