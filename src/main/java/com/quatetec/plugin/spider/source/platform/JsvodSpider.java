/*
 * Scrapes an mp4 address from an article page. crawl fetches the page for the id, finds the first
 * "videoUrl" followed within about 80 characters by "mp4", and returns the part from "http" to
 * that "mp4" with "https" turned into "http". Otherwise it returns null.
 */
package com.quatetec.plugin.spider.source.platform;

import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.HttpRequest;

// 江苏
public class JsvodSpider extends AbstractSpider {

    @Override
    public String crawl(String url) {
        try {
            String shortUrl = stripScheme(url);
            String request = String.format(Locale.CHINA, "http://v.jstv.com/a/%s.shtml", shortUrl);
            String responseText = HttpRequest.get(request).body();
            Pattern pattern = Pattern.compile("videoUrl[\\s\\S]{0,80}.mp4");
            Matcher m = pattern.matcher(responseText.trim());
            while(!m.hitEnd() && m.find()) {
                String group = m.group().trim();
                // A match without "http" makes indexOf give -1 and substring throw, which ends in
                // null.
                String videoUrl = group.substring(group.indexOf("http"), group.lastIndexOf("mp4") + 3);
                Log.i("Bts_tag", "videoUrl: " + videoUrl);
                return videoUrl.replace("https", "http");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
