package com.quatetec.plugin.spider;

import android.content.Context;

import com.quatetec.plugin.spider.base.Spider;

public class SpiderAgent {

    public static String crawl(Context context, String link) {
        Spider spider = SpiderFactory.getSpiderForUrl(link);
        return spider == null ? "" : spider.crawl(link);
    }
}
