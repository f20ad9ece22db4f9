package com.zennetia.unityplugin;

import android.util.Log;

/**
 * Logs uncaught throwables with the thread name, then hands them to the previous default handler
 * captured at construction, which ends the process.
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "GlobalError";
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public GlobalExceptionHandler() {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // ثبت خطا
            Log.e(TAG, "🔥 Uncaught Error in thread: " + thread.getName(), throwable);

        } catch (Exception e) {
            Log.e(TAG, "⚠️ خطا در Handler: " + e.getMessage());
        }

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }

    }
}
