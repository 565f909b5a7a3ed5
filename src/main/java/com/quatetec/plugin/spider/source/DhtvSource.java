package com.quatetec.plugin.spider.source;

import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.HttpRequest;

import app.report.internal.tracker.AgentUtils;

public class DhtvSource extends AbstractSpider {
    @Override
    public String crawl(String url) {
        String playUrl = "";
        try {
            String realId = stripScheme(url);
            String apiUrl = String.format("http://dhtv.tv/Video_dhtv/Index/list6/id/%s", realId);

            String result = HttpRequest.get(apiUrl)
                    .userAgent(AgentUtils.getUserAgent())
                    .execute();

            String r = "\"application/x-mpegURL\"\\s+src=\"(.+)\">";

            playUrl = CryptoUtils.regexGroup(result, r, 1);
        } catch (Throwable e) {
        }
        return playUrl;
    }
}
