/*
 * Turns a playable URL into a JSON string holding the URL, a player type number and a headers
 * object. The builders differ only in which headers and player they pass. All except
 * buildDecTypeJson go through buildPlayJson with -1 seek values. buildDecTypeJson writes only url,
 * player and headers. An empty url makes every builder return "".
 */
package com.quatetec.plugin.spider.base;

import android.text.TextUtils;

import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class JsonSpider extends AbstractSpider {

    /**
     * WeakHashMap entries can disappear once their keys are no longer strongly referenced
     * elsewhere.
     */
    protected Map<String, String> cache;

    public JsonSpider() {
        cache = new WeakHashMap<>();
    }

    protected String buildPlayJson(String url, int player, long startTime, long duration, long start, JSONObject extraHeaders) {
        String result = "";
        if (!TextUtils.isEmpty(url)) {
            try {
                JSONObject resultObj = new JSONObject();
                resultObj.put("url", url);
                resultObj.put("player", player);
                // Seeking is kept only when 0 < startTime < duration: 30 and 600 give seekTo 30,
                // duration 600. Values of 0 or below, or at or above the duration, write -1 to
                // both.
                if (startTime < duration && startTime > 0) {
                    resultObj.put("seekTo", startTime);
                    resultObj.put("duration", duration);
                } else {
                    resultObj.put("seekTo", -1L);
                    resultObj.put("duration", -1L);
                }

                // The start argument is stored under endTime unchanged.
                resultObj.put("endTime", start);
                if (extraHeaders == null) {
                    // Null becomes an empty object, so the output always has a headers key.
                    extraHeaders = new JSONObject();
                }
                resultObj.put("headers", extraHeaders);
                // Any JSON failure leaves the result as "".
                result = resultObj.toString();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    protected String buildJsonWithHeaders(String url, Map<String, String> headerMap) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            JSONObject headerObj = new JSONObject();
            if (headerMap != null && !headerMap.isEmpty()) {
                for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                    // A null key makes put throw, and the catch then returns the raw url instead
                    // of JSON.
                    headerObj.put(entry.getKey(), entry.getValue());
                }
            }
            return buildPlayJson(url, 3, -1, -1, -1, headerObj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 播放器类型固定为3
     */
    protected String buildJsonWithReferer(String url, String referer) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            JSONObject headerObj = new JSONObject();
            // A null referer makes put drop the key, leaving headers empty.
            headerObj.put("Referer", referer);
            return buildPlayJson(url, 3, -1, -1, -1, headerObj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 播放器类型固定为3
     */
    protected String buildJsonWithUserAgent(String url, String userAgent) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            JSONObject headerObj = new JSONObject();
            headerObj.put("User-Agent", userAgent);
            return buildPlayJson(url, 3, -1, -1, -1, headerObj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 播放器类型固定为3
     */
    protected String buildJsonWithAgentAndReferer(String url, String userAgent, String referer) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            JSONObject headerObj = new JSONObject();
            headerObj.put("User-Agent", userAgent);
            headerObj.put("Referer", referer);
            return buildPlayJson(url, 3, -1, -1, -1, headerObj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return url;
    }

    protected String buildJsonWithAgentAndPlayer(String url, String userAgent, int player) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            JSONObject headerObj = new JSONObject();
            headerObj.put("User-Agent", userAgent);
            // Same as the fixed-player builders, but the caller picks the player type.
            return buildPlayJson(url, player, -1, -1, -1, headerObj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return url;
    }

    protected String buildJsonWithPlayer(String url, int player) {
        // The null headers are turned into an empty object by buildPlayJson.
        return TextUtils.isEmpty(url) ? "" : buildPlayJson(url, player, -1, -1, -1, null);
    }

    protected String buildJsonWithExtraHeaders(String url, JSONObject extraHeaders) {
        return TextUtils.isEmpty(url) ? "" : buildPlayJson(url, 3, -1, -1, -1, extraHeaders);
    }

    protected String buildDecTypeJson(String url, int decType, String referer, String userAgent) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        try {
            JSONObject extraInfo = new JSONObject();
            // Unlike the other builders, an empty referer or user agent is omitted rather than
            // written.
            if (!TextUtils.isEmpty(referer)) {
                extraInfo.put("Referer", referer);
            }

            if (!TextUtils.isEmpty(userAgent)) {
                extraInfo.put("User-Agent", userAgent);
            }

            // Always true here, because empty urls already returned at the top.
            if (!TextUtils.isEmpty(url)) {
                JSONObject object = new JSONObject();
                object.put("url", url);
                object.put("player", decType);
                object.put("headers", extraInfo);
                return object.toString();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
}
