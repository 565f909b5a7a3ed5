/*
 * Static pass-throughs to android.util.Log. i and d come with and without a tag, w and e only with
 * one, and the three-argument e also logs the throwable's stack trace.
 */
package com.quatetec.plugin.utils;

import android.util.Log;

/**
 * The plug-in's log, over android.util.Log. Calls without a tag use the plug-in's own tag.
 */
public class PluginLogger {
    private static final String TAG = "plugin";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
