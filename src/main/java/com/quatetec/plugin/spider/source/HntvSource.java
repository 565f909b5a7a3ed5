package com.quatetec.plugin.spider.source;

import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.HttpRequest;

import app.report.internal.tracker.AgentUtils;

public class HntvSource extends AbstractSpider {
    @Override
    public String crawl(String url) {
        String playUrl;
        try {
            String realId = stripScheme(url);
            playUrl = String.format("http://www.hntv.tv/soms4/web/jwzt/player/live_ipad_player.jsp?channelId=%s",
                    realId);

            String result = HttpRequest.get(playUrl)
                    .userAgent(AgentUtils.getMobileUserAgent())
                    .execute();

            String r = "\"(http://.+m3u8.+?)\"";

            playUrl = CryptoUtils.regexGroup(result, r, 1);
        } catch (Throwable e) {
            e.printStackTrace();
            playUrl = "";
        }
        return playUrl;
    }
}
