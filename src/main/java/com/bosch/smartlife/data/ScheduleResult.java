/*
 * Parses one reminder entry from JSON and turns its timestamp text into three forms: epoch
 * milliseconds, a yyyyMMdd day number and an HH:mm clock string.
 */
package com.bosch.smartlife.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleResult {

    private long id;
    private String topic;
    private long time;
    private long days;
    private String remindTime;

    public void fromJSON(JSONObject jsonObject) throws JSONException {
        // memoId, topic and expectedRemindTime are read with getters that throw JSONException when
        // a key is missing, so all three are required.
        this.id = jsonObject.getLong("memoId");
        this.topic = jsonObject.getString("topic");
        parseTime(jsonObject.getString("expectedRemindTime"));
    }

    private void parseTime(String timeStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            Date date = dateFormat.parse(timeStr);
            time = date.getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            // Reading the yyyyMMdd text as a long gives a number that sorts in calendar-day order.
            // Parsing and formatting both use the device's default time zone.
            days = Long.parseLong(simpleDateFormat.format(new Date(time)));
            simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
            remindTime = simpleDateFormat.format(new Date(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public long getId() {
        return id;
    }

    public String getTopic() {
        return topic;
    }

    public long getTime() {
        return time;
    }

    public long getDays() {
        return days;
    }

    public String getRemindTime() {
        return remindTime;
    }
}
