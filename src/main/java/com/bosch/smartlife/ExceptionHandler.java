/*
 * Installs a process-wide handler for uncaught exceptions that logs each crash with its thread
 * name and then passes it to whatever handler was installed before, so that handler still runs.
 */
package com.bosch.smartlife;

import android.content.Context;
import android.util.Log;

/**
 * 全局异常处理：记录崩溃日志后交给原来的处理器
 */

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final ExceptionHandler instance = new ExceptionHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static ExceptionHandler getInstance() {
        return instance;
    }

    public void setCustomCrashHandler(Context context) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when this object is already installed keeps mDefaultHandler from pointing at
        // this object, which would make uncaughtException call itself forever.
        if (handler != this) {
            mDefaultHandler = handler;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("ExceptionHandler", "crash in thread " + t.getName(), e);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
