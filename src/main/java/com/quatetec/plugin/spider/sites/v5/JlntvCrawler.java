/*
 * Resolves a stream address from a "tid#vid#id" string passed through stripScheme: it fetches the
 * jlntv.cn folder listing page, scans its title links for the entry whose file name equals id,
 * then fetches that entry's page and returns the first m3u8 URL found in a src or value attribute.
 */
package com.quatetec.plugin.spider.sites.v5;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.HttpRequest;

// 吉林
public class JlntvCrawler extends AbstractSpider {

    @Override
    public String crawl(String url) {
        try {
            String shortUrl = stripScheme(url);
            // At least three '#'-separated fields are required; fewer throws an index exception,
            // which is caught below and yields null.
            String[] fields = shortUrl.split("#");
            final String tid = fields[0];
            final String vid = fields[1];
            final String id = fields[2];
            String params = String.format(Locale.CHINA, "http://www.jlntv.cn/vod/folder%s/folder%s/", tid, vid);
            String responseText = HttpRequest.get(params).body();
            // params goes into the regex unescaped, so its dots match any character; link titles
            // longer than 30 characters are not matched.
            Pattern pattern = Pattern.compile("<a href=\"" + params + "\\S{0,40}.html\" target=\"_self\" class=\"itb-title\">[\\s\\S]{0,30}</a>");
            Matcher m = pattern.matcher(responseText);
            while(!m.hitEnd() && m.find()) {
                String result = m.group().trim();
                String href = result.substring(result.indexOf("http"), result.indexOf("html") + 4);
                String title = result.substring(result.indexOf("\">") + 2, result.indexOf("</a>"));
                // Takes the substring between the last slash before the closing tag and the last
                // dot as the entry id.
                if (TextUtils.equals(id, result.substring(result.lastIndexOf("/", result.length() - 4) + 1, result.lastIndexOf(".")))) {
                    Pattern pattern1 = Pattern.compile("(?:src|value)=\"[\\s\\S]{0,100}.m3u8\"");
                    Matcher matcher1 = pattern1.matcher(HttpRequest.get(href).body());
                    if(!matcher1.hitEnd() && matcher1.find()) {
                        String group = matcher1.group().trim();
                        String vUrl = group.substring(group.indexOf("http"), group.lastIndexOf("m3u8") + 4);
                        Log.i("Bts_tag", "vUrl---->" + vUrl);
                        // Replaces every "https" occurrence, not only the scheme.
                        return vUrl.replace("https", "http");
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached when nothing matches or any step throws.
        return null;
    }
}
