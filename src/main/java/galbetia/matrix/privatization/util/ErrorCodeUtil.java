/*
 * Holds two named integer error codes as public constants for comparison.
 */
package galbetia.matrix.privatization.util;

public class ErrorCodeUtil {
    public static final int ERR_NO_LOGIN = 0x7C8;
    public static final int ERR_EXPIRE_ACCESS = 0xDBB;
}
