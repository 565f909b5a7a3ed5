package com.quatetec.plugin.player.source;

import android.text.TextUtils;

/**
 * Holds the channel that is playing. An empty url means nothing plays: the channel was released
 * or playback was stopped.
 */
public abstract class BaseSource implements Source {
    protected String url;

    public boolean isUrlEmpty() {
        return TextUtils.isEmpty(url);
    }

    public boolean isStopped() {
        return isUrlEmpty();
    }
}
