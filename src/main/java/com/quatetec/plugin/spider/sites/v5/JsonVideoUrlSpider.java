package com.quatetec.plugin.spider.sites.v5;

import org.json.JSONObject;

import app.report.internal.tracker.AgentUtils;
import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.HttpRequest;

public class JsonVideoUrlSpider extends AbstractSpider {

    private static final String apiUrlFormat = CryptoUtils.decodeBase64("");
    private static final String refererFormat = CryptoUtils.decodeBase64("");

    @Override
    public String crawl(String url) {
        String rtmpUrl = null;
        try {
            String roomId = stripScheme(url);
            String apiUrl = String.format(apiUrlFormat, roomId);
            String referer = String.format(refererFormat, roomId);
            String responseText = HttpRequest.get(apiUrl)
                    .userAgent(AgentUtils.desktopUserAgent())
                    .referer(referer)
                    .body();
            rtmpUrl = new JSONObject(responseText).getJSONObject("result").getString("raw_rtmp_url");
        } catch (Throwable tr) {
        }
        return rtmpUrl;
    }
}
