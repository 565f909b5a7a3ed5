/*
 * Stand-in for the promotion SDK's tracker (app.report), which can't be had here. start does no
 * promotion work; it tells the listener that it started.
 */
package app.report.internal.tracker;

import android.content.Context;

import app.report.ResultListener;

public class Tracker {
    public static final Tracker INSTANCE = new Tracker();

    public void start(Context context, String id, ResultListener listener) {
        listener.onSuccess();
    }
}
