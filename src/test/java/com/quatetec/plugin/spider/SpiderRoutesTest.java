/*
 * Each test registers the pages a route will fetch in the shared SiteProxy, crawls a link through
 * SpiderAgent, and checks either the plain address returned or the JSON with url, player and
 * headers; sites.requests shows what was sent. Routes that need the backend, the live and
 * timeshift maps or P2P build a PluginHost, which tearDown stops. The proxy and its certificate
 * last for the whole class, while setUp empties pages and requests so each test sees only its own.
 */
package com.quatetec.plugin.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.quatetec.plugin.PluginHost;
import com.quatetec.plugin.p2p.P2PManager;
import com.quatetec.plugin.settings.ConfigCache;
import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.spider.source.ProxyPlaySpider;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.tvsdk.p2p.P2PService;

import java.net.URLEncoder;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Each route SpiderFactory keeps, from a source link to the address ParseTask reads, with the
 * backend and P2P stand-ins of PluginHost and the sites' answers served by SiteProxy.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SpiderRoutesTest {
    private static SiteProxy sites;
    private PluginHost host;

    @BeforeClass
    public static void startSites() throws Exception {
        // One proxy serves all tests, and every host reached over HTTPS must be in this list
        // because the certificate names only these.
        sites = new SiteProxy("api-cms.yjhlnews.cn", "api.yunshengjing.com", "1812501212048408.cn-hangzhou.fc.aliyuncs.com",
                "gxyl.tianma3600.com", "mapi.gzstv.com", "pubmod.hntv.tv", "haokan.baidu.com", "www.huya.com",
                "api.live.jjmatch.com");
    }

    @AfterClass
    public static void stopSites() throws Exception {
        sites.close();
    }

    @Before
    public void setUp() {
        DeviceInfo.setContext(RuntimeEnvironment.getApplication());
        // Cleared so that sites.requests.get(0) is the first request of the running test.
        sites.pages.clear();
        sites.requests.clear();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.backend.stop();
        }
    }

    private static String crawl(String link) {
        return SpiderAgent.crawl(DeviceInfo.getContext(), link);
    }

    /**
     * Used for routes whose answer is JSON; a plain-address answer would fail to parse.
     */
    private static JSONObject json(String link) throws Exception {
        return new JSONObject(crawl(link));
    }

    @Test
    public void vaciFollowsOneNestedRoutingSourceAndTheTimeShiftAnswer() throws Exception {
        host = PluginHost.withChannels("{\"channels\": {}, \"live\": {\"a\": \"vaci://b\", \"b\": \"http://127.0.0.1/b.m3u8\","
                + " \"c\": \"vaci://a\", \"GYBTV1\": \"http://127.0.0.1:1/gy/ab12.m3u8\"},"
                + " \"timeshift\": {\"lb_n\": {\"url\": \"livenor://http://127.0.0.1/n.m3u8#UA=Box\", \"start\": 1, \"end\": 2}}}");
        // a resolves through one nested vaci link to b's address, while c would need two levels
        // and gives an empty answer.
        assertEquals("http://127.0.0.1/b.m3u8", crawl("vaci://a"));
        assertEquals("", crawl("vaci://c"));
        // a GYBTV address that answers no m3u8 gets the first two letters of its file name swapped
        assertEquals("http://127.0.0.1:1/gy/ba12.m3u8", crawl("vaci://GYBTV1"));
        // A timeshift key is crawled like its livenor link and gives JSON.
        assertEquals("http://127.0.0.1/n.m3u8", json("vaci://lb_n").getString("url"));
    }

    @Test
    public void p2pAndSceLinksPlayThroughTheP2PServiceUntilStopped() throws Exception {
        host = PluginHost.withChannels("{\"channels\": {\"p\": {\"list\": [{\"url\": \"p2p://c\"}]}}, \"live\": {}, \"timeshift\": {}}");
        // The test waits for the P2P connection before crawling.
        assertTrue(host.runUntil(P2PManager.getInstance()::isConnected));
        String local = "http://127.0.0.1:8906/p2p/";
        assertTrue(crawl("p2p://a").startsWith(local));
        assertTrue(crawl("wbs://b").startsWith(local));
        ConfigCache.putString("sceDomains", "sce1.test,sce2.test");
        // An https link to a host outside sceDomains comes back unchanged. An http link on a
        // listed host goes through P2P and stays in P2PService.playing until stopPlayback.
        assertEquals("https://127.0.0.1/x.m3u8", crawl("https://127.0.0.1/x.m3u8"));
        String sce = "http://sce2.test/live/1.m3u8";
        assertTrue(crawl(sce).startsWith(local));
        assertTrue(P2PService.playing.contains(sce));
        ProxyPlaySpider.stopPlayback();
        assertFalse(P2PService.playing.contains(sce));
        // Playing a channel through the controller sends the local P2P address to the player, and
        // stopP2P ends that stream.
        host.controller.playChannel("p");
        assertTrue(host.await("setVideoPath").startsWith("setVideoPath [" + local));
        assertTrue(P2PService.playing.contains("p2p://c"));
        host.controller.stopP2P();
        assertFalse(P2PService.playing.contains("p2p://c"));
    }

    @Test
    public void aP2PDisconnectRebindsFiveTimes() throws Exception {
        host = PluginHost.withChannels("{\"channels\": {}, \"live\": {}, \"timeshift\": {}}");
        P2PManager p2p = P2PManager.getInstance();
        assertTrue(host.runUntil(p2p::isConnected));
        // After each of the first five disconnects the manager rebinds and is connected again; the
        // sixth leaves it disconnected.
        for (int i = 1; i <= 6; i++) {
            p2p.onServiceDisconnected(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i <= 5, p2p.isConnected());
        }
        // Without a connection, a p2p link gives an empty answer.
        assertEquals("", crawl("p2p://a"));
    }

    @Test
    public void unreadableLinksGiveEmptyAnswersAndTheNextSourcePlays() throws Exception {
        // This route gets a page that isn't JSON; the other links get a 404 or are malformed, like
        // DECTYPE=x.
        sites.pages.put("http://app.yun.jxntv.cn/", "not json");
        for (String link : new String[]{"jjloop://abc", "henanvod://a1", "jlntv://3#4", "ady://9", "local://xj_ch",
                "livenor://http://127.0.0.1/a.m3u8#DECTYPE=x", "jxntv://v1"}) {
            // TextUtils.isEmpty accepts null as well as an empty string.
            assertTrue(link, TextUtils.isEmpty(crawl(link)));
        }
        host = PluginHost.withChannels("{\"channels\": {\"two\": {\"list\": [{\"url\": \"jjloop://abc\"},"
                + " {\"url\": \"http://127.0.0.1/ok.m3u8\"}]}}, \"live\": {}, \"timeshift\": {}}");
        // The first source, jjloop, answers empty, so the controller moves on to the second.
        host.controller.playChannel("two");
        assertEquals("setVideoPath [http://127.0.0.1/ok.m3u8, null]", host.await("setVideoPath"));
    }

    @Test
    public void hiddenAddressesEndInEmptyAnswers() {
        // MiguSpider splits its link by AbstractSpider.defaultHeader (and asks no site), PageRegexSpider
        // and JsonVideoUrlSpider build their address from a format: each is an empty Base64 string
        for (String link : new String[]{"migu://1/cctv1", "migu://1/cctv1" + AbstractSpider.defaultHeader + "1700000000000",
                "yyloop://room", "ccloop://room"}) {
            assertTrue(link, TextUtils.isEmpty(crawl(link)));
        }
        assertFalse(sites.requests.toString().contains("miguvideo"));
    }

    @Test
    public void dhtvReadsThePlayerSource() {
        sites.pages.put("http://dhtv.tv/Video_dhtv/Index/list6/id/7", "<source type=\"application/x-mpegURL\" src=\"http://127.0.0.1/dh.m3u8\">");
        // The answer is the src of the source tag with the HLS type.
        assertEquals("http://127.0.0.1/dh.m3u8", crawl("dunhua://7"));
    }

    @Test
    public void erdszsReadsTheLiveId() {
        sites.pages.put("http://erdszs.org.cn/a/b/d/live_wap_1.html", "<input id=\"td-liveid\" value=\"ch1\">");
        // The value of the td-liveid input is put into a fixed live address.
        assertEquals("http://live.erdszs.org.cn/ch1/live.m3u8", crawl("erds://1"));
    }

    @Test
    public void hntvReadsTheM3u8() {
        sites.pages.put("http://www.hntv.tv/soms4/web/jwzt/player/live_ipad_player.jsp?channelId=5", "src=\"http://127.0.0.1/hn.m3u8?k=1\"");
        // The src value is returned with its query.
        assertEquals("http://127.0.0.1/hn.m3u8?k=1", crawl("hntv://5"));
    }

    @Test
    public void yjhlReadsTheStreamAndXjBuildsTheAddress() throws Exception {
        sites.pages.put("https://api-cms.yjhlnews.cn/v1/mobile/channel/play?channel_id=79", "{\"data\": {\"channel\": {\"stream\": \"http://127.0.0.1/yj.m3u8\"}}}");
        assertEquals("http://127.0.0.1/yj.m3u8", crawl("local://yjhl"));
        assertTrue(json("local://xj_ch#12").getString("url").startsWith("http://202.107.188.12:5002/ch_hdcq-1.m3u8?token="));
    }

    @Test
    public void yunshengDecryptsTheVideoUrl() throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        // The page holds the address Base64-encoded, then DESede-encrypted in ECB mode with PKCS5
        // padding, then Base64-encoded again; the route reverses these steps with the same key.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec("DES_KEY_PLACEHOLDER_0000".getBytes())));
        String video = Base64.getEncoder().encodeToString(cipher.doFinal(Base64.getEncoder().encode("http://127.0.0.1/ys.m3u8".getBytes())));
        // The link's a/b is sent URL-encoded as a single typeid parameter.
        sites.pages.put("https://api.yunshengjing.com/Advert/newsanditemElse?typeid=a%2Fb", "{\"data\": {\"news\": {\"videourl\": \"" + video + "\"}}}");
        assertEquals("http://127.0.0.1/ys.m3u8", crawl("ysj://a/b"));
    }

    @Test
    public void guangdianSignsTheHlsUrl() throws Exception {
        sites.pages.put("https://1812501212048408.cn-hangzhou.fc.aliyuncs.com/2016-08-15/proxy/node-api.online/node-api/tv/getPlayAddress?id=9&uin=5&",
                "{\"data\": {\"hlsUrl\": \"http://127.0.0.1/gd.m3u8?auth_key=k1&x=2\"}}");
        JSONObject play = json("ady://9/5");
        assertEquals(1, play.getInt("player"));
        assertTrue(play.getString("url").startsWith("https://127.0.0.1/gd.m3u8?auth_key=k1&extra_key="));
        assertEquals("https://web.guangdianyun.tv/tv/?id=9", play.getJSONObject("headers").getString("Referer"));
    }

    @Test
    public void gdtvReadsTheLiveToken() throws Exception {
        // The page answers with the address as plain text, and this prefix key matches the request
        // whatever its query.
        sites.pages.put("http://live.grtn.cn/drm.php?", "http://127.0.0.1/gdws.m3u8?token=t");
        JSONObject play = json("gdtv://guangdongws");
        assertEquals("http://127.0.0.1/gdws.m3u8?token=t", play.getString("url"));
        assertEquals("http://www.gdtv.cn/tv/", play.getJSONObject("headers").getString("Referer"));
        // The request carries the stream address URL-encoded in its url parameter.
        assertTrue(sites.requests.get(0).contains("url=http%3A%2F%2Fstream1.grtn.cn%2Fgdws%2Fsd%2Flive.m3u8"));
    }

    @Test
    public void sctvReadsThePageAddress() throws Exception {
        sites.pages.put("http://www.sctv.com/live/video/ch/", "var u = 'http://127.0.0.1/sc.m3u8';");
        JSONObject play = json("sctv://ch");
        assertEquals("http://127.0.0.1/sc.m3u8", play.getString("url"));
        // The Referer is the channel's own page.
        assertEquals("http://www.sctv.com/live/video/ch/", play.getJSONObject("headers").getString("Referer"));
    }

    @Test
    public void tianmaReadsTheM3u8Redirect() throws Exception {
        sites.pages.put("https://gxyl.tianma3600.com/tvradio/Tvfront/getTvInfo?loop=1&tv_id=5", "{\"data\": {\"m3u8\": \"https://gxyl.tianma3600.com/play/5\"}}");
        // The m3u8 address from the JSON is fetched too, and the address line of that playlist is
        // the answer, with a Referer built from the id.
        sites.pages.put("https://gxyl.tianma3600.com/play/5", "#EXTM3U\nhttp://127.0.0.1/tm5.m3u8\n");
        JSONObject play = json("yulin://5");
        assertEquals("http://127.0.0.1/tm5.m3u8", play.getString("url"));
        assertEquals("https://gxyl.tianma3600.com/application/tvradio/h5/detail.html?type=tv&id=5", play.getJSONObject("headers").getString("Referer"));
    }

    @Test
    public void wrbtvPicksTheChannel() {
        sites.pages.put("http://plusmapi.wrbtv.cn/api/v1/channel.php?&node_id=1",
                "[{\"id\": \"1\", \"m3u8\": \"http://127.0.0.1/w1.m3u8\"}, {\"id\": \"2\", \"m3u8\": \"http://127.0.0.1/w2.m3u8\"}]");
        // The entry whose id equals the link's number is chosen, not the first one.
        assertEquals("http://127.0.0.1/w2.m3u8", crawl("wlcb://2"));
    }

    @Test
    public void jxntvReadsTheFile() {
        sites.pages.put("http://app.yun.jxntv.cn/video/player/video?sid=10001&vid=v1&type=video", "{\"file\": {\"sd\": \"https://127.0.0.1/jx.m3u8\"}}");
        // file.sd is read and its https scheme becomes http, as in the jlntv, jsvod, henanvod and
        // haokan routes.
        assertEquals("http://127.0.0.1/jx.m3u8", crawl("jxntv://v1"));
    }

    @Test
    public void gzstvPostsTheSignedRequest() throws Exception {
        sites.pages.put("https://mapi.gzstv.com/v2/streams/detail/", "{\"result\": {\"stream_url\": \"http://127.0.0.1/gz.m3u8\"}}");
        JSONObject play = json("gzstv://v7");
        assertEquals("http://127.0.0.1/gz.m3u8", play.getString("url"));
        assertEquals("https://media.gzstv.com", play.getJSONObject("headers").getString("Referer"));
        // The stream id goes into a JSON request body as object_pk, which shows in the logged
        // request.
        assertTrue(sites.requests.get(0).contains("\"object_pk\":\"v7\""));
    }

    @Test
    public void jlntvFindsTheEpisodePage() {
        String folder = "http://www.jlntv.cn/vod/folder3/folder4/";
        sites.pages.put(folder, "<a href=\"" + folder + "x1.html\" target=\"_self\" class=\"itb-title\">A</a>"
                + "<a href=\"" + folder + "x2.html\" target=\"_self\" class=\"itb-title\">B</a>");
        sites.pages.put(folder + "x2.html", "<video src=\"https://127.0.0.1/x2.m3u8\">");
        // 3#4 selects folder3/folder4 and x2 selects the episode link ending in x2.html; the video
        // src of that page is the answer, and jlvod takes the same route.
        assertEquals("http://127.0.0.1/x2.m3u8", crawl("jlntv://3#4#x2"));
        assertEquals("http://127.0.0.1/x2.m3u8", crawl("jlvod://3#4#x2"));
    }

    @Test
    public void jsvodReadsTheVideoUrl() {
        sites.pages.put("http://v.jstv.com/a/n1.shtml", "var videoUrl = \"https://127.0.0.1/n1.mp4\";");
        assertEquals("http://127.0.0.1/n1.mp4", crawl("jsvod://n1"));
    }

    @Test
    public void henanvodFindsTheEpisode() {
        sites.pages.put("https://pubmod.hntv.tv/mobile/cms/article?articleId=a1&tenantId=1", "{\"result\": {\"videosDTO\": {\"list\": [{\"videoAlbumDTO\":"
                + " {\"episodeList\": [{\"episodeId\": \"e1\", \"url\": \"https://127.0.0.1/e1.mp4\"}, {\"episodeId\": \"e2\", \"url\": \"https://127.0.0.1/e2.mp4\"}]}}]}}}");
        // a1 names the article, and e2 selects the episode by episodeId in the first video album.
        assertEquals("http://127.0.0.1/e2.mp4", crawl("henanvod://a1#e2"));
    }

    @Test
    public void haokanReadsThePreloadedState() {
        sites.pages.put("https://haokan.baidu.com/v?vid=v1", "<script type=\"text/javascript\">window.__PRELOADED_STATE__ = "
                + "{\"curVideoMeta\": {\"playurl\": \"https://127.0.0.1/hk.mp4\"}};</script>");
        for (String scheme : new String[]{"haokanvod", "tjtvvod", "tjvod"}) {
            // Three schemes share this route, and each reads curVideoMeta.playurl from the page's
            // preloaded state.
            assertEquals("http://127.0.0.1/hk.mp4", crawl(scheme + "://v1"));
        }
    }

    @Test
    public void hyloopReadsTheStreamInfo() throws Exception {
        sites.pages.put("https://www.huya.com/r1", "var hyPlayerConfig = {stream: {\"data\": [{\"gameStreamInfoList\": [{\"sStreamName\": \"s1\","
                + " \"sFlvUrl\": \"http://127.0.0.1/hy\", \"sFlvUrlSuffix\": \"flv\", \"sFlvAntiCode\": \"t=1\"}]}]}};window.TT_LIVE_TIMING = {};");
        assertEquals("http://127.0.0.1/hy/s1.flv?t=1", json("hyloop://r1").getString("url"));
        // a "_new" room signs the stream name with the prefix of fm, the request time and wsTime
        String line = "//127.0.0.1/src/s2.m3u8?wsSecret=x&wsTime=t9&fm=" + URLEncoder.encode(Base64.getEncoder().encodeToString("pre_a_b".getBytes()), "UTF-8")
                + "&ctype=huya_live";
        // liveLineUrl holds a Base64 protocol-relative address; the route adds https, turns .m3u8
        // into .flv and rebuilds the query.
        sites.pages.put("https://www.huya.com/r2", "{\"liveLineUrl\":\"" + Base64.getEncoder().encodeToString(line.getBytes()) + "\",\"x\":1}");
        Uri signed = Uri.parse(json("hyloop://r2_new").getString("url"));
        assertEquals("https://127.0.0.1/src/s2.flv", signed.buildUpon().clearQuery().build().toString());
        // fm decodes to pre_a_b, so its prefix is pre. The stream name s2 comes from the file name
        // and t9 from wsTime, and seqid is read back from the answer to check the hash.
        assertEquals(CryptoUtils.md5("pre_0_s2_" + signed.getQueryParameter("seqid") + "_t9"), signed.getQueryParameter("wsSecret"));
    }

    @Test
    public void jjloopPostsTheRoom() {
        sites.pages.put("https://api.live.jjmatch.com:21102/outer-action/matchRoomInfo", "{\"data\": {\"playUrls\": {\"ud\": \"http://127.0.0.1/jj.flv\"}}}");
        assertEquals("http://127.0.0.1/jj.flv", crawl("jjloop://42"));
        // The room goes into the POST body as a JSON number, and the :21102 port survives the
        // tunnel.
        assertTrue(sites.requests.get(0).endsWith("{\"roomId\":42}"));
    }

    @Test
    public void iqyloopTakesTheLastTsStream() {
        // its address is encoded in the first commit: every http request gets this answer
        sites.pages.put("http://", "{\"data\":{\"streams\":[{\"formatType\":\"TS\",\"url\":\"http://127.0.0.1/iq1.m3u8\"},"
                + "{\"formatType\":\"TS\",\"url\":\"http://127.0.0.1/iq2.m3u8\"}]}}");
        // Of the two TS streams, the last is chosen.
        assertEquals("http://127.0.0.1/iq2.m3u8", crawl("iqyloop://v1"));
    }

    @Test
    public void ganjiaoyunAddsTheRefererToTheLink() throws Exception {
        JSONObject play = json("ganjiaoyun://127.0.0.1/gj.m3u8?back=http://127.0.0.1/");
        // The part of the link after the scheme becomes an https address with its query kept, and
        // the Referer is a fixed value.
        assertEquals("https://127.0.0.1/gj.m3u8?back=http://127.0.0.1/", play.getString("url"));
        assertEquals("https://basic.jx.smartedu.cn/", play.getJSONObject("headers").getString("Referer"));
    }
}
