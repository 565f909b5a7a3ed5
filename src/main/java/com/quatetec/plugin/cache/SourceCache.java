package com.quatetec.plugin.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import api.Common;

/**
 * The last source list answer of each channel, kept across runs.
 */
public class SourceCache {
    private static final String NAME = "source_cache";
    private final SharedPreferences prefs;

    public SourceCache(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public Common.Respone get(String channelId) {
        String data = prefs.getString(channelId, null);
        if (data == null) {
            return null;
        }
        try {
            return Common.Respone.parseFrom(Base64.decode(data, Base64.NO_WRAP));
        } catch (Throwable th) {
            return null;
        }
    }

    public void put(String channelId, Common.Respone respone) {
        prefs.edit().putString(channelId, Base64.encodeToString(respone.toByteArray(), Base64.NO_WRAP)).apply();
    }

    public void clear(Context context) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
