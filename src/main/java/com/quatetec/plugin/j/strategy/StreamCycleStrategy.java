/*
 * Keeps a static count of source cycles that is shared across the process and read by the buffer,
 * complete, error and load-timeout strategies to choose their limits and delays.
 */
package com.quatetec.plugin.j.strategy;

import com.quatetec.plugin.utils.PluginLogger;

/**
 * 切源遍数统计
 */
public class StreamCycleStrategy {

    /**
     * 日志TAG
     */
    public static final String TAG = "g";
    private static int cycleCount = 0;
    public static void addCycleCount() {
        cycleCount++;
        PluginLogger.i(TAG, "StreamsCycleStrategy, addCycleCount: " + cycleCount);
    }

    public static int getCycleCount() {
        return cycleCount;
    }
    public static void resetCycle() {
        cycleCount = 0;
    }
    /**
     * 是否超过了切换遍数的限制
     * */
    public static boolean isCycleLimitReached() {
        int maxRetry = 2;
        // With the limit at 2, the check first returns true after addCycleCount has run three
        // times since the last reset.
        return (cycleCount > maxRetry);
    }
}
