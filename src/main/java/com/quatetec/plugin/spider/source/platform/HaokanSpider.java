/*
 * Reads a video page's play address from the state object its inline scripts preload. crawl
 * fetches the page for the id, finds the script that assigns window.__PRELOADED_STATE__, cuts out
 * the object literal and returns curVideoMeta.playurl with "https" turned into "http". It gives ""
 * when no script matches or anything fails.
 */
package com.quatetec.plugin.spider.source.platform;

import android.util.Log;

import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.utils.HttpRequest;

/**
 * 好看视频
 */
public class HaokanSpider extends JsonSpider {

    @Override
    public String crawl(String url) {
        try {
            String vid = stripScheme(url);
            String request = String.format(Locale.CHINA, "https://haokan.baidu.com/v?vid=%s", vid);
            String responseText = HttpRequest.get(request)
                    .body();
            // The TreeSet drops duplicate script bodies and yields them in text order, not page
            // order.
            TreeSet<String> treeSet = new TreeSet<>();
            Matcher m = Pattern.compile("<script (([\\s\\S])*?)<\\/script>").matcher(responseText);
            while(m.find()) {
                treeSet.add(m.group(1));
            }
            for (String script : treeSet) {
                if (script.contains("window.__PRELOADED_STATE__")) {
                    String json = script.split(">")[1].replaceFirst("window.__PRELOADED_STATE__", "").replaceFirst("=", "").trim();
                    // Keeps the text up to the first "};" and puts back the brace that the split
                    // took.
                    json = json.split("\\};")[0] + "}";
                    String playurl = new JSONObject(json).getJSONObject("curVideoMeta").getString("playurl");
                    Log.i("Bts_tag", "playUrl----> " + playurl);
                    return playurl.replace("https", "http");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }
}
