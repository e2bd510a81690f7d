/*
 * Carries one received topic payload: its type, key, raw JSON value and the subDomain it belongs
 * to. The only constructor copies type, key and value from another instance and attaches a
 * subDomain.
 */
package galbetia.matrix.privatization.subscription;

import com.google.gson.JsonElement;

public class TopicData {
    public static final String FRAME_CUSTOM = "customData";
    public static final String FRAME_DEVICE = "deviceData";

    private String type;
    private String key;
    private JsonElement value;
    /**
     * Transient, so Gson never fills or writes it; only the constructor and setSubDomain set it.
     */
    private transient String subDomain;

    protected TopicData(TopicData raw, String subDomain) {
        this.type = raw.type;
        this.key = raw.key;
        this.value = raw.value;
        this.subDomain = subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the value as JSON text, so a string value abc comes back with its quotes, as "abc".
     */
    public String getValue() {
        return value.toString();
    }

    @Override
    public String toString() {
        return "TopicData{" +
                "subDomain='" + subDomain + '\'' +
                ", type='" + type + '\'' +
                ", key='" + key + '\'' +
                ", value=" + value +
                '}';
    }
}
