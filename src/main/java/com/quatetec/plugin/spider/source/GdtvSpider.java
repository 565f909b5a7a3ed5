package com.quatetec.plugin.spider.source;

import android.text.TextUtils;

import java.util.HashMap;

import app.report.internal.tracker.AgentUtils;

import com.quatetec.plugin.spider.base.JsonSpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.HttpRequest;

public class GdtvSpider extends JsonSpider {

    private static final String playerVersion = CryptoUtils.urlEncode("4.12.180327_RC");
    @Override
    public String crawl(String vid) {
        try {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("User-Agent", AgentUtils.getMobileUserAgent());
            headers.put("Referer", "http://www.gdtv.cn/tv/");
            headers.put("Cookie", AgentUtils.getCookie());
            // 频道
            String url = stripScheme(vid);
            String str = "guangdongws=http://stream1.grtn.cn/gdws/sd/live.m3u8#http://slive.grtn.cn/star/&guangdongzj=http://stream1.grtn.cn/zjpd/sd/live.m3u8#http://slive.grtn.cn/zj/&guangdongty=http://stream1.grtn.cn/typd/sd/live.m3u8#http://slive.grtn.cn/sports/" +
                    "&guangdonggg=http://stream1.grtn.cn/ggpd/sd/live.m3u8#http://slive.grtn.cn/public/&guangdongxw=http://stream1.grtn.cn/xwpd/sd/live.m3u8#http://slive.grtn.cn/news/" +
                    "&guangdonggj=http://stream1.grtn.cn/gjpd/sd/live.m3u8#http://slive.grtn.cn/world/&guangdongjj=http://stream1.grtn.cn/tvs1hd/hd/live.m3u8#http://slive.grtn.cn/tvs1/" +
                    "&guangdongnf=http://stream1.grtn.cn/tvs2/sd/live.m3u8#http://slive.grtn.cn/tvs2/&guangdongzy=http://stream1.grtn.cn/4K/sd/live.m3u8#http://slive.grtn.cn/TVS3_4K/" +
                    "&guangdongys=http://stream1.grtn.cn/tvs4/sd/live.m3u8#http://slive.grtn.cn/tvs4/&guangdongse=http://stream1.grtn.cn/tvs5/sd/live.m3u8#http://slive.grtn.cn/tvs5/" +
                    "&guangdongjjkt=http://stream1.grtn.cn/jjkt/sd/live.m3u8#http://slive.grtn.cn/cartoon/&guangdongcw=http://stream1.grtn.cn/cwpd/sd/live.m3u8#http://slive.grtn.cn/cwpd/" +
                    "&guangdongxq=http://stream1.grtn.cn/lnxq/sd/live.m3u8#http://slive.grtn.cn/lnxq/&guangdongfs=http://dslive.grtn.cn/fszh/sd/live.m3u8#http://slive.grtn.cn/foshan/" +
                    "&guangdongdg=http://dslive.grtn.cn/dgzh/sd/live.m3u8#http://slive.grtn.cn/dgzh/&guangdonghz=http://dslive.grtn.cn/hzzh/sd/live.m3u8#http://slive.grtn.cn/hzzh/" +
                    "&guangdongzjzh=http://dslive.grtn.cn/zjzh/sd/live.m3u8#http://slive.grtn.cn/zjzh/&guangdongmm=http://dslive.grtn.cn/mmzh/sd/live.m3u8#http://slive.grtn.cn/maoming/" +
                    "&guangdongjm=http://dslive.grtn.cn/jmzh/sd/live.m3u8#http://slive.grtn.cn/jmzh/&guangdongzh=http://dslive.grtn.cn/zhzh/sd/live.m3u8#http://slive.grtn.cn/zhzh/" +
                    "&guangdongzq=http://dslive.grtn.cn/zqzh/sd/live.m3u8#http://slive.grtn.cn/zhaoqing/&guangdongjy=http://dslive.grtn.cn/jyzh/sd/live.m3u8#http://slive.grtn.cn/jyzh/" +
                    "&guangdongst=http://dslive.grtn.cn/stzh/sd/live.m3u8#http://slive.grtn.cn/shantou/&guangdongyj=http://dslive.grtn.cn/yjzh/sd/live.m3u8#http://slive.grtn.cn/yjzh/" +
                    "&guangdongsg=http://dslive.grtn.cn/sgxwzhHD/sd/live.m3u8#http://slive.grtn.cn/shaoguan/&guangdongcz=http://dslive.grtn.cn/czzh/sd/live.m3u8#http://slive.grtn.cn/chaozhou/" +
                    "&guangdonghy=http://dslive.grtn.cn/hyzh/sd/live.m3u8#http://slive.grtn.cn/heyuan/&guangdongsw=http://dslive.grtn.cn/swzh/sd/live.m3u8#http://slive.grtn.cn/swzh/" +
                    "&guangdongyf=http://dslive.grtn.cn/yfzh/sd/live.m3u8#http://slive.grtn.cn/yfzh/&guangdongfc=http://stream1.grtn.cn/fcpd/sd/live.m3u8#http://www.gdtv.cn/tv/house/" +
                    "&guangdongqc=http://stream1.grtn.cn/qchzpd/sd/live.m3u8#http://www.gdtv.cn/tv/car/";
            String[] strs = str.split("&");
            for (String s : strs) {
                if (s.startsWith(url)) {
                    String[] k = s.split("=");
                    if (url.equals(k[0])) {
                        String[] s0 = k[1].split("#");
                        String url1 = String.format("http://live.grtn.cn/drm.php?playerVersion=%s&time=%s&url=%s&refererurl=%s",
                                playerVersion, DeviceInfo.getCurrentTime(), CryptoUtils.urlEncode(s0[0]), CryptoUtils.urlEncode(s0[1]));
                        String liveToken = HttpRequest.get(url1).headers(headers).charset("UTF-8").body("UTF-8");
                        if (!TextUtils.isEmpty(liveToken)) {
                            return buildJsonWithHeaders(liveToken, headers);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        return "";
    }

}
