/*
 * Wraps Android logging. Each call is dropped while the shared debug flag is off or the message is
 * null; otherwise the tag gets a "Matrix-SDK-" prefix, so tag "Http" logs as "Matrix-SDK-Http".
 */
package galbetia.matrix.privatization.util;

import android.util.Log;

public class LogUtil {

    /**
     * Starts true, so logging stays on until setDebug(false) is called; the flag is static and
     * shared by all callers.
     */
    private static boolean isDebug = true;

    public static boolean isDebug() {
        return isDebug;
    }

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    public static void v(final String tag, final String msg) {
        if (isDebug && msg != null) {
            Log.v("Matrix-SDK-" + tag, msg);
        }
    }

    public static void d(final String tag, final String msg) {
        if (isDebug && msg != null) {
            Log.d("Matrix-SDK-" + tag, msg);
        }
    }

    public static void i(final String tag, final String msg) {
        if (isDebug && msg != null) {
            Log.i("Matrix-SDK-" + tag, msg);
        }
    }

    public static void w(final String tag, final String msg) {
        if (isDebug && msg != null) {
            Log.w("Matrix-SDK-" + tag, msg);
        }
    }

    /**
     * Same as the two-argument form, but passes the exception so Log prints its stack trace.
     */
    public static void w(final String tag, final String msg, final Exception exp) {
        if (isDebug && msg != null) {
            Log.w("Matrix-SDK-" + tag, msg, exp);
        }
    }

    public static void e(final String tag, final String msg) {
        if (isDebug && msg != null) {
            Log.e("Matrix-SDK-" + tag, msg);
        }
    }

    public static void e(final String tag, final String msg, final Exception exp) {
        if (isDebug && msg != null) {
            Log.e("Matrix-SDK-" + tag, msg, exp);
        }
    }
}
