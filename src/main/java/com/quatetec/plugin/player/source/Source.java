package com.quatetec.plugin.player.source;

/**
 * A playback source that the timeout and error strategies watch.
 */
public interface Source {
}
