/*
 * Checks the track_filter_apps event that AppFilterReporter sends through DataUploader. Before
 * each test the host package's version is set to 2.5.0 and 250 in ShadowPackageManager, and the
 * recorded events are cleared. report runs the reporter once, requires exactly one event with that
 * name, and returns its parameters as strings.
 */
package com.quatetec.plugin.appfilter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.norrovex.base.data.DataUploader;
import com.quatetec.plugin.PluginAdmin;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * track_filter_apps over the packages ShadowPackageManager holds. The filter list holds one name
 * hidden by AgentUtils.decode, which no installed package can match, so has_app_mode 1 is out of
 * reach here.
 */
@RunWith(RobolectricTestRunner.class)
public class AppFilterReporterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PluginAdmin.start(app);
        // getInternalMutablePackageInfo edits the entry that the package manager hands out, so the
        // reporter reads these versions as the host's own.
        PackageInfo host = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        host.versionName = "2.5.0";
        host.versionCode = 250;
        // Clearing happens after PluginAdmin.start, so any event sent during the start does not
        // break report's check for exactly one event.
        DataUploader.events.clear();
    }

    private Map<String, String> report() {
        new AppFilterReporter().reportFilteredApps();
        assertEquals(1, DataUploader.events.size());
        assertEquals("track_filter_apps", DataUploader.events.get(0).name);
        return DataUploader.events.get(0).params;
    }

    @Test
    public void installedAppsAreReportedWithProductAndVersion() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        Map<String, String> params = report();
        // Both parameters are joined into one string so one assertion checks them. With a foreign
        // package installed that matches no filter name, the mode is 0, not -1.
        assertEquals("false 0", params.get("has_app") + " " + params.get("has_app_mode"));
        assertEquals(app.getPackageName() + " 2.5.0 250", params.get("product") + " " + params.get("ver_name") + " " + params.get("ver_code"));
    }

    /** The host's own package does not count as installed. */
    @Test
    public void onlyTheHostInstalledGivesModeMinusOne() {
        Map<String, String> params = report();
        assertEquals("false -1", params.get("has_app") + " " + params.get("has_app_mode"));
    }
}
