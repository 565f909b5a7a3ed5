package com.quatetec.plugin.config;

import com.quatetec.plugin.settings.ConfigCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host app's config params, kept as one JSON object under appParams in the plug-in settings.
 */
public class AppConfig {

    private static JSONObject params() {
        try {
            return new JSONObject(ConfigCache.getString("appParams", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static String getParam(String key) {
        return params().optString(key);
    }

    public static Map<String, String> getParams() {
        JSONObject object = params();
        Map<String, String> result = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, object.optString(key));
        }
        return result;
    }
}
