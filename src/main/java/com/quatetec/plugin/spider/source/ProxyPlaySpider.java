/*
 * Resolves links through the shared P2PManager and keeps the latest one in a static field, so
 * stopPlayback can stop that playback and then forget it.
 */
package com.quatetec.plugin.spider.source;

import com.quatetec.plugin.p2p.P2PManager;
import com.quatetec.plugin.spider.base.Spider;

public class ProxyPlaySpider implements Spider {

    public static String lastPlayUrl;

    @Override
    public String crawl(String url) {
        lastPlayUrl = url;
        return P2PManager.getInstance().crawl(url);
    }

    public static void stopPlayback() {
        P2PManager.getInstance().stopPlay(lastPlayUrl);
        lastPlayUrl = null;
    }
}
