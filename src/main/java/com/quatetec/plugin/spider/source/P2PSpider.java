/*
 * Hands every link unchanged to the shared P2PManager instance and returns whatever its crawl
 * gives.
 */
package com.quatetec.plugin.spider.source;

import com.quatetec.plugin.p2p.P2PManager;
import com.quatetec.plugin.spider.base.Spider;

public class P2PSpider implements Spider {

    @Override
    public String crawl(String url) {
        return P2PManager.getInstance().crawl(url);
    }
}
