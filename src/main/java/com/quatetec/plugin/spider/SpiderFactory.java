/*
 * Picks the Spider that handles a playback URL by testing its scheme prefix in a fixed order, and
 * returns null when no prefix matches. Some schemes share one instance per class through a static
 * cache that getOrCreate fills lazily, while others get a fresh instance on every call. The most
 * recent result is also kept in a static field.
 */
package com.quatetec.plugin.spider;

import com.quatetec.plugin.config.UrlDomainManager;
import com.quatetec.plugin.spider.base.Spider;
import com.quatetec.plugin.spider.source.platform.HenanvodSpider;
import com.quatetec.plugin.spider.source.platform.HyloopSpider;
import com.quatetec.plugin.spider.source.platform.IqyloopSpider;
import com.quatetec.plugin.spider.source.platform.JjloopSpider;
import com.quatetec.plugin.spider.sites.v5.JsonVideoUrlSpider;
import com.quatetec.plugin.spider.sites.v5.PageRegexSpider;
import com.quatetec.plugin.spider.source.platform.GanjiaoyunSpider;
import com.quatetec.plugin.spider.source.platform.HaokanSpider;
import com.quatetec.plugin.spider.source.platform.JsvodSpider;
import com.quatetec.plugin.spider.source.DhtvSource;
import com.quatetec.plugin.spider.source.HntvSource;
import com.quatetec.plugin.spider.source.ParamUrlSource;
import com.quatetec.plugin.spider.source.YunshengSource;
import com.quatetec.plugin.spider.source.ErdszsSource;
import com.quatetec.plugin.spider.source.YjhlXjSource;
import com.quatetec.plugin.spider.source.RoutingSource;
import com.quatetec.plugin.spider.source.ProxyPlaySpider;
import com.quatetec.plugin.spider.source.MiguSpider;
import com.quatetec.plugin.spider.source.SctvSpider;
import com.quatetec.plugin.spider.source.WrbtvSpider;
import com.quatetec.plugin.spider.source.TianmaSpider;
import com.quatetec.plugin.spider.source.GzstvSpider;
import com.quatetec.plugin.spider.sites.v5.JlntvCrawler;
import com.quatetec.plugin.spider.source.P2PSpider;
import com.quatetec.plugin.spider.source.JxntvSpider;
import com.quatetec.plugin.spider.source.FallbackSource;
import com.quatetec.plugin.spider.source.GdtvSpider;
import com.quatetec.plugin.spider.source.GuangdianSource;

import java.util.HashMap;
import java.util.Map;

public class SpiderFactory {
    /**
     * Keyed by fully qualified class name, so each cached spider class has at most one shared
     * instance for the life of the class loader.
     */
    private static final Map<String, Spider> spiderCache = new HashMap<>();
    /**
     * The spider returned by the last getSpiderForUrl call, possibly null.
     */
    private static Spider currentSpider = null;

    /**
     * Branch order decides the result: any URL that UrlDomainManager.isSceUrl accepts goes to
     * ProxyPlaySpider before the generic http/https test is reached. A null url throws
     * NullPointerException at the first startsWith.
     */
    public static Spider getSpiderForUrl(String url) {
        Spider ws = null;
        if (url.startsWith("vaci://")) {
            ws = new RoutingSource();
        } else if (url.startsWith("p2p://") || url.startsWith("wbs://")) {
            ws = getOrCreate(P2PSpider.class);
        } else if (UrlDomainManager.isSceUrl(url)) {
            ws = getOrCreate(ProxyPlaySpider.class);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            ws = getOrCreate(FallbackSource.class);
        } else if (url.startsWith("hyloop://")) {
            ws = getOrCreate(HyloopSpider.class);
        } else if (url.startsWith("yyloop://")) {
            ws = getOrCreate(PageRegexSpider.class);
        } else if (url.startsWith("ccloop://")) {
            ws = getOrCreate(JsonVideoUrlSpider.class);
        } else if (url.startsWith("gdtv://")) {
            // From here the branches mostly build a new spider per call, so state in those
            // instances does not carry over between requests.
            ws = new GdtvSpider();
        } else if (url.startsWith("jjloop://")) {
            ws = new JjloopSpider();
        } else if (url.startsWith("iqyloop://")) {
            ws = new IqyloopSpider();
        } else if (url.startsWith("hntv://")) {
            ws = new HntvSource();
        } else if (url.startsWith("sctv://")) {
            ws = new SctvSpider();
        } else if (url.startsWith("jlntv://")) {
            ws = getOrCreate(JlntvCrawler.class);
        } else if (url.startsWith("gzstv://")) {
            ws = new GzstvSpider();
        } else if (url.startsWith("yulin://")) {
            ws = new TianmaSpider();
        } else if (url.startsWith("jxntv://")) {
            ws = new JxntvSpider();
        } else if (url.startsWith("wlcb://")) {
            ws = new WrbtvSpider();
        } else if (url.startsWith("ganjiaoyun://")) {
            ws = new GanjiaoyunSpider();
        } else if (url.startsWith("ysj://")) {
            ws = new YunshengSource();
        } else if (url.startsWith("erds://")) {
            ws = new ErdszsSource();
        } else if (url.startsWith("dunhua://")) {
            ws = new DhtvSource();
        } else if (url.startsWith("local://")) {
            ws = new YjhlXjSource();
        } else if (url.startsWith("henanvod://")) {
            ws = new HenanvodSpider();
        } else if (url.startsWith("tjtvvod://") || url.startsWith("tjvod://")) {
            ws = new HaokanSpider();
        } else if (url.startsWith("jlvod://")) {
            ws = new JlntvCrawler();
        } else if (url.startsWith("jsvod://")) {
            ws = new JsvodSpider();
        } else if (url.startsWith("haokanvod://")) {
            ws = new HaokanSpider();
        } else if (url.startsWith("ady://")) {
            ws = new GuangdianSource();
        } else if (url.startsWith("livenor://")) {
            ws = new ParamUrlSource();
        } else if (url.startsWith("migu://")) {
            ws = new MiguSpider();
        }
        // When no prefix matched, ws is null and currentSpider becomes null as well.
        if (ws != currentSpider) {
            currentSpider = ws;
        }
        return ws;
    }

    /**
     * Creates the instance reflectively through newInstance, which needs an accessible no-argument
     * constructor. Any Throwable is printed and swallowed, leaving se null.
     */
    private static Spider getOrCreate(Class clazz) {
        String clname = clazz.getName();
        Spider se = spiderCache.get(clname);
        if (se == null) {
            try {
                se = (Spider)clazz.newInstance();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // A failed construction is stored as null. The next lookup then finds null and tries
            // to construct again, and each failing call returns null to the caller instead of
            // throwing.
            spiderCache.put(clname, se);
        }
        return se;
    }
}
