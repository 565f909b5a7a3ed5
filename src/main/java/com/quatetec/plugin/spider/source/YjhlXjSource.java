package com.quatetec.plugin.spider.source;

import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.utils.HttpRequest;

import app.report.internal.tracker.AgentUtils;

import org.json.JSONObject;

public class YjhlXjSource extends JsonSpider {
    @Override
    public String crawl(String url) {
        String playUrl = "";
        try {
            String realId = stripScheme(url);

            if (realId.equals("yjhl")) {
                String apiUrl = "https://api-cms.yjhlnews.cn/v1/mobile/channel/play?channel_id=79";

                String result = HttpRequest.get(apiUrl)
                        .userAgent(AgentUtils.getUserAgent())
                        .referer("https://www.yjhlnews.cn/lives/79")
                        .keepAlive()
                        .execute();

                JSONObject jsonObject = new JSONObject(result);

                JSONObject data = jsonObject.optJSONObject("data");

                JSONObject channel = data.optJSONObject("channel");
                playUrl = channel.optString("stream");
            } else if (realId.startsWith("xj_")) {
                realId = realId.substring(3);
                String[] ins = realId.split("#");

                playUrl = String.format("http://202.107.188.%s:5002/%s_hdcq-1.m3u8?token=%s&ct=&autoPlay=true", ins[1], ins[0], AgentUtils.randomString(12));

                playUrl = buildJsonWithUserAgent(playUrl, AgentUtils.getUserAgent());
            }
        } catch (Throwable e) {

        }
        return playUrl;
    }
}
