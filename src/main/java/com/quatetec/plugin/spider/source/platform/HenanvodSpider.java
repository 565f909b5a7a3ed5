/*
 * Resolves one episode of an article to its play address. The link without its scheme holds the
 * article id and the episode id joined by '#'. crawl fetches the article and walks each album in
 * result.videosDTO.list until an episode's episodeId equals the wanted one. null comes back when
 * the request or parse fails or no episode matches.
 */
package com.quatetec.plugin.spider.source.platform;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.utils.HttpRequest;

public class HenanvodSpider extends AbstractSpider {

    @Override
    public String crawl(final String url) {
        try {
            String shortUrl = stripScheme(url);
            // For example "123#45" gives article 123 and episode 45; with no '#', fields[1] throws
            // and the outer catch returns null.
            String[] fields = shortUrl.split("#");
            final String articleId = fields[0];
            final String episodeId = fields[1];
            String request = String.format(Locale.CHINA, "https://pubmod.hntv.tv/mobile/cms/article?articleId=%s&tenantId=1", articleId);
            String responseText = HttpRequest.get(request).body();
            JSONObject object0 = new JSONObject(responseText);
            JSONObject object = object0.getJSONObject("result").getJSONObject("videosDTO");
            JSONArray videosDTO = object.getJSONArray("list");
            for (int i = 0, size = videosDTO.length(); i < size; i++) {
                JSONObject videoDTO = videosDTO.getJSONObject(i);
                // This inner catch skips an entry without videoAlbumDTO or episodeList, so the
                // search goes on with the next entry.
                try {
                    JSONArray episodeList = videoDTO.getJSONObject("videoAlbumDTO").getJSONArray("episodeList");
                    for (int j = 0, episodeSize = episodeList.length(); j < episodeSize; j++) {
                        JSONObject episodeDTO = episodeList.getJSONObject(j);
                        String eid = episodeDTO.getString("episodeId");
                        String vUrl = episodeDTO.optString("url");
                        if (TextUtils.equals(episodeId, eid)) {
                            return vUrl.replace("https", "http");
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}
