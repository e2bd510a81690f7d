/*
 * Says how often a task repeats. Fixed cycles are shared constants, and weekly cycles are text of
 * the form week[...] listing day indexes, 0 for Sunday through 6 for Saturday. week turns a bit
 * mask of the WEEK_ constants into that text, getDays turns it back into a mask, and parse maps
 * stored text to a cycle.
 */
package galbetia.matrix.privatization.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 时间周期单位
 */
public class TimeCycle {

    public static final TimeCycle ONCE = new TimeCycle("once");

    public static final TimeCycle HOUR = new TimeCycle("hour");

    public static final int WEEK_SUNDAY = 1;

    public static final int WEEK_MONDAY = 2;

    public static final int WEEK_TUESDAY = 4;

    public static final int WEEK_WEDNESDAY = 8;

    public static final int WEEK_THURSDAY = 16;

    public static final int WEEK_FRIDAY = 32;

    public static final int WEEK_SATURDAY = 64;

    private static final int[] WEEK_DAYS = new int[]{
            WEEK_SUNDAY,
            WEEK_MONDAY,
            WEEK_TUESDAY,
            WEEK_WEDNESDAY,
            WEEK_THURSDAY,
            WEEK_FRIDAY,
            WEEK_SATURDAY
    };

    public static final TimeCycle MONTH = new TimeCycle("month");

    public static final TimeCycle YEAR = new TimeCycle("year");

    public static final TimeCycle DAY = new TimeCycle("day");

    String content;

    private static final String WEEK_REGEX = "^week\\[.*\\]$";

    private TimeCycle(String content) {
        this.content = content;
    }

    public boolean isWeek() {
        return content.matches(WEEK_REGEX);
    }

    public int getDays() {
        int days = 0;
        if (isWeek()) {
            for (int i = 0; i < WEEK_DAYS.length; i++) {
                // Looks for each digit 0 to 6 anywhere in the text; for week[1,3] this sets 2 and
                // 8, giving 10. Any cycle that is not a week gives 0.
                if (content.contains(String.valueOf(i))) {
                    days |= WEEK_DAYS[i];
                }
            }
        }
        return days;
    }

    public static TimeCycle week(int days) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < WEEK_DAYS.length; i++) {
            if ((WEEK_DAYS[i] & days) != 0) {
                list.add(i);
            }
        }
        // For days 10, meaning Monday and Wednesday, the list is [1, 3], and with the spaces
        // removed the content becomes week[1,3]; a mask of 0 gives week[].
        return new TimeCycle("week" + Arrays.toString(list.toArray()).replaceAll("\\s+", ""));
    }

    public static TimeCycle parse(String cycle) {
        if (ONCE.content.equals(cycle)) {
            return ONCE;
        } else if (HOUR.content.equals(cycle)) {
            return HOUR;
        } else if (MONTH.content.equals(cycle)) {
            return MONTH;
        } else if (YEAR.content.equals(cycle)) {
            return YEAR;
        } else if (DAY.content.equals(cycle)) {
            return DAY;
        } else if (cycle.matches(WEEK_REGEX)) {
            // Week cycles are new objects on each call and equals is not overridden, so two
            // identical week texts do not give equal cycles.
            return new TimeCycle(cycle);
        } else {
            return null;
        }
    }

}
