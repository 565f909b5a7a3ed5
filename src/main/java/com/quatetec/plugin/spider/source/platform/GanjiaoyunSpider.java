/*
 * Fetches the link as JSON: the scheme is forced to https, and buildJsonWithAgentAndReferer gets a
 * desktop user agent and a fixed referer. Any exception there makes crawl return null.
 */
package com.quatetec.plugin.spider.source.platform;

import app.report.internal.tracker.AgentUtils;
import com.quatetec.plugin.spider.base.JsonSpider;

public class GanjiaoyunSpider extends JsonSpider {

    @Override
    public String crawl(String url) {
        String json = null;
        try {
            url = stripScheme(url);
            json = buildJsonWithAgentAndReferer(
                    "https://" + url,
                    AgentUtils.desktopUserAgent(),
                    "https://basic.jx.smartedu.cn/");
        } catch (Throwable e) {
        }
        return json;
    }
}
