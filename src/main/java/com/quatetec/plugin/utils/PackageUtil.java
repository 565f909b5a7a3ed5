package com.quatetec.plugin.utils;

import android.content.Context;

import com.quatetec.plugin.PluginInfo;

/**
 * Versions and names of the plug-in and of the host app it runs in.
 */
public class PackageUtil {

    public static int getPluginVersionCode() {
        return PluginInfo.version;
    }

    /**
     * The host is the live app when it carries the live SDK's P2P service.
     */
    public static boolean isLiveApp(Context context) {
        try {
            context.getClassLoader().loadClass("com.quatetec.tvsdk.p2p.P2PService");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The host app's version code, or 0 when it cannot be read.
     */
    public static int getAppVersionCode() {
        Context context = DeviceInfo.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }
}
