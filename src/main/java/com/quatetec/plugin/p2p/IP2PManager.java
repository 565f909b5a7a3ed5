package com.quatetec.plugin.p2p;

import android.content.Context;

/**
 * The plug-in's side of the host's P2P service: the service is bound on startUp and every call is
 * handed to it.
 */
public interface IP2PManager {

    String crawl(String url);

    boolean isConnected();

    void setTimeout(long timeout);

    void shutDown();

    void startUp(Context context);

    void stopPlay(String key);
}
