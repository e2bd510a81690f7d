/*
 * Builds a scheduled device task from a name and description, a TimeRule saying when and how often
 * it runs, and a Command carrying one device instruction. Setters that return this can be chained.
 * setDeviceId needs a command already in place, as setCommand(MatrixMessage) creates, and
 * setTimeZone needs a time rule already in place. Both of these setters write into objects that an
 * earlier call creates.
 */
package galbetia.matrix.privatization.model;

import galbetia.matrix.MatrixMessage;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 设备任务
 */
public class DeviceTask {

    private Long id;

    private String name;

    private Integer status;

    private String desc;

    private TimeRule timeRule;

    private Command command;

    private String modifyTime;

    private String createTime;

    /**
     * 得到执行状态
     * @return 执行状态
     */
    public Integer getStatus() {
        return status;
    }

    /**
     * 得到描述信息
     * @return   描述信息
     */
    public String getDesc() {
        return desc;
    }

    public TimeRule getTimeRule() {
        return timeRule;
    }

    public void setTimeRule(TimeRule timeRule) {
        this.timeRule = timeRule;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Long getId() {
        return id;
    }

    /**
     * 时间维度
     */
    public static class TimeRule {
        /**
         * Time points are stored as text with seconds precision, formatted in the default time
         * zone.
         */
        private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        /**
         * 时间点   可以里面看到星期几
         */
        private String timePoint;
        /**
         * 时间周期属性  一天，七天，一个月等等
         */
        private String timeCycle;
        /**
         * 时区信息
         */
        private String timeZone;

        /**
         * The time zone stays unset here; DeviceTask.setTimeZone fills it in afterwards.
         */
        public TimeRule(long time, TimeCycle cycle) {
            this.timePoint = FORMAT.format(new Date(time));
            this.timeCycle = cycle.content;
        }

        /**
         * Reverses the constructor's formatting, but milliseconds are lost, so a time ending in
         * 999 ms comes back ending in 000. Text that does not match the pattern gives 0.
         */
        public long getTimePoint() {
            try {
                return FORMAT.parse(timePoint).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        }

        public TimeCycle getTimeCycle() {
            // Gives the shared constant for a fixed cycle, a new object for week text, or null for
            // any other text.
            return TimeCycle.parse(timeCycle);
        }

    }

    private static class DeviceCmd {
        /**
         * 设备里面的id
         */
        public Long deviceId;
        /**
         * 任务code指令
         */
        public String code;
        public String binary;
    }

    private static class Command {
        public final String name = "device-command";

        public DeviceCmd deviceCmd;
    }

    /**
     * 任务构造函数
     */
    public DeviceTask() {
    }

    /**
     * 另外一个任务构造函数
     * @param name
     */
    public DeviceTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DeviceTask setName(String name) {
        this.name = name;
        return this;
    }

    public DeviceTask setCommand(MatrixMessage message) {
        this.command = new Command();
        this.command.deviceCmd = new DeviceCmd();
        // The code is stored as decimal text and the content as Base64 with no line breaks;
        // deviceId stays unset until setDeviceId.
        this.command.deviceCmd.code = String.valueOf(message.code);
        this.command.deviceCmd.binary = Base64.encodeToString(message.getContent(), Base64.NO_WRAP);
        return this;
    }

    public long getDeviceId() {
        // Unboxes the stored Long, so setDeviceId must have run first.
        return command.deviceCmd.deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.command.deviceCmd.deviceId = deviceId;
    }

    public DeviceTask setTimeRule(long time, TimeCycle cycle) {
        this.timeRule = new TimeRule(time, cycle);
        return this;
    }

    public void setTimeZone(TimeZone timeZone) {
        // Stores the zone's ID string, such as UTC, not an offset.
        this.timeRule.timeZone = timeZone.getID();
    }

    public DeviceTask setDesc(String desc) {
        this.desc = desc;
        return this;
    }

}
