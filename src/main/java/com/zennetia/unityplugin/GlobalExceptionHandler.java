package com.zennetia.unityplugin;

import android.util.Log;

/**
 * Logs uncaught throwables with the thread name. The previous default handler captured at
 * construction is never called.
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


    }
}
