package com.telvatec.treadmill.application;

import android.content.Context;
import android.util.Log;

/**
 * Logs any uncaught exception, then hands it to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A second init (a new Application in the same process) must not chain to itself.
        if (handler != this) {
            mDefaultHandler = handler;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "crash in " + thread.getName(), ex);
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, ex);
    }
}
