/*
 * Parses one voice message entry from JSON, keeping the raw gmtCreate text and building a Chinese
 * display string from it. id, url, source and gmtCreate are all required. A timestamp that does
 * not match the millisecond pattern is only logged and leaves createTime null.
 */
package com.bosch.smartlife.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageResult {

    private long id;
    private String createTime;
    private String fileUrl;
    private String source;
    private String rawCreateTimeString;

    public void fromJSON(JSONObject jsonObject) throws JSONException {
        id = jsonObject.getLong("id");
        fileUrl = jsonObject.getString("url");
        source = jsonObject.getString("source");
        rawCreateTimeString = jsonObject.getString("gmtCreate");
        parseTime(jsonObject.getString("gmtCreate"));
    }

    private void parseTime(String timeStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        try {
            Date date = dateFormat.parse(timeStr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            String period = "上午";
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Hours 0 to 11 read as 上午 (morning), exactly 12 as 中午 (noon) and 13 to 23 as 下午
            // (afternoon). The clock is then printed as 12-hour h:mm, so 13:05 shows as 下午1:05 and
            // 00:10 as 上午12:10.
            if (hour == 12) {
                period = "中午";
            } else if (hour > 12) {
                period = "下午";
            }

            Calendar current = Calendar.getInstance();
            // "Today" means the same day, month and year as the device clock when parsing runs,
            // shown as 今天. Any other day, including yesterday, gets the full yyyy年M月d日 label.
            String dateStr = boolToDateStr(
                    current.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) &&
                    current.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                    current.get(Calendar.YEAR) == calendar.get(Calendar.YEAR), date);

            createTime = String.format("%s %s%s", dateStr, period,
                    new SimpleDateFormat("h:mm", Locale.CHINA).format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private String boolToDateStr(boolean isToday, Date date) {
        if (isToday) {
            return "今天";
        }
        return new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(date);
    }

    public long getId() {
        return id;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getSource() {
        return source;
    }

    public String getRawCreateTimeString() {
        return rawCreateTimeString;
    }
}
