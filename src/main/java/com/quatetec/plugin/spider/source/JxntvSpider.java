/*
 * Resolves a video id, the link without its scheme, to its standard-definition play address by
 * asking the player API and returning file.sd of the JSON answer with each "https" turned into
 * "http".
 */
package com.quatetec.plugin.spider.source;

import org.json.JSONObject;

import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.HttpRequest;

// 江西
public class JxntvSpider extends AbstractSpider {

    @Override
    public String crawl(String url) {
        String short_url = null;
        try {
            String shortUrl = stripScheme(url);
            String vid = shortUrl;
            String request = String.format("http://app.yun.jxntv.cn/video/player/video?sid=10001&vid=%s&type=video", vid);
            String responseText = HttpRequest.get(request)
                    .body();
            JSONObject json = new JSONObject(responseText);
            JSONObject playurl = json.getJSONObject("file");
            // optString gives "" for a missing sd, so null comes only from an exception on the
            // way, such as a failed request or parse.
            short_url = playurl.optString("sd");
            return short_url.replace("https", "http");
        } catch (Throwable e) {
        }
        return short_url;
    }
}
