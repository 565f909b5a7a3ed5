package com.quatetec.plugin.spider.source;

import android.text.TextUtils;

import org.json.JSONArray;

import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.utils.HttpRequest;

public class WrbtvSpider extends JsonSpider {

    private String channelListUrl = "http://plusmapi.wrbtv.cn/api/v1/channel.php?&node_id=1";

    @Override
    public String crawl(String vid) {
        try {
            vid = stripScheme(vid);
            String response = HttpRequest.get(channelListUrl).body();
            JSONArray channelList = new JSONArray(response);
            for (int i = 0; i < channelList.length(); i++) {
                String id = channelList.getJSONObject(i).getString("id");
                if (TextUtils.equals(id, vid)) {
                    return channelList.getJSONObject(i).getString("m3u8");
                }
            }
        } catch (Throwable e) {
        }
        return "";
    }
}
