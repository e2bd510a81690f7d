/*
 * Creates device topics of the status, property or warning type, each keyed by a device id and
 * bound to a subDomain. Every public factory goes through deviceTopic, which rejects a null
 * subDomain.
 */
package galbetia.matrix.privatization.subscription;

/**
 * Topic.equals compares runtime classes, so a DeviceTopic never equals a plain Topic with the same
 * fields.
 */
public class DeviceTopic extends Topic {
    private DeviceTopic(String subDomain, String type, String deviceId) {
        super(subDomain, type, deviceId);
    }

    private static DeviceTopic deviceTopic(String subDomain, String type, String deviceId) {
        if (subDomain == null) {
            throw new IllegalArgumentException("DeviceTopic requires subDomain");
        }
        return new DeviceTopic(subDomain, type, deviceId);
    }

    public static DeviceTopic status(String subDomain, String deviceId) {
        return deviceTopic(subDomain, Topic.STATUS, deviceId);
    }

    public static DeviceTopic property(String subDomain, String deviceId) {
        return deviceTopic(subDomain, Topic.PROPERTY, deviceId);
    }

    public static DeviceTopic warning(String subDomain, String deviceId) {
        return deviceTopic(subDomain, Topic.WARNING, deviceId);
    }
}
