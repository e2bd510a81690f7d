/*
 * Identifies a subscription stream by subDomain, type and a JSON key, and gives value equality so
 * topics can serve as map or set keys. String keys become JSON primitives through Gson.
 * customTopic only accepts types outside the reserved prefix, and all four built-in constants
 * carry that prefix.
 */
package galbetia.matrix.privatization.subscription;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Objects;

public class Topic {
    public final static String CLASS = "zc-class";
    public final static String STATUS = "zc-status";
    public final static String WARNING = "zc-warning";
    public final static String PROPERTY = "zc-property";

    private final static String PREFIX = "zc-";

    /**
     * Transient, so Gson leaves it out when a topic is serialized, but equals and hashCode still
     * compare it; null is allowed.
     */
    public final transient String subDomain;
    private final String type;
    private final JsonElement key;

    Topic(String subDomain, String type, JsonElement key) {
        this.subDomain = subDomain;
        this.type = type;
        this.key = key;
    }

    Topic(String subDomain, String type, String key) {
        this(subDomain, type, new Gson().toJsonTree(key));
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Topic topic = (Topic) o;

        if (!Objects.equals(subDomain, topic.subDomain)) {
            return false;
        }
        if (!type.equals(topic.type)) {
            return false;
        }
        return key.equals(topic.key);
    }

    @Override
    public int hashCode() {
        int result = subDomain != null ? subDomain.hashCode() : 0;
        result = 31 * result + type.hashCode();
        result = 31 * result + key.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Topic{" +
                "subDomain='" + subDomain + '\'' +
                ", type='" + type + '\'' +
                ", key=" + key +
                '}';
    }

    public static Topic customTopic(String subDomain, String type, String key) {
        if (isPreserved(type)) {
            throw new IllegalArgumentException("Type \"" + type + "\" preserved for internal use");
        }
        return new Topic(subDomain, type, key);
    }

    /**
     * Case-insensitive prefix test: "ZC-Alarm" and "zc-status" both count as reserved, while
     * "alarm" does not. A null type throws NullPointerException.
     */
    public static boolean isPreserved(String type) {
        return type.toLowerCase().startsWith(PREFIX);
    }
}
