package com.bosch.smartlife.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MemorandumResult {

    private long id;
    private String content;
    private long time;
    private int month;
    private String outTime;

    public void fromJSON(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("memoId");
        this.content = jsonObject.getString("topic");
        parseTime(jsonObject.getString("expectedRemindTime"));
    }

    private void parseTime(String timeStr) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            Date date = dateFormat.parse(timeStr);
            time = date.getTime();
            month = Integer.parseInt(new SimpleDateFormat("yyyyMM", Locale.CHINA).format(date));
            outTime = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }

    public int getMonth() {
        return month;
    }

    public String getOutTime() {
        return outTime;
    }
}
