/*
 * Presents a reminder record as a memo, deriving a month key and display text from its time.
 */
package com.bosch.smartlife.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 备忘录，与日程同为提醒记录（memoId、topic、expectedRemindTime）
 */
public class MemorandumResult extends ScheduleResult {

    public String getContent() {
        return getTopic();
    }

    /**
     * Formats the time as yyyyMM and parses that as an int, giving year*100+month.
     */
    public int getMonth() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMM", Locale.CHINA).format(new Date(getTime())));
    }

    public String getOutTime() {
        return new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(getTime()));
    }
}
