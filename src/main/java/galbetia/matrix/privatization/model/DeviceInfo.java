/*
 * Holds device details as text fields and converts the two timestamp strings to epoch
 * milliseconds.
 */
package galbetia.matrix.privatization.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 设备详情信息
 */
public class DeviceInfo {

    /**
     * Both timestamps use this one pattern, and parsing uses the default time zone, so the same
     * text gives different millisecond values on devices set to different zones.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public String activeTime;

    public String lastOnlineTime;

    public String ipAddr;

    public String province;

    public String city;

    public String country;

    public String modVersion;

    public String devVersion;

    /**
     * Returns 0 instead of throwing when the text does not match the pattern.
     */
    public long parseActiveTime() {
        try {
            return DATE_FORMAT.parse(activeTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long parseLastOnlineTime() {
        try {
            return DATE_FORMAT.parse(lastOnlineTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

}
