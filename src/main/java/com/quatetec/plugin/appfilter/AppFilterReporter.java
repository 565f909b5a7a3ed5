/*
 * Collects the names of installed packages, checks whether any of them is in a fixed static list,
 * and sends the result as one analytics event. The event also carries the host app's package name,
 * version code and version name. The package scan and the version-name lookup each catch their own
 * failures. A failing package manager therefore still produces an event, carrying the fallback
 * values -1, false and an empty version name.
 */
package com.quatetec.plugin.appfilter;

import app.report.internal.tracker.AgentUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quatetec.plugin.analytics.EventTracker;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.PackageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppFilterReporter {
    /**
     * Filled once by the static initializer from a decoded string; entries are matched by exact
     * string equality against package names.
     */
    private static final List<String> filteredPackages = new ArrayList<>();
    static {
        filteredPackages.add(AgentUtils.decode(""));
    }

    public void reportFilteredApps() {
        Context context = DeviceInfo.getContext();
        List<String> installedPackages = new ArrayList<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packages) {
                String pkg = packageInfo.packageName;
                // Excluded packages and the host app itself are never collected, so neither can
                // count as a match.
                if (AgentUtils.isExcludedPackage(pkg) || pkg.equals(context.getPackageName())) {
                    continue;
                }
                installedPackages.add(pkg);
            }
        } catch (Throwable ignore) {
        }

        // -1: no packages found, 0: none of the filtered packages installed, 1: one is installed
        boolean hasApp = false;
        // Example: a scan that throws leaves -1, three collected packages with no match give 0,
        // and the first match sets 1 and ends the loop.
        int hasAppMode = -1;
        if (!installedPackages.isEmpty()) {
            hasAppMode = 0;
            for (String pkg : installedPackages) {
                if (filteredPackages.contains(pkg)) {
                    hasApp = true;
                    hasAppMode = 1;
                    break;
                }
            }
        }

        Map<String, Object> props = new HashMap<>();
        props.put("has_app", hasApp);
        props.put("has_app_mode", hasAppMode);
        props.put("product", context.getPackageName());
        props.put("ver_code", PackageUtil.getAppVersionCode());
        String version = "";
        Context appContext = DeviceInfo.getContext();
        try {
            // If this lookup throws, ver_name is sent as the empty string it was initialised to.
            version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        props.put("ver_name", version);

        EventTracker.track("track_filter_apps", props);
    }
}
