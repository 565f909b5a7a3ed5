package com.quatetec.plugin.analytics;

import com.quatetec.plugin.promote.PromoteHelper;
import com.quatetec.plugin.utils.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends an event to the host's analytics SDK, found by class name as PromoteHelper finds it.
 * Values go as text; a JSON array becomes its JSON.
 */
public class EventTracker {

    public static void track(String name, Map<String, Object> params) {
        PromoteHelper.loadUmengClasses();
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        PromoteHelper.uploadEvent(DeviceInfo.getContext(), name, values);
    }
}
