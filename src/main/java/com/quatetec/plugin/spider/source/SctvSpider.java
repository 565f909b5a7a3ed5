package com.quatetec.plugin.spider.source;

import org.json.JSONObject;

import app.report.internal.tracker.AgentUtils;

import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.HttpRequest;

public class SctvSpider extends JsonSpider {

    @Override
    public String crawl(String vid) {
        String url = "";
        try {
            String userAgent = AgentUtils.getUserAgent();
            vid = stripScheme(vid);
            String playbackURL = String.format("http://www.sctv.com/live/video/%s/", vid);
            String response2 = HttpRequest.get(playbackURL).userAgent(userAgent).body();
            String playbackURL2 = CryptoUtils.regexGroup(response2, "'(http.+m3u8)'", 1);
            JSONObject params = new JSONObject();
            params.put("User-Agent", userAgent);
            params.put("Referer", playbackURL);
            url = buildJsonWithExtraHeaders(playbackURL2, params);
        } catch (Throwable t) {
        }
        return url;
    }

}
