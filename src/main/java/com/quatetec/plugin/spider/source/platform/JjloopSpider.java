/*
 * Gets a room's play address by posting the room id as JSON to the room-info API, with a referer
 * and an API user agent, and reading data.playUrls.ud. Any failure gives null.
 */
package com.quatetec.plugin.spider.source.platform;

import org.json.JSONObject;

import app.report.internal.tracker.AgentUtils;
import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.HttpRequest;

public class JjloopSpider extends AbstractSpider {

    @Override
    public String crawl(String url) {
        String playUrl = null;
        try {
            // Parsing as Long makes a non-numeric id throw, so only a number reaches the request
            // body; e.g. "42" sends {"roomId":42}.
            Long roomId = Long.valueOf(stripScheme(url));
            String request = "https://api.live.jjmatch.com:21102/outer-action/matchRoomInfo";
            String responseText = HttpRequest.post(request)
                    .referer("http://live.jj.cn/")
                    .contentType("application/json", null)
                    .userAgent(AgentUtils.apiUserAgent())
                    .send(String.format("{\"roomId\":%s}", roomId))
                    .body();
            playUrl = new JSONObject(responseText).getJSONObject("data").getJSONObject("playUrls").getString("ud");
        } catch (Throwable e) {
        }
        return playUrl;
    }

}
