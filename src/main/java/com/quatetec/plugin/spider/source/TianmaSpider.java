package com.quatetec.plugin.spider.source;

import java.util.Locale;

import org.json.JSONObject;

import app.report.internal.tracker.AgentUtils;

import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.utils.HttpRequest;

public class TianmaSpider extends JsonSpider {

    @Override
    public String crawl(String vid) {
        vid = stripScheme(vid);
        String url = null;
        try {
            String infoUrl = "https://gxyl.tianma3600.com/tvradio/Tvfront/getTvInfo?loop=1&tv_id=%s";
            String userAgent = AgentUtils.getMobileUserAgent();
            String result = HttpRequest.get(String.format(Locale.CHINA, infoUrl, vid))
                    .userAgent(userAgent)
                    .keepAlive()
                    .acceptGzipEncoding()
                    .body();
            JSONObject response = new JSONObject(result);
            String playbackUrl = response.getJSONObject("data").getString("m3u8");
            userAgent = AgentUtils.getMobileUserAgent();
            result = HttpRequest.get(playbackUrl)
                    .userAgent(userAgent)
                    .keepAlive()
                    .acceptGzipEncoding()
                    .body();
            playbackUrl = result.substring(result.indexOf("http"));
            String detailUrl = "https://gxyl.tianma3600.com/application/tvradio/h5/detail.html?type=tv&id=%s";
            String referer = String.format(Locale.CHINA, detailUrl, vid);
            url = buildJsonWithAgentAndReferer(playbackUrl.trim(), userAgent, referer);

        } catch (Throwable th) {
            th.printStackTrace();
        }
        return url;
    }

}
