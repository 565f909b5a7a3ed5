package com.quatetec.plugin.spider.source;

import com.quatetec.plugin.spider.base.Spider;

public class FallbackSource implements Spider {

    @Override
    public String crawl(String url) {
        return url;
    }
}
