/*
 * Runs tasks on the main thread after a delay through one shared Handler.
 */
package com.quatetec.plugin.utils;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }
}
