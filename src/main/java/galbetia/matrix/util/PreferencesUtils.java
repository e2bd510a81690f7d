/*
 * Static wrappers over one private SharedPreferences file. Reads give null or 0 for a missing key.
 * Writes and removals go through apply, which updates memory at once and writes to disk in the
 * background.
 */
package galbetia.matrix.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SDK的本地存储: Token、用户ID、设备密钥等均在同一个文件
 */
public class PreferencesUtils {
    private static final String NAME = "galbetia_matrix";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // A stored 0 and a missing key read the same.
        return preferences(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    public static Map<String, ?> getAll(Context context) {
        // SharedPreferences forbids changing the returned map.
        return preferences(context).getAll();
    }
}
