package com.quatetec.plugin.utils;

import android.net.TrafficStats;
import android.os.SystemClock;

/**
 * Measures the download speed from the bytes the device has received.
 */
public class SystemStats {
    private static long lastRxBytes = -1;
    private static long lastTime = 0;

    /**
     * Bytes per second received since the previous call. The first call only takes the starting
     * count and gives 0, as does a device that does not count its traffic.
     */
    public static synchronized long getNetworkSpeed() {
        long rxBytes = TrafficStats.getTotalRxBytes();
        long now = SystemClock.elapsedRealtime();
        long speed = 0;
        if (rxBytes != TrafficStats.UNSUPPORTED && lastRxBytes >= 0 && now > lastTime) {
            speed = (rxBytes - lastRxBytes) * 1000 / (now - lastTime);
        }
        lastRxBytes = rxBytes;
        lastTime = now;
        return speed;
    }
}
