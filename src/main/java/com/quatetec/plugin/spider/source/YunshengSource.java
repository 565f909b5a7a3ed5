package com.quatetec.plugin.spider.source;

import android.util.Base64;

import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.HttpRequest;

import org.json.JSONObject;

public class YunshengSource extends AbstractSpider {
    @Override
    public String crawl(String url) {
        String playUrl = null;
        try {
            String realId = stripScheme(url);
            String encodeId = CryptoUtils.urlEncode(realId);
            String apiUrl = String.format("https://api.yunshengjing.com/Advert/newsanditemElse?typeid=%s",
                    encodeId);

            String result = HttpRequest.get(apiUrl).execute();

            JSONObject jsonObject = new JSONObject(result);
            JSONObject data = jsonObject.optJSONObject("data");
            JSONObject news = data.optJSONObject("news");
            String videoUrl = news.optString("videourl");
            playUrl = new String(DeviceInfo.decryptDesEde(Base64.decode(videoUrl, Base64.DEFAULT), "DES_KEY_PLACEHOLDER_0000".getBytes()));
            playUrl = CryptoUtils.decodeBase64(playUrl);
        } catch (Throwable e) {
        }
        return playUrl;
    }
}
