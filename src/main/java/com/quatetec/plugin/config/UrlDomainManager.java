package com.quatetec.plugin.config;

import android.text.TextUtils;

import com.quatetec.plugin.settings.ConfigCache;

public class UrlDomainManager {

    public static String rewriteUrl(String url) {
        String from = ConfigCache.getString("rewriteFrom", "");
        if (TextUtils.isEmpty(from)) {
            return url;
        }
        return url.replace(from, ConfigCache.getString("rewriteTo", ""));
    }

    /**
     * sceDomains holds the SCE domains, separated by commas.
     */
    public static boolean isSceUrl(String url) {
        for (String domain : TextUtils.split(ConfigCache.getString("sceDomains", ""), ",")) {
            if (url.contains(domain)) {
                return true;
            }
        }
        return false;
    }
}
