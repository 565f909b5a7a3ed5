package com.quatetec.plugin.spider.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.HttpRequest;

public class GzstvSpider extends JsonSpider {

    private String authToken;

    private Map<String, String> buildHeaders(Context context)  {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Accept", "application/json;charset=utf-8");
        map.put("Authorization", "DJ " + (TextUtils.isEmpty(authToken) ? (authToken = UUID.randomUUID().toString().toUpperCase()) : authToken));
        map.put("User-Agent", getUserAgent(context) + " DJ-CDNT/338");
        map.put("content-type", "application/json;charset=utf-8");
        return map;
    }

    @SuppressLint({"PrivateApi"})
    public static String getUserAgent(Context context) {
        String userAgent = null;
        if (context != null) {
            try {
                try {
                    Class<?> clazz = Class.forName("com.android.internal.R$string");
                    Field field = clazz.getDeclaredField("web_user_agent");
                    userAgent = context.getString(((Integer) field.get(null)).intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Throwable th) {
                throw th;
            }
        }
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = "Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 %sSafari/533.1";
        }
        Locale locale = Locale.getDefault();
        StringBuilder stringBuilder = new StringBuilder();
        String osReleaseVersion = Build.VERSION.RELEASE;
        if (osReleaseVersion.length() > 0) {
            stringBuilder.append(osReleaseVersion);
        } else {
            stringBuilder.append("1.0");
        }
        stringBuilder.append("; ");
        String language = locale.getLanguage();
        if (language != null) {
            stringBuilder.append(language.toLowerCase());
            String country = locale.getCountry();
            if (country != null) {
                stringBuilder.append("-");
                stringBuilder.append(country.toLowerCase());
            }
        } else {
            stringBuilder.append("en");
        }
        if (Build.VERSION.CODENAME.equals("REL")) {
            String model = Build.MODEL;
            if (model.length() > 0) {
                stringBuilder.append("; ");
                stringBuilder.append(model);
            }
        }
        String id = Build.ID;
        if (id.length() > 0) {
            stringBuilder.append(" Build/");
            stringBuilder.append(id);
        }
        return String.format(userAgent, stringBuilder, "Mobile ");
    }

    private JSONObject buildRequestBody(String vid) {
        JSONObject json = new JSONObject();
        long timestamp = System.currentTimeMillis() / 1000;
        try {
            String token = TextUtils.isEmpty(authToken) ? (authToken = UUID.randomUUID().toString().toUpperCase()) : authToken;
            json.put("signature", md5Hex((("/v2/streams/detail/" + token + Integer.toHexString(new BigInteger(("" + timestamp).trim()).intValue())).toLowerCase() + "SIGN_SALT_PLACEHOLDER").getBytes()).toLowerCase());
            json.put("ts", timestamp);
            json.put("token", token);
            json.put("device", "Android");
            json.put("ver", 338);
            JSONObject parameter = new JSONObject();
            parameter.put("ctype", "streams.video");
            parameter.put("object_pk", vid);
            json.put("parameter", parameter);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return json;
    }

    private String getVideoPlayUrl(String vid) {
        String playUrl = "";
        try {
            String respJson = HttpRequest.post(String.format("%s%s", "https://mapi.gzstv.com", "/v2/streams/detail/"))
                    .headers(buildHeaders(DeviceInfo.getContext()))
                    .send(buildRequestBody(vid).toString())
                    .connectTimeout(5000)
                    .readTimeout(5000)
                    .body("utf-8");
            playUrl = new JSONObject(respJson).optJSONObject("result").optString("stream_url");
            Log.i("Bts_tag", "getVideoPlayUrl vid:" + vid + "------> playUrl:" + playUrl);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return playUrl;
    }

    @Override
    public String crawl(String link) {
        String json = null;
        try {
            json = buildJsonWithAgentAndReferer(
                    getVideoPlayUrl(stripScheme(link)),
                    getUserAgent(DeviceInfo.getContext()),
                    "https://media.gzstv.com");
        } catch (Throwable e) {
        }
        return json;
    }

    private String md5Hex(byte[] bytes) {
        char[] HEX_CHARS = {'0','1','2','3','4','5','6','7','8','9',
                'A','B','C','D','E','F',};
        String result;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes);
            byte[] encrypted = md5.digest();
            char[] chars = new char[2 * encrypted.length];
            byte i = 0;
            int j = 0;
            for (int length = encrypted.length; i < length; ++i) {
                byte ec = encrypted[i];
                chars[j++] = HEX_CHARS[ec >>> '\u0004' & 15];
                chars[j++] = HEX_CHARS[ec & 15];
            }
            result = new String(chars);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

}
