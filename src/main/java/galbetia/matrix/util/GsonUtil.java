/*
 * Reads one named field from a JSON object string with Gson, as a string, number, boolean, any
 * TypeToken type, or as a list from a named array.
 */
package galbetia.matrix.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GsonUtil {
    public static String parseString(String value, String key) {
        return parseElement(value, key, new TypeToken<String>() {
        });
    }

    public static Number parseNumber(String value, String key) {
        return parseElement(value, key, new TypeToken<Number>() {
        });
    }

    public static Boolean parseBoolean(String value, String key) {
        return parseElement(value, key, new TypeToken<Boolean>() {
        });
    }

    public static <T> T parseElement(String value, String key, TypeToken<T> type) {
        // The input must be a JSON object, or getAsJsonObject throws IllegalStateException; a
        // missing key gives a null element, for which Gson returns null.
        JsonElement element = new JsonParser().parse(value).getAsJsonObject().get(key);
        return new Gson().fromJson(element, type.getType());
    }

    public static <T> List<T> parseList(String value, String key, TypeToken<List<T>> type) {
        Gson gson = new Gson();
        List<T> list;
        // Null or empty input yields an empty list without parsing; a missing key gives a null
        // array, for which fromJson returns null.
        if (value != null && value.length() > 0) {
            JsonObject data = gson.fromJson(value, JsonObject.class);
            JsonArray items = data.getAsJsonArray(key);

            list = gson.fromJson(items, type.getType());
        } else {
            list = new ArrayList<>(0);
        }
        return list;
    }
}
