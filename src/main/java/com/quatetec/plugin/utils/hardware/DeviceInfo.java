/*
 * Classifies the device by memory and CPU speed and sends one analytics event through EventTracker
 * with the memory level, CPU level, hardware name, screen size and a low-end flag. The levels come
 * from getMemoryLevel, which reads ActivityManager or /proc/meminfo, and from getCpuLevel, which
 * uses CpuInfo.getMaxCpuFreq; report computes each level twice.
 */
package com.quatetec.plugin.utils.hardware;

import app.report.internal.tracker.AgentUtils;
import com.quatetec.plugin.analytics.EventTracker;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {

    /**
     * Converts the kHz maximum to MHz and buckets it: 2208000 gives 2208 MHz and level 2, while a
     * failed read (-1) gives 0 MHz and level 0.
     */
    private static int getCpuLevel() {
        int freq = CpuInfo.getMaxCpuFreq();
        final int freq_MHz = freq / 1000;
        if (freq_MHz <= 1600) {
            return 0;
        } else if (freq_MHz <= 2000) {
            return 1;
        } else if (freq_MHz <= 2500) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Total RAM in bytes is bucketed by megabytes into levels 0 to 4; any read failure leaves
     * ramSize at 0 and so level 0.
     */
    private static int getMemoryLevel() {
        long ramSize = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo memoryInfo = null;
            try {
                // The context comes from the same-named DeviceInfo class in the parent utils
                // package, not from this class.
                ActivityManager activityManager = (ActivityManager) com.quatetec.plugin.utils.DeviceInfo.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(info);
                memoryInfo = info;
            } catch (Exception e) {
            }

            if (memoryInfo != null) ramSize = memoryInfo.totalMem;
        } else {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader("/proc/meminfo"), 4096);
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains("MemTotal")) {
                        break;
                    }
                }
                // MemTotal is given in kB, so "MemTotal: 3812345 kB" becomes 3903841280 bytes,
                // later 3722 MB and level 3; a file without that line leaves line null and the
                // size 0.
                ramSize = line != null ? Long.parseLong(line.split("\\s+")[1]) * 1024 : 0L;
            } catch (Exception e) {
            } finally {
                AgentUtils.closeQuietly(new Closeable[]{br});
            }
        }

        long ramMB = ramSize / 1024 / 1024;
        if (ramMB < 1000) {
            return 0;
        } else if (ramMB <= 2000) {
            return 1;
        } else if (ramMB <= 3000) {
            return 2;
        } else if (ramMB <= 4000) {
            return 3;
        } else {
            return 4;
        }
    }

    public static void report() {
        Map<String, Object> params = new HashMap<>();

        params.put("m_t", getMemoryLevel());
        params.put("c_f", getCpuLevel());

        CpuInfo.CpuReport report = CpuInfo.readCpuInfo();

        // Falls back to the build brand when /proc/cpuinfo has no Hardware line.
        params.put("c_n", !TextUtils.isEmpty(report.hardware) ? report.hardware : android.os.Build.BRAND);

        Point screenSize = null;
        try {
            WindowManager wm = (WindowManager) com.quatetec.plugin.utils.DeviceInfo.getContext().getSystemService(Context.WINDOW_SERVICE);
            screenSize = new Point();
            // includes window decorations (statusbar bar/menu bar)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealSize(screenSize);
            } else {
                wm.getDefaultDisplay().getSize(screenSize);
            }
        } catch (Exception e) {
            screenSize = null;
        }

        int width = 0;
        int height = 0;
        if (screenSize != null) {
            width = screenSize.x;
            height = screenSize.y;
        }

        // Height comes first, e.g. "2340x1080"; a failed display lookup sends "0x0".
        params.put("d_s", height + "x" + width);

        int device_class = -1;
        final int memoryLevel = getMemoryLevel();
        final int cpuLevel = getCpuLevel();
        // Either level at 0 gives class 0. Otherwise memory levels 1 and 2 give 1, and levels 3
        // and 4 give 2 only with CPU level 2 or more, so every pair of levels lands in 0, 1 or 2.
        if(memoryLevel == 0 || cpuLevel == 0) {
            device_class = 0;
        } else if((memoryLevel == 1 || memoryLevel == 2) && cpuLevel >= 1) {
            device_class = 1;
        } else if(memoryLevel > 2) {
            if(cpuLevel > 1) {
                device_class = 2;
            } else {
                device_class = 1;
            }
        }
        // True only for class 0, that is under 1000 MB of RAM or a top clock of at most 1600 MHz.
        params.put("l_d", device_class < 1);

        EventTracker.track("x_d_i", params);
    }
}
