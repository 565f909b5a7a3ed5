package com.quatetec.plugin.spider.source;

import com.quatetec.plugin.spider.base.JsonSpider;

/**
 * 从地址中读取 #DECTYPE=、#UA=、#RF= 参数
 *
 * default dectype = 0
 */
public class ParamUrlSource extends JsonSpider {

    @Override
    public String crawl(String url) {
        String playUrl = "";
        try {
            String r = url;
            if (url.contains("#")) {
                r = url.replaceFirst("://", "@").split("@")[1].split("#")[0];
            }

            int decType = 0;
            if (url.contains("#DECTYPE=")) {
                decType = Integer.valueOf(url.split("#DECTYPE=")[1].split("&")[0]);
            }
            String ua = "";
            if (url.contains("#UA=")) {
                ua = url.split("#UA=")[1].split("&")[0];
            }

            String ref = "";
            if (url.contains("#RF=")) {
                ref = url.split("#RF=")[1].split("&")[0];
            }

            playUrl = buildDecTypeJson(r, decType, ref, ua);
        } catch (Exception e) {

        }

        return playUrl;
    }
}
