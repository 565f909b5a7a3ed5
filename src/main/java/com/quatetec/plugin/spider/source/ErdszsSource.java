package com.quatetec.plugin.spider.source;

import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.HttpRequest;

import app.report.internal.tracker.AgentUtils;

public class ErdszsSource extends AbstractSpider {
    @Override
    public String crawl(String url) {
        String playUrl = "";
        try {
            String realId = stripScheme(url);
            String apiUrl = String.format("http://erdszs.org.cn/a/b/d/live_wap_%s.html", realId);

            String result = HttpRequest.get(apiUrl)
                    .userAgent(AgentUtils.getUserAgent())
                    .execute();

            String r = "td-liveid\"\\s+value=\"(.+)\"";

            String liveId = CryptoUtils.regexGroup(result, r, 1);

            playUrl = String.format("http://live.erdszs.org.cn/%s/live.m3u8", liveId);

        } catch (Throwable e) {
        }
        return playUrl;
    }
}
