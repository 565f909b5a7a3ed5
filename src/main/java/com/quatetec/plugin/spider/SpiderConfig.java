/*
 * Builds three endpoint URLs, each from a cached base address (with a fixed fallback) plus a
 * decoded suffix. The live and VOD URLs are then passed through the domain rewriter, while the
 * stream URL is returned as concatenated.
 */
package com.quatetec.plugin.spider;

import com.quatetec.plugin.config.UrlDomainManager;
import com.quatetec.plugin.settings.ConfigCache;
import com.quatetec.plugin.utils.CryptoUtils;

public class SpiderConfig {

    public static final int defaultType = 0;

    public static int serverIndex;

    private static final String streamSuffix = CryptoUtils.decodeBase64("");

    private static final String liveSuffix = CryptoUtils.decodeBase64("");

    private static final String vodSuffix = CryptoUtils.decodeBase64("");

    public static String getStreamUrl() {
        // The cache is read on every call, so a changed cached base takes effect on the next call.
        String url = ConfigCache.getString("stream", "http://203.0.113.7");
        return url + streamSuffix;
    }

    public static String getLiveUrl() {
        String url = ConfigCache.getString("liveUrl", "http://203.0.113.7");
        url = url + liveSuffix;
        return UrlDomainManager.rewriteUrl(url);
    }

    public static String getVodUrl() {
        String url = ConfigCache.getString("vodUrl", "http://203.0.113.7");
        url = url + vodSuffix;
        return UrlDomainManager.rewriteUrl(url);
    }
}
