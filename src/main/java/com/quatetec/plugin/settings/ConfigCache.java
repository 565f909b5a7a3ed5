package com.quatetec.plugin.settings;

import android.content.Context;

import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.PreferenceStore;

/**
 * The plug-in's settings, kept in one preferences file. The server addresses (stream, liveUrl,
 * vodUrl) that SpiderConfig reads are set here.
 */
public class ConfigCache {
    private static final String NAME = "plugin_config";

    public static String getString(String key, String defValue) {
        return new PreferenceStore(DeviceInfo.getContext(), NAME).getString(key, defValue);
    }

    public static void putString(String key, String value) {
        new PreferenceStore(DeviceInfo.getContext(), NAME).putString(key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return new PreferenceStore(context, NAME).getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        new PreferenceStore(DeviceInfo.getContext(), NAME).putBoolean(key, value);
    }
}
