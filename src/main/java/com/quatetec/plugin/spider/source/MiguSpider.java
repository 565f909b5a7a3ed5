package com.quatetec.plugin.spider.source;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.quatetec.plugin.spider.SpiderConfig;
import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.ExpiringCache;
import com.quatetec.plugin.utils.HttpRequest;
import com.quatetec.plugin.utils.PluginLogger;

import app.report.internal.tracker.AgentUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiguSpider extends JsonSpider{

    private String categoryId = "catauto2000213759";

    private JSONObject fetchSession() {
        JSONObject session = new JSONObject();
        try {
            String loginJson = HttpRequest.get("http://aikanlive.miguvideo.com:8082/EDS/JSON/Login")
                    .userAgent("okhttp/3.12.13").acceptGzipEncoding().keepAlive().body();
            String epgUrl = new JSONObject(loginJson).getString("epgurl");
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "okhttp/3.12.13");
            headers.put("isEncrypt", "1");
            headers.put("Content-Type", "application/json; charset=utf-8");
            JSONObject signParams = new JSONObject();
            // 格式为 厂商#版本
            String[] vendorAndVersion = AgentUtils.getVendorAndVersion().split("#");
            JSONObject reqParams = new JSONObject();
            reqParams.put("OSVersion", "13");
            reqParams.put("areaID", "1");
            reqParams.put("channelInfo", "100001");
            reqParams.put("locale", "1");
            reqParams.put("loginType", "3");
            reqParams.put("physicalDeviceID", UUID.randomUUID().toString());
            reqParams.put("softwareVersion", "565$1$" + vendorAndVersion[1]);
            reqParams.put("templateName", "default");
            reqParams.put("terminalType", "AndroidPhone");
            reqParams.put("terminalVendor", vendorAndVersion[0]);
            reqParams.put("timeZone", "GMT+08:00");
            reqParams.put("userGroup", "-1");
            String sign;
            try {
                sign = DeviceInfo.encrypt(reqParams.toString());
            } catch (Throwable e) {
                PluginLogger.i("getApiMGEncrypt exp:" + Log.getStackTraceString(e));
                sign = null;
            }
            PluginLogger.i("getApiMGEncrypt =========>" + sign);
            if (TextUtils.isEmpty(sign)) {
                // 本地加密失败时，请求服务端加密
                StringBuilder builder = new StringBuilder();
                int serverIndex = SpiderConfig.serverIndex;
                String encryptUrl = builder.append("").append("?reqParams=").append(URLEncoder.encode(reqParams.toString()))
                        .toString();
                PluginLogger.i("getApiMGEncrypt url=========>" + encryptUrl);
                String encryptJson = HttpRequest.get(encryptUrl).keepAlive().acceptGzipEncoding().connectTimeout(5000).readTimeout(5000).body();
                PluginLogger.i("getApiMGEncrypt bodyStr===>" + encryptJson);
                sign = new JSONObject(encryptJson).getString("data");
            }
            signParams.put("sign", URLEncoder.encode(sign));
            String authJson = HttpRequest.post(epgUrl + "/EPG/VPE/PHONE/Authenticate").headers(headers).acceptJson()
                    .keepAlive().acceptGzipEncoding().send(signParams.toString()).body();
            PluginLogger.i("MGSpider fetchSessionID:" + (TextUtils.isEmpty(authJson) ? "empty" : "received"));
            String signResponse = new JSONObject(authJson).getString("signResponse");
            PluginLogger.i("MGSpider signResponse:" + (TextUtils.isEmpty(signResponse) ? "empty" : "received"));
            String decodedSignResponse;
            try {
                decodedSignResponse = DeviceInfo.decrypt(URLDecoder.decode(signResponse));
            } catch (Throwable e) {
                PluginLogger.i("getApiMGDecrypt exp:" + Log.getStackTraceString(e));
                decodedSignResponse = null;
            }
            PluginLogger.i("MGSpider decodeSignRes :" + (TextUtils.isEmpty(decodedSignResponse) ? "empty" : "received"));
            if (TextUtils.isEmpty(decodedSignResponse)) {
                // 本地解密失败时，请求服务端解密
                Locale locale = Locale.CHINA;
                StringBuilder builder = new StringBuilder();
                int serverIndex = SpiderConfig.serverIndex;
                String decryptJson = HttpRequest.get(String.format(locale,
                        builder.append("").append("?reqParams=%s").toString(), signResponse)).keepAlive().acceptGzipEncoding().connectTimeout(5000).readTimeout(5000).body();
                PluginLogger.i("MGSpider decodeSignRes from server,bodyStr:" + (TextUtils.isEmpty(decryptJson) ? "empty" : "received"));
                decodedSignResponse = new JSONObject(decryptJson).getString("data");
            }
            String sessionID = new JSONObject(decodedSignResponse).getString("sessionID");
            session.put("epg_url", epgUrl);
            session.put("session_id", sessionID);
        } catch (Throwable e) {
            PluginLogger.i("MGSpider fetchSessionID exp:" + Log.getStackTraceString(e));
        }
        return session;
    }

    @Override
    public String crawl(String vid) {
        vid = stripScheme(vid);
        try {
            long shiftTime = 0;
            String[] vids = vid.split(AbstractSpider.defaultHeader);
            String[] vv = vids[0].split("/");
            if (vv.length != 2) {
                return null;
            }

            if (vids.length == 2) {
                shiftTime = Long.parseLong(vids[1]);
            }

            String channelID = vv[1];
            String prefix = vv[0];
            if (TextUtils.equals("1", prefix)) {
                categoryId = "catauto2000213759";
            } else if (TextUtils.equals("2", prefix)) {
                categoryId = "catauto2000212604";
            } else if (TextUtils.equals("3", prefix)) {
                categoryId = "catauto2000199668";
            } else {
                return null;
            }
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            long currentTime = DeviceInfo.getCurrentTime();
            long everyDayMills = 24 * 60 * 60 * 1000;
            // 获取“5天前”的时间戳
            calendar.setTimeInMillis(currentTime - (5 * everyDayMills));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long beginTimeMills = calendar.getTimeInMillis();
            // 获取“明天”的时间戳
            calendar.setTimeInMillis(currentTime + everyDayMills);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            long endTimeMills = calendar.getTimeInMillis();
            JSONObject session = fetchSession();
            String epgUrl = session.getString("epg_url");
            String sessionID = session.getString("session_id");
            String beginTime = DeviceInfo.formatTime(beginTimeMills, "yyyyMMddHHmmss");
            String endTime = DeviceInfo.formatTime(endTimeMills, "yyyyMMddHHmmss");
            JSONArray channelList = fetchChannelList(beginTime, endTime, epgUrl, sessionID);
            for (int i = 0; i < channelList.length(); i++) {
                JSONObject channels = channelList.getJSONObject(i);
                String contentId = channels.getString("contentId");
                String programmeId = channels.getString("programmeId");
                String mediaId = channels.getString("mediaId");
                if (TextUtils.equals("0", mediaId)) {
                    JSONArray mediaFiles = channels.getJSONArray("mediaFiles");
                    mediaId = mediaFiles.getJSONObject(0).getString("id");
                }
                if (TextUtils.equals(contentId, channelID)) {
                    boolean isBTV = shiftTime <= 0;
                    try {
                        if (isBTV) {
                            JSONObject jsonObject = playChannel(channelID, mediaId, programmeId, epgUrl, sessionID, true);
                            String playURL = jsonObject.getString("playURL");
                            return buildJsonWithPlayer(playURL, 1);
                        } else {
                            // 回看
                            String programListUrl = channels.getString("programListUrl");
                            Pair<Pair<Long, Long>, JSONObject> hitProgramInfoPair = fetchProgramme(channelID, beginTime, endTime, shiftTime, programListUrl, epgUrl, sessionID);
                            if (hitProgramInfoPair != null) {
                                // 命中节目
                                String cacheKey = "mg_" + channelID;
                                long newestProgramBeginMills = hitProgramInfoPair.first.first;
                                long newestProgramEndMills = hitProgramInfoPair.first.second;
                                if (shiftTime != newestProgramBeginMills) {
                                    String url = ExpiringCache.getInstance().get(cacheKey, newestProgramBeginMills);
                                    if (!TextUtils.isEmpty(url)) {
                                        long endSeek = newestProgramEndMills - newestProgramBeginMills;
                                        long seek = shiftTime - newestProgramBeginMills;
                                        Log.i("Bts_tag", "fetch cache url, seekTo:" + seek + ", url:" + url);
                                        return buildPlayJson(url, 1, seek, endSeek, -1, null);
                                    }
                                }
                                JSONObject newestProgram = hitProgramInfoPair.second;
                                programmeId = newestProgram.getString("programmeId");
                                mediaId = newestProgram.getString("mediaId");
                                JSONObject jsonObject = playChannel(channelID, mediaId, programmeId, epgUrl, sessionID, false);
                                String playURL = jsonObject.getString("playURL");
                                ExpiringCache.getInstance().put(cacheKey, newestProgramBeginMills, playURL);
                                if (shiftTime == newestProgramBeginMills) {
                                    Log.i("Bts_tag", "MGSpider channelID: " + channelID + ", playbackURL: " + playURL);
                                    return buildJsonWithPlayer(playURL, 1);
                                }
                                long endSeek = newestProgramEndMills - newestProgramBeginMills;
                                long seek = shiftTime - newestProgramBeginMills;
                                Log.i("Bts_tag", "fetch url, seekTo:" + seek + ", url:" + playURL);
                                return buildPlayJson(playURL, 1, seek, endSeek, -1, null);
                            } else {
                                PluginLogger.i("MGSpider crawl no hitProgramInfoPair,shiftTime:" + shiftTime);
                            }
                        }
                    } catch (Throwable e) {
                        PluginLogger.i("MGSpider crawl, vid:" + vid + ",exp:" + Log.getStackTraceString(e));
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            PluginLogger.i("MGSpider crawl, vid:" + vid + ",exp2:" + Log.getStackTraceString(e));
        }
        return null;
    }

    private JSONArray fetchChannelList(String beginTime, String endTime, String epgUrl, String sessionID) throws KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("vt", "9");
        params.put("appVersion", "559");
        params.put("tvCategoryId", categoryId);
        params.put("begintime", beginTime);
        params.put("endtime", endTime);
        params.put("sdkChannelNo", "200008");
        params.put("oldModeFlag", "0");
        Map<String, String> headers = new HashMap<>();
        headers.put("Location", epgUrl);
        headers.put("EpgSession", "JSESSIONID=" + sessionID);
        headers.put("User-Agent", "Dalvik/2.1.0 (Linux; U; Android 11; Pixel 4 Build/RQ1A.210105.003)");
        headers.put("Host", "aikanvod.miguvideo.com");
        String json = HttpRequest.appendQuery("http://aikanvod.miguvideo.com/video/p/tvChannelList.jsp", params);
        json = new HttpRequest(json, "GET", true, null).headers(headers).acceptGzipEncoding().keepAlive().body();
        JSONObject response = new JSONObject(json);
        JSONArray data = response.getJSONArray("tvChannelList");
        return data;
    }

    private JSONObject playChannel(String contentId, String mediaId, String programmeId, String epgUrl, String sessionID, boolean isBtv)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            JSONException {
        Map<String, String> headers = new HashMap<>();
        headers.put("isEncrypt", "0");
        headers.put("EpgSession", "JSESSIONID=" + sessionID);
        String[] userAgentArr = {"MiGuAiKan/5.6.6 (iPhone; iOS 13.6; Scale/3.00)",
                "MiGuAiKan/5.6.6 (iPhone; iOS 15.2; Scale/3.00)",
                "MiGuAiKan/5.6.6 (iPhone; iOS 16.1; Scale/3.00)",
                "MiGuAiKan/5.6.6 (iPhone; iOS 16.2; Scale/3.00)",
                "MiGuAiKan/5.6.6 (iPhone; iOS 16.6; Scale/3.00)",
                "MiGuAiKan/5.6.6 (iPhone; iOS 15.3; Scale/3.00)"};
        Random random = new Random(System.currentTimeMillis());
        headers.put("User-Agent", userAgentArr[random.nextInt(userAgentArr.length)]);
        headers.put("Cookie", "JSESSIONID=" + sessionID);
        headers.put("Host", epgUrl.substring("http://".length()));

        JSONObject params = new JSONObject();
        if (isBtv) {
            params.put("channelID", contentId);
            params.put("mediaID", mediaId);
            params.put("businessType", "BTV");
        } else {
            params.put("IDType", "0");
            params.put("businessType", "CUTV");
            params.put("channelID", contentId);
            params.put("mediaID", mediaId);
            params.put("playbillID", programmeId);
        }
        String url = epgUrl + "/VSP/V3/PlayChannel";
        String json = HttpRequest.post(url).headers(headers).acceptGzipEncoding().keepAlive().send(params.toString()).body();
        JSONObject response = new JSONObject(json);
        return response;
    }

    private Pair<Pair<Long, Long>, JSONObject>  fetchProgramme(String contentId, String beginTime, String endTime, long shiftTime, String programListUrl, String epgUrl, String sessionID) {
        try {
            Pair<Pair<Long, Long>, JSONObject> hitProgramInfoPair = null;
            Map<String, String> headers = new HashMap<>();
            headers.put("EpgSession", "JSESSIONID=" + sessionID);
            headers.put("Location", epgUrl);
            headers.put("User-Agent", "Dalvik/2.1.0 (Linux; U; Android 11; Pixel 4 Build/RQ1A.210105.003");

            Map<String, String> params = new HashMap<>();
            params.put("vt", "9");
            params.put("appVersion", "599");
            params.put("tvCategoryId", categoryId);
            params.put("channelId", contentId);
            params.put("begintime", beginTime);
            params.put("endtime", endTime);
            params.put("zjChannelOfEnergyBall", "200008");
            params.put("sdkChannelNo", "1");
            params.put("oldModeFlag", "0");

            String url = HttpRequest.appendQuery(programListUrl, params);
            String json = new HttpRequest(url, "GET", true, null).headers(headers).acceptGzipEncoding().keepAlive().body();
            JSONObject response = new JSONObject(json);
            JSONArray programmeList = response.getJSONArray("programmeList");
            for (int i = 0; i < programmeList.length(); i++) {
                JSONObject programme = programmeList.getJSONObject(i);
                String name = programme.getString("name");
                String start = programme.getString("starttime");
                String end = programme.getString("endtime");
                long beginMills = DeviceInfo.parseTime(start, "yyyy-MM-dd HH:mm:ss");
                long endMills = DeviceInfo.parseTime(end, "yyyy-MM-dd HH:mm:ss");
                if (beginMills <= shiftTime && shiftTime < endMills) {
                    // 命中
                    if (shiftTime == beginMills) {
                        hitProgramInfoPair = new Pair<>(new Pair<>(beginMills, endMills), programme);
                        break;
                    } else {
                        hitProgramInfoPair = new Pair<>(new Pair<>(beginMills, endMills), programme);
                        break;
                    }
                }
            }
            return hitProgramInfoPair;
        } catch (Throwable e) {
        }
        return null;
    }


}
