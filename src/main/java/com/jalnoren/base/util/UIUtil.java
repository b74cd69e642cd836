/*
 * Runs a task on the main thread, synchronously if already there, otherwise posted to a
 * main-looper Handler to run later.
 */
package com.jalnoren.base.util;

import android.os.Handler;
import android.os.Looper;

public class UIUtil {

    /** 在主线程执行task，已在主线程时直接执行 **/
    public static void postTaskSafely(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

}
