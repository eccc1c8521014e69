/*
 * Logging helpers under one fixed tag; the no-argument form logs the class and method that called
 * it.
 */
package com.veldatix.screenrecord2.configure;

import android.util.Log;

public class Debug {
    private static final String TAG = "ScreenRecord";

    /**
     * 打印调用者的类名和方法名
     */
    public static void debugLog() {
        // Index 0 is debugLog itself, so index 1 is its caller.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
    }

    public static void debugLog(String msg) {
        Log.d(TAG, msg);
    }

    public static void debugError(String msg) {
        Log.e(TAG, msg);
    }
}
