/*
 * Provides string emptiness checks and argument assertions that throw IllegalArgumentException.
 */
package galbetia.matrix.privatization.util;

public class Utils {
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static void assertNotEmpty(String str, String param) {
        if (isEmpty(str)) {
            throw new IllegalArgumentException(param + " is empty");
        }
    }

    /**
     * Rejects only a zero value: 0L for "id" gives "Invalid parameters: {'id', 0}". A null number
     * throws NullPointerException.
     */
    public static void assertNumberDefined(Number n, String param) {
        if (n.doubleValue() == 0) {
            throw new IllegalArgumentException("Invalid parameters: {'" + param + "', " + n + "}");
        }
    }
}
