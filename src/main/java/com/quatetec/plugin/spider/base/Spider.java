package com.quatetec.plugin.spider.base;

public interface Spider {

    String crawl(String url);
}
