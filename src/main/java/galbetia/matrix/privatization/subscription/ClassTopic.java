/*
 * Builds class-level subscription topics. format puts a class name, its primary-key map and an
 * operation bitmask into a ClassTopic, turns it into a JSON tree with Gson, and uses that tree as
 * the key of a Topic of type CLASS with no subDomain.
 */
package galbetia.matrix.privatization.subscription;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Map;

public class ClassTopic {
    /**
     * The operation flags are distinct bits, so they combine with OR; OPTYPE_ALL is 1|2|4|8 = 15.
     */
    public static int OPTYPE_CREATE = 0x1;
    public static int OPTYPE_REPLACE = 0x1 << 1;
    public static int OPTYPE_UPDATE = 0x1 << 2;
    public static int OPTYPE_DELETE = 0x1 << 3;
    public static int OPTYPE_ALL = OPTYPE_CREATE | OPTYPE_REPLACE | OPTYPE_UPDATE | OPTYPE_DELETE;

    private final String className;
    private final Map<String, Object> primaryKey;
    private final int opType;

    private ClassTopic(String className, Map<String, Object> primaryKey, int opType) {
        this.className = className;
        this.primaryKey = Collections.unmodifiableMap(primaryKey);
        this.opType = opType;
    }

    public static Topic format(String className, Map<String, Object> primaryKey, int opType) {
        ClassTopic classTopic = new ClassTopic(className, primaryKey, opType);
        return new Topic(null, Topic.CLASS, new Gson().toJsonTree(classTopic));
    }

}
