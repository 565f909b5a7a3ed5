package com.quatetec.plugin.spider.source;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.utils.HttpRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * guangdian video
 */
public class GuangdianSource extends JsonSpider {

    private String randomUuid() {
        char[] uuid = new char[36];

        char[] c = "0123456789abcdef".toCharArray();

        Random random = new Random();

        for (int i = 0; i < uuid.length; i++)
            uuid[i] = c[random.nextInt(c.length - 1) + 1];

        uuid[14] = '4';

        uuid[19] = c[(Character.getNumericValue(uuid[19]) & 0x3) | 0x8];


        uuid[8] = uuid[13] = uuid[18] = uuid[23] = '-';

        return new String(uuid);
    }

    @Override
    public String crawl(String url) {
        String realId = stripScheme(url);
        try {
            String[] cids = realId.split("/");
            String id = cids[0];

            String referer = String.format(Locale.CHINA, "https://web.guangdianyun.tv/tv/?id=%s", id);

            HashMap<String, String> heads = new HashMap<>();

            heads.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1)");
            heads.put("Referer", referer);

            String pageUrl = String.format(Locale.CHINA, "https://web.guangdianyun.tv/tv/%s", id);

            if (!TextUtils.isEmpty(cids[1])) {
                String rand = randomUuid();
                String t = String.format(Locale.CHINA,
                        "https://1812501212048408.cn-hangzhou.fc.aliyuncs.com/2016-08-15/proxy/node-api.online/node-api/tv/getPlayAddress?id=%s&uin=%s&clientId=%s",
                        id, cids[1], rand);

                String result = HttpRequest.get(t)
                        .keepAlive()
                        .headers(heads)
                        .referer(pageUrl)
                        .execute();

                String playUrl;

                JSONObject jsonObject = new JSONObject(result);
                String dataStr = jsonObject.getJSONObject("data").getString("hlsUrl");

                playUrl = dataStr.replaceFirst("^http://", "https://");

                Log.i("Bts_tag", realId + ", url: " + playUrl);

                Uri uri = Uri.parse(playUrl);

                String authKey = uri.getQueryParameter("auth_key");

                String extraKey = "q_KhUzRNviTQMw35AK7VUOsxUuO3fkLbRbWjHBywJErK0zgP7mqTsFvo50t7UieqiF-pvnPCIMJa5QdRQ1gLPBYWz9HOG7TAdI5vRG232V88z98QUcOS1P6iUQbACyEaoEVKLRe_Am23Ezeahvwg0pDBetjQHrLPx7P8mro2vqw15rvUQKLSF-HBByajerez";

                String extraKey2 = "xQtKveJFBYYdE5xPP5Qc5y3qlfhlj-BcHOcbWxez9NxCHHoFi0Lp44BN8aqi2_k9URCU-rsf8mQz8CYifgEaMzixzi63CT1KgCDexQ0cD5X0e0lUMZaQy0DMOXcFpW1Cf9zn7psgSNcUQiA2OGcxi7TXk-_FyDGcu767szWh8SQJ0Vr0uNRbiqE2jzk7ICiX";

                String extraKey3 = "d3prfOKbY1SzSLxGsmMFSWhN4mfEFizT0qezTAPx9AAAYiZL8I32mZER46QS9ygQvucJx-7zm16gsj5tQfq_KyYh8Clhc9UCLmG_nNMbnXqnO1A6TCiIus8IkynDcJ_r";

                String extraKey4 = "HhiWjn7zEX6Hld7BWvpYgKOGExUXl97bHOxw1nLU9U0xzhRGFF6W_K31izj5eXMxfOo1Pkt-mJrvjrtDOsg4-vaiZoEcpVQxW5GiQkiaV2fywAjV8NK_FARABq7ZGe7G";

                String[] aks = {extraKey, extraKey2, extraKey3, extraKey4};

                String pickedKey = aks[new Random().nextInt(aks.length)];

                uri = uri.buildUpon().clearQuery()
                        .appendQueryParameter("auth_key", authKey)
                        .appendQueryParameter("extra_key", pickedKey).build();

                playUrl = uri.toString();

                JSONObject object = new JSONObject();
                object.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1)");
                object.put("Referer", referer);
                return buildPlayJson(playUrl, 1, -1, -1, -1, object);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
