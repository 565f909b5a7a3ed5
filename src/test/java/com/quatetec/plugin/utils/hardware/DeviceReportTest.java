package com.quatetec.plugin.utils.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.norrovex.base.data.DataUploader;
import com.quatetec.plugin.PluginAdmin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The x_d_i event. The CPU frequency and the Hardware line come from the machine's own /sys and
 * /proc files, which the code reads by fixed paths: c_f and c_n are checked against what the
 * machine gives, the memory buckets against the memory the test sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2340dp-mdpi")
public class DeviceReportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PluginAdmin.start(app);
        DataUploader.events.clear();
    }

    private Map<String, String> report(long memoryMb) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = memoryMb << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        DataUploader.events.clear();
        DeviceInfo.report();
        assertEquals(1, DataUploader.events.size());
        assertEquals("x_d_i", DataUploader.events.get(0).name);
        return DataUploader.events.get(0).params;
    }

    @Test
    public void deviceReportCarriesLevelsHardwareAndScreen() throws Exception {
        Map<String, String> params = report(3072);
        assertEquals("3", params.get("m_t"));
        assertEquals("2340x1080", params.get("d_s"));
        // every processor block counts, blank lines between them included, and Hardware may come last
        int processors = 0;
        String hardwareLine = null;
        for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
            if (line.startsWith("processor")) processors++;
            if (line.startsWith("Hardware")) hardwareLine = line.split(":\\s+", 2)[1];
        }
        assertEquals(processors, CpuInfo.readCpuInfo().cpuCount);
        String hardware = CpuInfo.readCpuInfo().hardware;
        assertEquals(hardwareLine, hardware);
        assertEquals(TextUtils.isEmpty(hardware) ? Build.BRAND : hardware, params.get("c_n"));
        assertEquals(String.valueOf(params.get("c_f").equals("0")), params.get("l_d"));
    }

    /** Memory level 0 marks a low device whatever the CPU; any other level leaves it to the CPU. */
    @Test
    public void memoryBucketEdgesAndTheLowDeviceFlag() {
        long[][] edges = {{999, 0}, {1000, 1}, {2000, 1}, {2001, 2}, {3000, 2}, {3001, 3}, {4000, 3}, {4001, 4}};
        for (long[] edge : edges) {
            Map<String, String> params = report(edge[0]);
            assertEquals(edge[0] + " MB", String.valueOf(edge[1]), params.get("m_t"));
            assertEquals(String.valueOf(edge[1] == 0 || params.get("c_f").equals("0")), params.get("l_d"));
        }
    }
}
