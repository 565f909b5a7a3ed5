/*
 * Stand-in for the host app's analytics SDK, which PromoteHelper loads by this class name. It
 * keeps the events it gets in a list, so a run or a test can show them.
 */
package com.norrovex.base.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataUploader {

    public static class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static void uploadUm(Context context, String name, Map<String, String> params) {
        events.add(new Event(name, params));
    }
}
