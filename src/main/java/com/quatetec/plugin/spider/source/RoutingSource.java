package com.quatetec.plugin.spider.source;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import api.Common;
import api.live.Stream;

import com.quatetec.plugin.config.AppConfig;
import com.quatetec.plugin.spider.SpiderConfig;
import com.quatetec.plugin.spider.SpiderFactory;
import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.spider.base.Spider;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.HttpRequest;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.PluginLogger;

import app.report.internal.tracker.AgentUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class RoutingSource extends JsonSpider {
    private boolean allowNested = true;

    private String getLbStreamUrl(Context context, String streamId, String beginTime) throws Exception {
        String res;

        String[] ps = beginTime.split(AbstractSpider.defaultHeader);

        long start;

        if (ps.length == 2) {
            // 13 位为毫秒时间戳
            if (ps[1].length() == 13) {
                start = Long.parseLong(ps[1]) / 1000;
            } else {
                start = Long.parseLong(ps[1]);
            }
        } else {
            start = DeviceInfo.currentTimeMillis() / 1000;
        }

        String reqUrl = SpiderConfig.getVodUrl()
                + "?stream_id="
                + streamId
                + "&start_time="
                + start;
        PluginLogger.i("reqUrl=====>" + reqUrl);

        long begin = 0, end = 0, finish = 0;

        String aid = AppConfig.getParam("appid");

        HttpRequest httpRequest = HttpRequest
                .get(reqUrl)
                .userAgent(AgentUtils.getMobileUserAgent())
                .header("appid", aid);

        int code = 0;

        try {
            code = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Common.Respone respone = Common
                .Respone
                .parseFrom(httpRequest
                        .query("version", code)
                        .headers(AppConfig.getParams())
                        .connectTimeout(5000)
                        .readTimeout(5000)
                        .charset("UTF-8")
                        .bytes());

        if (respone.getCode() == 0) {
            Stream.ESource source = respone.getData().unpack(Stream.ESource.class);
            String url = source.getUrl();

            long sourceStart = source.getStart();
            finish = source.getEnd();

            begin = (start - sourceStart) * 1000;
            end = (finish - sourceStart) * 1000;

            if (begin < 5000) {
                begin = -1;
                end = -1;
            }

            res = crawlDelegated(url);

            if (TextUtils.isEmpty(res)) {
                res = "";
            } else if (!res.startsWith("{")) {
                JSONObject object = new JSONObject();
                object.put("User-Agent", AgentUtils.getUserAgent());
                res = buildPlayJson(res, 0, begin, end, finish, object);
            }
        } else {
            res = null;
        }

        return res;
    }

    private String crawlDelegated(String url) {
        String res = null;

        Spider spider = SpiderFactory.getSpiderForUrl(url);

        if (spider != null) {
            // 只允许嵌套一层 RoutingSource
            if (spider instanceof RoutingSource) {
                if (allowNested) {
                    RoutingSource routeSpider = (RoutingSource) spider;
                    routeSpider.allowNested = false;
                    res = spider.crawl(url);
                }
            } else {
                res = spider.crawl(url);
            }
        }

        return res;
    }

    @Override
    public String crawl(String url) {
        String streamId = stripScheme(url), res = "";
        try {
            if (streamId.startsWith("lb_")) {
                res = getLbStreamUrl(DeviceInfo.getContext(), url, streamId);
            } else {
                res = getLiveUrl(DeviceInfo.getContext(), url);
            }
        } catch (Throwable e) {
            PluginLogger.i("VaciSpider crawl streamId:" + streamId + ",exp:" + Log.getStackTraceString(e));
        }

        return res;
    }

    private String getLiveUrl(Context context, String streamId) {
        String result;

        String reqUrl = SpiderConfig.getLiveUrl() + "?stream_id=" + streamId;

        PluginLogger.i("getLiveUrl,url====>" + reqUrl);

        String spiderUrl = resolveRedirect(reqUrl, new HashMap<>());

        result = crawlDelegated(spiderUrl);

        if (TextUtils.isEmpty(result)) {
            result = "";
        } else if (!result.startsWith("{")) {
            if (streamId.startsWith("vaci://GYBTV") && result.startsWith("http")) {
                if (!CryptoUtils.isM3u8(HttpRequest.get(result).execute())) {
                    String id = CryptoUtils.regexGroup(result, "/(\\w+.m3u8)", 1);
                    if (!TextUtils.isEmpty(id)) {
                        // 文件名前两个字符互换
                        result = result.substring(0, result.lastIndexOf("/") + 1)
                                + new StringBuilder(id.substring(0, 2)).reverse().append(id.substring(2));
                    } else {
                        Spider spider = SpiderFactory.getSpiderForUrl(result);
                        result = spider.crawl(result);
                    }
                }
            }
        }
        return result;
    }
}
