/*
 * Thin wrappers over Log.e; untagged calls use the fixed tag, and the Throwable form adds the
 * stack trace.
 */
package com.jalnoren.base.util;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
    }

}
