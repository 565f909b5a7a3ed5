/*
 * In-memory singleton mapping a string key to a value tagged with a timestamp. A lookup succeeds
 * only when the caller passes exactly the stored timestamp, so a new timestamp invalidates an
 * entry without removing it. Entries sit in a WeakHashMap and may vanish once their key string is
 * no longer strongly referenced elsewhere.
 */
package com.quatetec.plugin.utils;

import android.text.TextUtils;
import android.util.Pair;

import java.util.WeakHashMap;

/**
 * Caches a value per key together with the timestamp it was stored for.
 */
public class ExpiringCache {
    private static volatile ExpiringCache instance = new ExpiringCache();
    private final WeakHashMap<String, Pair<Long, String>> entries;

    public static ExpiringCache getInstance() {
        if (instance == null) {
            synchronized (ExpiringCache.class) {
                if (instance == null) {
                    instance = new ExpiringCache();
                }
            }
        }
        return instance;
    }

    private ExpiringCache() {
        entries = new WeakHashMap<>();
    }

    public void put(String key, long timestamp, String value) {
        // Empty keys and values are dropped, so get never returns an empty string.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }

        Pair<Long, String> entry = new Pair<>(timestamp, value);
        entries.put(key, entry);
    }

    public String get(String key, long timestamp) {
        // Non-positive timestamps never match.
        if (TextUtils.isEmpty(key) || timestamp <= 0) {
            return null;
        }

        Pair<Long, String> entry = entries.get(key);
        // e.g. after put("k", 100, "v"), get("k", 100) returns "v" while get("k", 101) returns
        // null.
        if (entry == null || timestamp != entry.first) {
            return null;
        }

        return entry.second;
    }
}
