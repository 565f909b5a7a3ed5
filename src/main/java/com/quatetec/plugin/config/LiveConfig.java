package com.quatetec.plugin.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatetec.plugin.settings.ConfigCache;

/**
 * The address that last played for each channel.
 */
public class LiveConfig {
    private final Context context;
    private final SharedPreferences prefs;

    public LiveConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("live_url_cache", Context.MODE_PRIVATE);
    }

    public void put(String channelId, String url) {
        prefs.edit().putString(channelId, url).apply();
    }

    public String get(String channelId) {
        return prefs.getString(channelId, null);
    }

    /**
     * Whether the V2 config is open in the plug-in's settings; only then is the cached address used.
     */
    public boolean isOpenConfigV2() {
        return ConfigCache.getBoolean(context, "openConfigV2", false);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
