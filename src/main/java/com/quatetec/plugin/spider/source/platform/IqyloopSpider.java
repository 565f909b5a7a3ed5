/*
 * Asks a live API for the stream address of an id. Each attempt fills the API format with the id,
 * the current time and the MD5 of a fixed prefix plus that time, using five-second timeouts. An
 * exception or an answer without stream data only moves on to the next attempt, and null follows
 * the last one.
 */
package com.quatetec.plugin.spider.source.platform;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.report.internal.tracker.AgentUtils;
import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.HttpRequest;

public class IqyloopSpider extends AbstractSpider {

    /**
     * Decoded from Base64 once, when the class loads.
     */
    private static final String apiUrlFormat = CryptoUtils.decodeBase64("aHR0cDovL2NhY2hlLnZpZGVvLmlxaXlpLmNvbS9saXZlbi8lcz9zcmM9MDQwMjIwMDEwMTAwMDAwMDAwMDAmcGY9OSZtPTUzMSZxeWlkPXR2X2MxODI5ZjA0ZmExNTFmMDhjOTE5ODYzNWMxMWNhMTNlXyVzJnZmPSVz");

    @Override
    public String crawl(final String url) {
        String vid;
        try {
            // A link that cannot be stripped gives null without any request.
            vid = stripScheme(url);
        } catch (Throwable tr) {
            return null;
        }
        // Up to three attempts, each with a fresh timestamp and signature
        for (int i = 0; i < 3; i ++) {
            try {
                long time = DeviceInfo.getCurrentTime();
                String sig = "SIGN_KEY_PLACEHOLDER" + time;
                sig = CryptoUtils.md5(sig);
                String apiUrl = String.format(apiUrlFormat, vid, time, sig);
                String responseText = HttpRequest.get(apiUrl)
                        .userAgent(AgentUtils.apiUserAgent())
                        .connectTimeout(5000)
                        .readTimeout(5000)
                        .body();
                // The raw text must show a data object, a streams array and a TS format before it
                // is parsed.
                if (!TextUtils.isEmpty(responseText)
                        && responseText.contains("\"data\":{")
                        && responseText.contains("\"streams\":[")
                        && responseText.contains("\"formatType\":\"TS\"")) {
                    JSONObject object = new JSONObject(responseText);
                    JSONObject data = object.getJSONObject("data");
                    JSONArray streamArr = data.getJSONArray("streams");
                    // The last entry of streams is returned, whatever its own format.
                    return streamArr.getJSONObject(streamArr.length() - 1).getString("url");
                }
            } catch (Throwable tr) {
                continue;
            }
        }
        return null;
    }

}
