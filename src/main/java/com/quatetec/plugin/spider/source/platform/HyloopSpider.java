/*
 * Turns a room id into a play address and wraps it with buildJsonWithUserAgent. crawl picks one of
 * two routes by a "_new" marker in the id. buildFlvUrl reads the stream entry from the desktop
 * room page, while buildSignedUrl decodes the stream line of the mobile page and signs it anew
 * with the current time. Each route fetches its page with the same kind of user agent that crawl
 * then passes on.
 */
package com.quatetec.plugin.spider.source.platform;

import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import app.report.internal.tracker.AgentUtils;
import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.HttpRequest;

// 虎牙直播
public class HyloopSpider extends JsonSpider {

    private String buildFlvUrl(String roomId) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, JSONException {
        String request = String.format("https://www.huya.com/%s", roomId);
        // Keeps the text between "hyPlayerConfig" and "window.TT_LIVE_TIMING", drops its first ';'
        // and first '=', and starts from "stream:".
        String responseText = HttpRequest.get(request)
                .userAgent(AgentUtils.desktopUserAgent())
                .body()
                .split("hyPlayerConfig")[1]
                .split("window.TT_LIVE_TIMING")[0]
                .replaceFirst(";", "")
                .replaceFirst("=", "")
                .split("stream:")[1];
        // Cutting at the last '}' leaves the stream object, from which the first entry of the
        // first data item is read.
        int index = responseText.lastIndexOf("}");
        JSONObject gameStreamInfo = new JSONObject(responseText.substring(0, index))
                .getJSONArray("data")
                .getJSONObject(0)
                .getJSONArray("gameStreamInfoList")
                .getJSONObject(0);
        String sStreamName = gameStreamInfo.getString("sStreamName");
        String sFlvUrl = gameStreamInfo.getString("sFlvUrl");
        String sFlvUrlSuffix = gameStreamInfo.getString("sFlvUrlSuffix");
        String sFlvAntiCode = gameStreamInfo.getString("sFlvAntiCode");
        // E.g. "A", "s", "flv" and "t=1" give "A/s.flv?t=1".
        return sFlvUrl + "/" + sStreamName + "." + sFlvUrlSuffix + "?" + sFlvAntiCode;
    }

    public String buildSignedUrl(String url) {
        // Stays "" if any step below throws.
        String link = "";
        try {
            String urlRequest = String.format("https://www.huya.com/%s", url);
            String responseStr = HttpRequest.get(urlRequest)
                    .userAgent(AgentUtils.mobileUserAgent())
                    .contentType("application/x-www-form-urlencoded", null)
                    .acceptGzipEncoding().body();
            // The quoted value after "liveLineUrl", before the next comma, read as Base64.
            String split = responseStr.split("liveLineUrl")[1].split(",")[0];
            String content = CryptoUtils.regexGroup(split, ":\"(.*?)\"", 1);
            content = CryptoUtils.decodeBase64(content);
            String[] arr = content.split("\\?");
            String streamline = content.split("&ctype=")[1];
            String other = arr[0];
            String uri = arr[1];
            String[] split1 = other.split("/");
            String stream = other;
            // fmVodid holds the query's wsTime value, and date holds its fm value.
            String fmVodid = CryptoUtils.regexGroup(uri, "wsTime=(.*?)&", 1);
            String date = CryptoUtils.regexGroup(uri, "fm=(.*?)&", 1);
            String time = System.currentTimeMillis() + "";
            String newSign = CryptoUtils.decodeBase64(URLDecoder.decode(date, "UTF-8"));
            String[] newSplit = newSign.split("_");
            // The last path segment without .m3u8 or .flv; e.g. "/x/name.m3u8" gives "name".
            String str1 = split1[split1.length - 1].replace(".m3u8", "")
                    .replace(".flv", "");
            String wsSecretPrefix = newSplit[0];
            String baseService = "0";
            String wsTime = time;
            // Signed string: the prefix before '_' in decoded fm, "0", the stream name, the
            // current milliseconds and the page's wsTime, joined by '_'.
            String wsSecretHash = wsSecretPrefix + "_" + baseService + "_" + str1 + "_" + wsTime + "_" + fmVodid;
            String wsSecret = CryptoUtils.md5(wsSecretHash);
            String seqId = time;
            String ctype = streamline;
            link = String.format("https:%s?wsSecret=%s&wsTime=%s&u=%s&seqid=%s&%s", stream, wsSecret, fmVodid, "0", seqId, ctype);
            // Every "hls" and "m3u8" in the link, host included, becomes "flv".
            link = link.replace("hls", "flv").replace("m3u8", "flv");
        } catch (Throwable e) {
        }
        return link;
    }

    @Override
    public String crawl(final String url) {
        try {
            // E.g. "123_new&a#b" keeps "123_new", which takes the signed route with room "123".
            String shortUrl = stripScheme(url);
            shortUrl = shortUrl.split("#")[0];
            String[] fields = shortUrl.split("&");
            String roomId = fields[0];
            return roomId.contains("_new") ?
                    buildJsonWithUserAgent(buildSignedUrl(roomId.replace("_new", "")), AgentUtils.mobileUserAgent())
                    :
                    buildJsonWithUserAgent(buildFlvUrl(roomId), AgentUtils.desktopUserAgent());
        } catch (Throwable e) {
        }
        return null;
    }

}
