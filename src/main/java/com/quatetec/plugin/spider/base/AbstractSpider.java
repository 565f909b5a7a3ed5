/*
 * Shared helpers for spiders: finding where a URL leads by reading the response body or Location
 * header, dropping a URL's scheme, collecting the attribute text of HTML tags, and reducing a URL
 * to scheme, host and port. None of them keeps state between calls.
 */
package com.quatetec.plugin.spider.base;

import android.net.Uri;
import android.text.TextUtils;

import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.HttpRequest;
import com.quatetec.plugin.utils.PluginLogger;

import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractSpider implements Spider {

    public static final String defaultHeader = CryptoUtils.decodeBase64("");

    protected String resolveRedirect(String url, Map<String, String> headerMap) {
        // Identity encoding asks the server not to compress the response.
        HttpRequest request = HttpRequest.open(url, false).header("Accept-Encoding", "identity");
        // headers
        if (headerMap != null && !headerMap.isEmpty()) {
            request.headers(headerMap);
        }
        // execute
        String result = request.execute();

        PluginLogger.i("getLocation,apiUrl====>"+url+",location====>"+result);


        if (TextUtils.isEmpty(result)) {
            // The Location header is consulted only when the body is empty, so a non-empty body
            // always wins.
            result = request.getHeader("Location");
        }
        return result;
    }

    protected String stripScheme(String url) {
        if (TextUtils.isEmpty(url) || !url.contains("://"))
            return "";
        url = url.split("://", 2)[1];
        return url;
    }

    protected TreeSet<String> findTags(String content, String tag) {
        TreeSet<String> result = null;
        if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(tag)) {
            result = new TreeSet<>();
            // The text after the tag name up to the first '>' is captured, e.g. tag "img" on "<img
            // src=a.png>" yields "src=a.png". The tag is inserted unescaped, so regex characters
            // in it act as regex, and the TreeSet sorts and deduplicates the results.
            String regex = "<\\s*" + tag + "\\s+([^>]*)\\s*>";
            Pattern pat = Pattern.compile(regex);
            Matcher m = pat.matcher(content);
            while (m.find()) {
                String find = m.group(1);
                result.add(find);
            }
        }
        return result;
    }

    /**
     * 获取域名信息
     */
    protected String getOrigin(String webpage) {
        String base = null;
        try {
            Uri uri = Uri.parse(webpage);
            String host = uri.getHost();
            if (uri.getScheme() != null && host != null) {
                base = uri.getScheme() + "://" + host + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
            }
        } catch (Throwable th) {
        }
        return base;
    }
}
