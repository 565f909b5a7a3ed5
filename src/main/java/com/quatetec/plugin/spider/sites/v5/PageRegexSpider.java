package com.quatetec.plugin.spider.sites.v5;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.report.internal.tracker.AgentUtils;
import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.HttpRequest;

public class PageRegexSpider extends AbstractSpider {

    private static final String baseUrl = CryptoUtils.decodeBase64("");

    @Override
    public String crawl(String url) {
        String playerUrl = null;
        try {
            url = stripScheme(url);
            url = baseUrl + url;
            String responseText = HttpRequest.get(url).userAgent(AgentUtils.pageUserAgent()).body();
            String playerInfo = CryptoUtils.regexGroup(responseText, "playerInfo\\s*=\\s*(.+);", 1);
            JSONArray urlArray = new JSONObject(playerInfo).getJSONArray("urlArray");
            for (int i = 0, len = urlArray.length(); i < len; i ++) {
                JSONObject object = urlArray.optJSONObject(i);
                playerUrl = object.optString("playUrl");
                if (!TextUtils.isEmpty(playerUrl)) {
                    break;
                }
            }
        } catch (Throwable tr) {
            playerUrl = null;
        }
        return playerUrl;
    }

}
