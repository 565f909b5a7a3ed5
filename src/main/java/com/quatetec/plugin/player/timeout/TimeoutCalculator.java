package com.quatetec.plugin.player.timeout;

/**
 * How long a link may take to load before the load timeout fires. Links played through the P2P
 * service need longer to start.
 */
public class TimeoutCalculator {

    public static long computeTimeout(String url) {
        if (url.startsWith("p2p://") || url.startsWith("wbs://")) {
            return 30 * 1000;
        }
        return 15 * 1000;
    }
}
