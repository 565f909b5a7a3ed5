package com.quatetec.plugin.spider;

import com.quatetec.plugin.config.UrlDomainManager;
import com.quatetec.plugin.spider.base.Spider;
import com.quatetec.plugin.spider.sites.v5.BilibiliDurlSpider;
import com.quatetec.plugin.spider.sites.v5.BilibiliLiveSpider;
import com.quatetec.plugin.spider.sites.v5.BilibiliWbiSpider;
import com.quatetec.plugin.spider.sites.v5.DouyuLiveSpider;
import com.quatetec.plugin.spider.source.platform.HenanvodSpider;
import com.quatetec.plugin.spider.source.platform.HyloopSpider;
import com.quatetec.plugin.spider.source.platform.IqyloopSpider;
import com.quatetec.plugin.spider.source.platform.JjloopSpider;
import com.quatetec.plugin.spider.sites.v5.JsonVideoUrlSpider;
import com.quatetec.plugin.spider.source.platform.JswlTvVodSpider;
import com.quatetec.plugin.spider.sites.v5.MtopStreamSpider;
import com.quatetec.plugin.spider.sites.v5.PageRegexSpider;
import com.quatetec.plugin.spider.source.platform.QeloopSpider;
import com.quatetec.plugin.spider.source.platform.QqloopSpider;
import com.quatetec.plugin.spider.sites.v5.ZhanqiLiveSpider;
import com.quatetec.plugin.spider.source.platform.GanjiaoyunSpider;
import com.quatetec.plugin.spider.source.platform.GzwkSpider;
import com.quatetec.plugin.spider.source.platform.HaokanSpider;
import com.quatetec.plugin.spider.source.platform.JlvodSpider;
import com.quatetec.plugin.spider.source.platform.JsvodSpider;
import com.quatetec.plugin.spider.sites.v5.SctvLookbackSpider;
import com.quatetec.plugin.spider.sites.v5.AhtvSpider;
import com.quatetec.plugin.spider.sites.v5.IqiluSpider;
import com.quatetec.plugin.spider.sites.v5.BilibiliVodSpider;
import com.quatetec.plugin.spider.sites.v5.SnrtvSpider;
import com.quatetec.plugin.spider.sites.v5.BilibiliBvSpider;
import com.quatetec.plugin.spider.sites.v5.HaokanVideoSpider;
import com.quatetec.plugin.spider.sites.v5.BilibiliBangumiSpider;
import com.quatetec.plugin.spider.sites.v5.BilibiliBangumiAltSpider;
import com.quatetec.plugin.spider.sites.v5.CztvStreamSpider;
import com.quatetec.plugin.spider.sites.v5.CbgVideoSpider;
import com.quatetec.plugin.spider.sites.v5.FjtvVideoSpider;
import com.quatetec.plugin.spider.sites.v5.GxtvVideoSpider;
import com.quatetec.plugin.spider.source.DhtvSource;
import com.quatetec.plugin.spider.source.HntvSource;
import com.quatetec.plugin.spider.source.ParamUrlSource;
import com.quatetec.plugin.spider.source.QiqinewSpider;
import com.quatetec.plugin.spider.source.UvideoSpider;
import com.quatetec.plugin.spider.source.YunshengSource;
import com.quatetec.plugin.spider.source.ErdszsSource;
import com.quatetec.plugin.spider.source.HnaneduSpider;
import com.quatetec.plugin.spider.source.YjhlXjSource;
import com.quatetec.plugin.spider.source.QuanzhouSpider;
import com.quatetec.plugin.spider.source.RoutingSource;
import com.quatetec.plugin.spider.source.DelayedTask;
import com.quatetec.plugin.spider.source.FcgSpider;
import com.quatetec.plugin.spider.source.HunanTvSpider;
import com.quatetec.plugin.spider.source.ZrtgLiveSpider;
import com.quatetec.plugin.spider.source.RizhaoTvSpider;
import com.quatetec.plugin.spider.source.WasuSpider;
import com.quatetec.plugin.spider.source.FjtvChannelSpider;
import com.quatetec.plugin.spider.source.HuaibeiSpider;
import com.quatetec.plugin.spider.source.LotusSpider;
import com.quatetec.plugin.spider.source.ProxyPlaySpider;
import com.quatetec.plugin.spider.source.WenzhouTvSpider;
import com.quatetec.plugin.spider.source.YspSpider;
import com.quatetec.plugin.spider.source.BeijingSpider;
import com.quatetec.plugin.spider.source.HuaihuaSpider;
import com.quatetec.plugin.spider.source.MiguSpider;
import com.quatetec.plugin.spider.source.SctvSpider;
import com.quatetec.plugin.spider.source.WrbtvSpider;
import com.quatetec.plugin.spider.source.TianmaSpider;
import com.quatetec.plugin.spider.source.BaojiSpider;
import com.quatetec.plugin.spider.source.HubtvSpider;
import com.quatetec.plugin.spider.source.MiguVideoSource;
import com.quatetec.plugin.spider.source.SetvnSpider;
import com.quatetec.plugin.spider.source.WoniuSpider;
import com.quatetec.plugin.spider.source.YunchengSpider;
import com.quatetec.plugin.spider.source.MsisSource;
import com.quatetec.plugin.spider.source.JntvSpider;
import com.quatetec.plugin.spider.source.ThirdApiSource;
import com.quatetec.plugin.spider.source.SdtvSpider;
import com.quatetec.plugin.spider.source.WuxiSpider;
import com.quatetec.plugin.spider.source.YunnanSpider;
import com.quatetec.plugin.spider.source.JstvLiveSource;
import com.quatetec.plugin.spider.source.MuduSpider;
import com.quatetec.plugin.spider.source.ShantouSpider;
import com.quatetec.plugin.spider.source.WzrtvSource;
import com.quatetec.plugin.spider.source.CztvSource;
import com.quatetec.plugin.spider.source.TianmaSource;
import com.quatetec.plugin.spider.source.JiayuguanSpider;
import com.quatetec.plugin.spider.source.MyntvSpider;
import com.quatetec.plugin.spider.source.QingkSource;
import com.quatetec.plugin.spider.source.WuxibbSpider;
import com.quatetec.plugin.spider.source.YzntvSpider;
import com.quatetec.plugin.spider.source.GuizhouSpider;
import com.quatetec.plugin.spider.source.JieyangSpider;
import com.quatetec.plugin.spider.source.NanchangSpider;
import com.quatetec.plugin.spider.source.TmuyunListSource;
import com.quatetec.plugin.spider.source.ItouchtvSource;
import com.quatetec.plugin.spider.source.ButelSource;
import com.quatetec.plugin.spider.source.CctvLiveSource;
import com.quatetec.plugin.spider.source.TvmCloudLiveSource;
import com.quatetec.plugin.spider.source.JingzhouSpider;
import com.quatetec.plugin.spider.source.Nbtv2Spider;
import com.quatetec.plugin.spider.source.ShaoyangSpider;
import com.quatetec.plugin.spider.source.XijiangSpider;
import com.quatetec.plugin.spider.source.JiashanSpider;
import com.quatetec.plugin.spider.source.GzstvSpider;
import com.quatetec.plugin.spider.source.JinzhouSpider;
import com.quatetec.plugin.spider.source.NbtvSpider;
import com.quatetec.plugin.spider.source.CutvLiveSource;
import com.quatetec.plugin.spider.source.XiningSpider;
import com.quatetec.plugin.spider.source.ZjwtvLiveSource;
import com.quatetec.plugin.spider.source.CetvLiveSource;
import com.quatetec.plugin.spider.source.HdlCrawler;
import com.quatetec.plugin.spider.source.HkLiveUrlCrawler;
import com.quatetec.plugin.spider.source.NctvCrawler;
import com.quatetec.plugin.spider.source.SyiptvCrawler;
import com.quatetec.plugin.spider.source.XishuiCrawler;
import com.quatetec.plugin.spider.source.ZjjCrawler;
import com.quatetec.plugin.spider.source.ChangzhouSpider;
import com.quatetec.plugin.spider.source.HkkpSpider;
import com.quatetec.plugin.spider.source.LiveNewsCrawler;
import com.quatetec.plugin.spider.source.NmtvCrawler;
import com.quatetec.plugin.spider.source.SetvCrawler;
import com.quatetec.plugin.spider.source.XiamenCrawler;
import com.quatetec.plugin.spider.source.ZhengzhouCrawler;
import com.quatetec.plugin.spider.source.CdqmwCrawler;
import com.quatetec.plugin.spider.source.HooloCrawler;
import com.quatetec.plugin.spider.source.JlntvCrawler;
import com.quatetec.plugin.spider.source.NntvCrawler;
import com.quatetec.plugin.spider.source.ShijiazhuangTvSpider;
import com.quatetec.plugin.spider.source.AoslivePlaySpider;
import com.quatetec.plugin.spider.source.CztvAuthSpider;
import com.quatetec.plugin.spider.source.ChaozhouSpider;
import com.quatetec.plugin.spider.source.ButelSpider;
import com.quatetec.plugin.spider.source.JmtvSpider;
import com.quatetec.plugin.spider.source.NttvProgramSpider;
import com.quatetec.plugin.spider.source.OtvCloudSpider;
import com.quatetec.plugin.spider.source.XiangyangSpider;
import com.quatetec.plugin.spider.source.ZjbtvSpider;
import com.quatetec.plugin.spider.source.CditvSpider;
import com.quatetec.plugin.spider.source.HfbtcSpider;
import com.quatetec.plugin.spider.source.QinhuangdaoSpider;
import com.quatetec.plugin.spider.source.P2PSpider;
import com.quatetec.plugin.spider.source.TimeshiftSpider;
import com.quatetec.plugin.spider.source.XinCangTvSpider;
import com.quatetec.plugin.spider.source.ZhuafanSpider;
import com.quatetec.plugin.spider.source.HbvodSpider;
import com.quatetec.plugin.spider.source.JxntvSpider;
import com.quatetec.plugin.spider.source.Pplive2Spider;
import com.quatetec.plugin.spider.source.SnrtvSource;
import com.quatetec.plugin.spider.source.XingshaSpider;
import com.quatetec.plugin.spider.source.Zibo2Spider;
import com.quatetec.plugin.spider.source.HhhtSpider;
import com.quatetec.plugin.spider.source.KknewsSpider;
import com.quatetec.plugin.spider.source.PptvSpider;
import com.quatetec.plugin.spider.source.ChongzuoKunshanSpider;
import com.quatetec.plugin.spider.source.XinjiangSpider;
import com.quatetec.plugin.spider.source.ZiboSpider;
import com.quatetec.plugin.spider.source.HktvSpider;
import com.quatetec.plugin.spider.source.KszSpider;
import com.quatetec.plugin.spider.source.PudongSpider;
import com.quatetec.plugin.spider.source.SxrtvSpider;
import com.quatetec.plugin.spider.source.XjtvSpider;
import com.quatetec.plugin.spider.source.ZsSpider;
import com.quatetec.plugin.spider.source.CztvSpider;
import com.quatetec.plugin.spider.source.HldSpider;
import com.quatetec.plugin.spider.source.KdsSpider;
import com.quatetec.plugin.spider.source.PutianSpider;
import com.quatetec.plugin.spider.source.SzyxSpider;
import com.quatetec.plugin.spider.source.XizangSpider;
import com.quatetec.plugin.spider.source.ZytvSpider;
import com.quatetec.plugin.spider.source.DatongSpider;
import com.quatetec.plugin.spider.source.Hntv2Spider;
import com.quatetec.plugin.spider.source.KunmingSpider;
import com.quatetec.plugin.spider.source.ShandongSpider;
import com.quatetec.plugin.spider.source.RoomInfoCrawler;
import com.quatetec.plugin.spider.source.VodPlayCrawler;
import com.quatetec.plugin.spider.source.FallbackSource;
import com.quatetec.plugin.spider.source.JuyunPayCrawler;
import com.quatetec.plugin.spider.source.ZhuyinRadioCrawler;
import com.quatetec.plugin.spider.source.RongheSignCrawler;
import com.quatetec.plugin.spider.source.BroadcastDetailCrawler;
import com.quatetec.plugin.spider.source.YanbianCrawler;
import com.quatetec.plugin.spider.source.DltvCrawler;
import com.quatetec.plugin.spider.source.HenanProgramCrawler;
import com.quatetec.plugin.spider.source.KdsCrawler;
import com.quatetec.plugin.spider.source.QingdaoCrawler;
import com.quatetec.plugin.spider.source.TianjinSpider;
import com.quatetec.plugin.spider.source.XgdCrawler;
import com.quatetec.plugin.spider.source.IoiozCrawler;
import com.quatetec.plugin.spider.source.DianzhenCrawler;
import com.quatetec.plugin.spider.source.GuangdianCrawler;
import com.quatetec.plugin.spider.source.QingkCrawler;
import com.quatetec.plugin.spider.source.MtqCrawler;
import com.quatetec.plugin.spider.source.YwcityLiveSpider;
import com.quatetec.plugin.spider.source.DgrtvSpider;
import com.quatetec.plugin.spider.source.LiveCourseSpider;
import com.quatetec.plugin.spider.source.LzgdSpider;
import com.quatetec.plugin.spider.source.NanyueCloudSpider;
import com.quatetec.plugin.spider.source.XinhuaLiveSpider;
import com.quatetec.plugin.spider.source.TwentyOneYtvSpider;
import com.quatetec.plugin.spider.source.VideoStreamSource;
import com.quatetec.plugin.spider.source.GuangzhouSpider;
import com.quatetec.plugin.spider.source.Cn4kSpider;
import com.quatetec.plugin.spider.source.ChizhouSpider;
import com.quatetec.plugin.spider.source.HuaianSpider;
import com.quatetec.plugin.spider.source.ChenzhouSpider;
import com.quatetec.plugin.spider.source.FoshanSpider;
import com.quatetec.plugin.spider.source.BdtvSpider;
import com.quatetec.plugin.spider.source.AhtvMapiSpider;
import com.quatetec.plugin.spider.source.GdtvSpider;
import com.quatetec.plugin.spider.source.AhtvChannelSpider;
import com.quatetec.plugin.spider.source.BestvTimeshiftSource;
import com.quatetec.plugin.spider.source.CntvvodSpider;
import com.quatetec.plugin.spider.source.GzastvRelaySpider;
import com.quatetec.plugin.spider.source.GuangdianSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the Spider for a URL by its scheme prefix. Some spiders are cached and shared across
 * calls; the rest are created anew each time.
 */
public class SpiderFactory {
    /**
     * Holds at most one instance per spider class, keyed by class name. Entries are never removed,
     * so a cached spider lives for the rest of the process.
     */
    private static final Map<String, Spider> spiderCache = new HashMap<>();
    /**
     * The spider returned by the last getSpiderForUrl call, possibly null. It is kept so a
     * DelayedTask can be released when routing moves to a different spider.
     */
    private static Spider currentSpider = null;

    public static Spider getSpiderForUrl(String url) {
        Spider ws = null;
        if (url.startsWith("vaci://")) {
            ws = new RoutingSource();
        } else if (url.startsWith("p2p://") || url.startsWith("wbs://")) {
            ws = getOrCreate(P2PSpider.class);
        } else if (UrlDomainManager.isSceUrl(url)) {
            ws = getOrCreate(ProxyPlaySpider.class);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            ws = getOrCreate(FallbackSource.class);
        } else if (url.startsWith("cntv://")) {
            ws = getOrCreate(CctvLiveSource.class);
        } else if (url.startsWith("cetv://")) {
            ws = getOrCreate(CetvLiveSource.class);
        } else if (url.startsWith("bbloop://")) {
            ws = getOrCreate(BilibiliDurlSpider.class);
        } else if (url.startsWith("bbloop2://")) {
            ws = getOrCreate(BilibiliLiveSpider.class);
        } else if (url.startsWith("hyloop://")) {
            ws = getOrCreate(HyloopSpider.class);
        } else if (url.startsWith("dyloop://")) {
            ws = getOrCreate(DouyuLiveSpider.class);
        } else if (url.startsWith("zqloop://")) {
            ws = getOrCreate(ZhanqiLiveSpider.class);
        } else if (url.startsWith("yyloop://")) {
            ws = getOrCreate(PageRegexSpider.class);
        } else if (url.startsWith("qqloop://")) {
            ws = getOrCreate(QqloopSpider.class);
        } else if (url.startsWith("ccloop://")) {
            ws = getOrCreate(JsonVideoUrlSpider.class);
        } else if (url.startsWith("qeloop://")) {
            ws = getOrCreate(QeloopSpider.class);
        } else if (url.startsWith("bjvod://")) {
            ws = new VideoStreamSource();
        } else if (url.startsWith("ghtv://")) {
            ws = new MsisSource();
        } else if (url.startsWith("nbtv://")) {
            ws = new NbtvSpider();
        } else if (url.startsWith("shantou://")) {
            ws = new ShantouSpider();
        } else if (url.startsWith("shanwei://")) {
            ws = new QingkSource();
        } else if (url.startsWith("nbtv2://")) {
            ws = new Nbtv2Spider();
        } else if (url.startsWith("huaian://") || url.startsWith("yinchuan://")) {
            ws = new HuaianSpider();
        } else if (url.startsWith("cztv://")) {
            ws = new CztvSpider();
        } else if (url.startsWith("tmlive://")) {
            ws = new MtqCrawler();
        } else if (url.startsWith("gdtv://")) {
            ws = new GdtvSpider();
        } else if (url.startsWith("ahtv://")) {
            ws = new AhtvChannelSpider();
        } else if (url.startsWith("ksz://")) {
            ws = new KszSpider();
        } else if (url.startsWith("sxrtv://")) {
            ws = new SxrtvSpider();
        } else if (url.startsWith("dongguan://")) {
            ws = new DgrtvSpider();
        } else if (url.startsWith("shijiazhuang://")) {
            ws = new ShijiazhuangTvSpider();
        } else if (url.startsWith("ykloop://")) {
            ws = new MtopStreamSpider();
        } else if (url.startsWith("jjloop://")) {
            ws = new JjloopSpider();
        } else if (url.startsWith("webyongzhou://")) {
            ws = new TwentyOneYtvSpider();
        } else if (url.startsWith("iqyloop://")) {
            ws = new IqyloopSpider();
        } else if (url.startsWith("hntv://")) {
            ws = new HntvSource();
        } else if (url.startsWith("hntv2://")) {
            ws = new Hntv2Spider();
        } else if (url.startsWith("hntv3://")) {
            ws = new JuyunPayCrawler();
        } else if (url.startsWith("hntv4://")) {
            ws = new HenanProgramCrawler();
        } else if (url.startsWith("hntv5://")) {
            ws = new DianzhenCrawler();
        } else if (url.startsWith("hntv6://")) {
            ws = new LiveCourseSpider();
        } else if (url.startsWith("setvn://")) {
            ws = new SetvnSpider();
        } else if (url.startsWith("cn4k://")) {
            ws = new Cn4kSpider();
        } else if (url.startsWith("chizhou://")) {
            ws = new ChizhouSpider();
        } else if (url.startsWith("chaozhou://")) {
            ws = new ChaozhouSpider();
        } else if (url.startsWith("xingsha://")) {
            ws = new XingshaSpider();
        } else if (url.startsWith("xijiang://")) {
            ws = new XijiangSpider();
        } else if (url.startsWith("sctv://")) {
            ws = new SctvSpider();
        } else if (url.startsWith("zibo2://")) {
            ws = new Zibo2Spider();
        } else if (url.startsWith("gxtv://")) {
            ws = new TvmCloudLiveSource();
        } else if (url.startsWith("hubtv://")) {
            ws = new HubtvSpider();
        } else if (url.startsWith("nntv://")) {
            ws = getOrCreate(NntvCrawler.class);
        } else if (url.startsWith("jlntv://")) {
            ws = getOrCreate(JlntvCrawler.class);
        } else if (url.startsWith("wasu://")) {
            ws = new WasuSpider();
        } else if (url.startsWith("yctv://")) {
            ws = new XgdCrawler();
        } else if (url.startsWith("sytv://")) {
            ws = new SyiptvCrawler();
        } else if (url.startsWith("hztv://")) {
            ws = new HooloCrawler();
        } else if (url.startsWith("zibo://")) {
            ws = new ZiboSpider();
        } else if (url.startsWith("dltv://")) {
            ws = new IoiozCrawler();
        } else if (url.startsWith("dltv2://")) {
            ws = new DltvCrawler();
        } else if (url.startsWith("hktv://")) {
            ws = new HktvSpider();
        } else if (url.startsWith("nctv://")) {
            ws = new NctvCrawler();
        } else if (url.startsWith("myntv://")) {
            ws = new MyntvSpider();
        } else if (url.startsWith("guangzhou://")) {
            ws = new GuangzhouSpider();
        } else if (url.startsWith("tianjin://")) {
            ws = new TianjinSpider();
        } else if (url.startsWith("hefei://")) {
            ws = new HfbtcSpider();
        } else if (url.startsWith("snrtv://")) {
            ws = new SnrtvSource();
        } else if (url.startsWith(TimeshiftSpider.baseUrl + "://")) {
            ws = new TimeshiftSpider();
        } else if (url.startsWith("gzstv://")) {
            ws = new GzstvSpider();
        } else if (url.startsWith("guizhou://")) {
            ws = new GuizhouSpider();
        } else if (url.startsWith("yzntv://")) {
            ws = new YzntvSpider();
        } else if (url.startsWith("yulin://")) {
            ws = new TianmaSpider();
        } else if (url.startsWith("yztv2://")) {
            ws = new ButelSource();
        } else if (url.startsWith("lasa://")) {
            ws = new ZhuyinRadioCrawler();
        } else if (url.startsWith("yuncheng://")) {
            ws = new YunchengSpider();
        } else if (url.startsWith("shaoyang://")) {
            ws = new ShaoyangSpider();
        } else if (url.startsWith("yiwu://")) {
            ws = new YwcityLiveSpider();
        } else if (url.startsWith("zhengzhou://")) {
            ws = new ZhengzhouCrawler();
        } else if (url.startsWith("qingk://")) {
            ws = new QingkCrawler();
        } else if (url.startsWith("xsjtv://")) {
            ws = new VodPlayCrawler();
        } else if (url.startsWith("changde://")) {
            ws = new CdqmwCrawler();
        } else if (url.startsWith("qingyuan://")) {
            ws = new NanyueCloudSpider();
        } else if (url.startsWith("skccwx://")) {
            ws = new OtvCloudSpider();
        } else if (url.startsWith("rzapp://")) {
            ws = new RizhaoTvSpider();
        } else if (url.startsWith("woniu://")) {
            ws = new WoniuSpider();
        } else if (url.startsWith("szyx://")) {
            ws = new SzyxSpider();
        } else if (url.startsWith("jxntv://")) {
            ws = new JxntvSpider();
        } else if (url.startsWith("wlcb://")) {
            ws = new WrbtvSpider();
        } else if (url.startsWith("ganjiaoyun://")) {
            ws = new GanjiaoyunSpider();
        } else if (url.startsWith("gzwk://")) {
            ws = new GzwkSpider();
        } else if (url.startsWith("neimenggu://")) {
            ws = new NmtvCrawler();
        } else if (url.startsWith("yunnan://")) {
            ws = new YunnanSpider();
        } else if (url.startsWith("jingzhou://")) {
            ws = new JingzhouSpider();
        } else if (url.startsWith("fjtv://")) {
            ws = new FjtvChannelSpider();
        } else if (url.startsWith("ysj://")) {
            ws = new YunshengSource();
        } else if (url.startsWith("erds://")) {
            ws = new ErdszsSource();
        } else if (url.startsWith("uvideo://")) {
            ws = new UvideoSpider();
        } else if (url.startsWith("qingdao://")) {
            ws = new QingdaoCrawler();
        } else if (url.startsWith("hkkp://")) {
            ws = new HkkpSpider();
        } else if (url.startsWith("jmtv://")) {
            ws = new JmtvSpider();
        } else if (url.startsWith("nttv://")) {
            ws = new NttvProgramSpider();
        } else if (url.startsWith("dunhua://")) {
            ws = new DhtvSource();
        } else if (url.startsWith("yytv://")) {
            ws = new CztvSource();
        } else if (url.startsWith("yulin://") || url.startsWith("chongzuo://")
                || url.startsWith("kunshan://")) {
            ws = new ChongzuoKunshanSpider();
        } else if (url.startsWith("jieyang://")) {
            ws = new JieyangSpider();
        } else if (url.startsWith("xinjiang://")) {
            ws = new XinjiangSpider();
        } else if (url.startsWith("tongling://")) {
            ws = new XinhuaLiveSpider();
        } else if (url.startsWith("kunming://")) {
            ws = getOrCreate(KunmingSpider.class);
        } else if (url.startsWith("mudu://")) {
            ws = new MuduSpider();
        } else if (url.startsWith("datong://")) {
            ws = new DatongSpider();
        } else if (url.startsWith("kknews://")) {
            ws = getOrCreate(KknewsSpider.class);
        } else if (url.startsWith("hhht://")) {
            ws = new HhhtSpider();
        } else if (url.startsWith("threegtv://")) {
            ws = new BroadcastDetailCrawler();
        } else if (url.startsWith("bdtv://")) {
            ws=new BdtvSpider();
        } else if (url.startsWith("shjy://")) {
            ws = new SetvCrawler();
        } else if (url.startsWith("xjtv://")) {
            ws = new XjtvSpider();
        } else if (url.startsWith("yanbian://")) {
            ws = new YanbianCrawler();
        } else if (url.startsWith("jinzhou://")) {
            ws = new JinzhouSpider();
        } else if (url.startsWith("taizhou1://")) {
            ws = new RoomInfoCrawler();
        } else if (url.startsWith("lotus://")) {
            ws = new LotusSpider();
        } else if (url.startsWith("qinhuangdao://")) {
            ws = new QinhuangdaoSpider();
        } else if (url.startsWith("jiayuguan://")) {
            ws = new JiayuguanSpider();
        } else if (url.startsWith("beijing://")) {
            ws = new BeijingSpider();
        } else if (url.startsWith("quanzhou://")) {
            ws = new QuanzhouSpider();
        } else if (url.startsWith("jiujiang://")) {
            ws = new HkLiveUrlCrawler();
        } else if (url.startsWith("baoji://")) {
            ws = new BaojiSpider();
        } else if (url.startsWith("local://")) {
            ws = new YjhlXjSource();
        } else if (url.startsWith("huaihua://")) {
            ws = new HuaihuaSpider();
        } else if (url.startsWith("chenzhou://")) {
            ws = new ChenzhouSpider();
        } else if (url.startsWith("pplive2://")) {
            ws = getOrCreate(Pplive2Spider.class);
        } else if (url.startsWith("xiangyang://")) {
            ws = new XiangyangSpider();
        } else if (url.startsWith("liuzhou://")) {
            ws = new LzgdSpider();
        } else if (url.startsWith("qiqinew://")) {
            ws = new QiqinewSpider();
        } else if (url.startsWith("hnanedu://")) {
            ws = new HnaneduSpider();
        } else if (url.startsWith("linfen://")) {
            ws = new GuangdianCrawler();
        } else if (url.startsWith("zs://")) {
            ws = new ZsSpider();
        } else if (url.startsWith("changzhou://")) {
            ws = new ChangzhouSpider();
        } else if (url.startsWith("zytv://")) {
            ws = new ZytvSpider();
        } else if (url.startsWith("jntv://")) {
            ws = new JntvSpider();
        } else if (url.startsWith("zhangjiajie://")) {
            ws = new ZjjCrawler();
        } else if (url.startsWith("xiamen_new://")) {
            ws = new XiamenCrawler();
        } else if (url.startsWith("hld://")) {
            ws = new HldSpider();
        } else if (url.startsWith("wztv://")) {
            ws = new WzrtvSource();
        } else if (url.startsWith("fcg://")) {
            ws = new FcgSpider();
        } else if (url.startsWith("putian://")) {
            ws = new PutianSpider();
        } else if (url.startsWith("xining://")) {
            ws = new XiningSpider();
        } else if (url.startsWith("foshan://")) {
            ws = new FoshanSpider();
        } else if (url.startsWith("wuxibb://")) {
            ws = new WuxibbSpider();
        } else if (url.startsWith("huaibei://")) {
            ws = new HuaibeiSpider();
        } else if (url.startsWith("bbvod://")) {
            ws = new BilibiliBvSpider();
        } else if (url.startsWith("bbvodfxied://")) {
            ws = new BilibiliVodSpider();
        } else if (url.startsWith("bbvod2://")) {
            ws = new BilibiliBangumiAltSpider();
        } else if (url.startsWith("bbvod2fxied://")) {
            ws = new BilibiliBangumiSpider();
        } else if (url.startsWith("nanchang://")) {
            ws = new NanchangSpider();
        } else if (url.startsWith("anhui://")) {
            ws = new AhtvMapiSpider();
        } else if (url.startsWith("kds://")) {
            ws = new KdsSpider();
        } else if (url.startsWith("guiyang://")) {
            ws = new TianmaSource();
        } else if (url.startsWith("zhufan://")) {
            ws = new ZhuafanSpider();
        } else if (url.startsWith("jswlTvVod://")) {
            ws = new JswlTvVodSpider();
        } else if (url.startsWith("henanvod://")) {
            ws = new HenanvodSpider();
        } else if (url.startsWith("scvod://")) {
            ws = new SctvLookbackSpider();
        } else if (url.startsWith("cqvod://")) {
            ws = new CbgVideoSpider();
        } else if (url.startsWith("tjtvvod://") || url.startsWith("tjvod://")) {
            ws = new HaokanVideoSpider();
        } else if (url.startsWith("jlvod://")) {
            ws = new JlvodSpider();
        } else if (url.startsWith("ahvod://")) {
            ws = new AhtvSpider();
        } else if (url.startsWith("jsvod://")) {
            ws = new JsvodSpider();
        } else if (url.startsWith("gxvod://")) {
            ws = new GxtvVideoSpider();
        } else if (url.startsWith("fjvod://")) {
            ws = new FjtvVideoSpider();
        } else if (url.startsWith("sxvod://")) {
            ws = new SnrtvSpider();
        } else if (url.startsWith("sdvod://")) {
            ws = new IqiluSpider();
        } else if (url.startsWith("zjvod://")) {
            ws = new CztvStreamSpider();
        } else if (url.startsWith("hbvod://")) {
            ws = new HbvodSpider();
        } else if (url.startsWith("xishui://")) {
            ws = new XishuiCrawler();
        } else if (url.startsWith("hbvod://")) {
            ws = new HbvodSpider();
        } else if (url.startsWith("jswlTvVod://")) {
            ws = new JswlTvVodSpider();
        } else if (url.startsWith("henanvod://")) {
            ws = new HenanvodSpider();
        } else if (url.startsWith("scvod://")) {
            ws = new SctvLookbackSpider();
        } else if (url.startsWith("cqvod://")) {
            ws = new CbgVideoSpider();
        } else if (url.startsWith("tjtvvod://") || url.startsWith("tjvod://")) {
            ws = new HaokanVideoSpider();
        } else if (url.startsWith("jlvod://")) {
            ws = new JlvodSpider();
        } else if (url.startsWith("ahvod://")) {
            ws = new AhtvSpider();
        } else if (url.startsWith("jsvod://")) {
            ws = new JsvodSpider();
        } else if (url.startsWith("gxvod://")) {
            ws = new GxtvVideoSpider();
        } else if (url.startsWith("fjvod://")) {
            ws = new FjtvVideoSpider();
        } else if (url.startsWith("sxvod://")) {
            ws = new SnrtvSpider();
        } else if (url.startsWith("sdvod://")) {
            ws = new IqiluSpider();
        } else if (url.startsWith("zjvod://")) {
            ws = new CztvStreamSpider();
        } else if (url.startsWith("xishui://")) {
            ws = new XishuiCrawler();
        } else if (url.startsWith("haokanvod://")) {
            ws = new HaokanSpider();
        } else if (url.startsWith("pudong://")) {
            ws = new PudongSpider();
        } else if (url.startsWith("cntvvod://")) {
            ws = getOrCreate(CntvvodSpider.class);
        } else if (url.startsWith("ady://")) {
            ws = new GuangdianSource();
        } else if (url.startsWith("livenor://")) {
            ws = new ParamUrlSource();
        } else if (url.startsWith("bzVideo://")) {
            ws = new BilibiliWbiSpider();
        } else if (url.startsWith("jstv://")) {
            ws = new JstvLiveSource();
        } else if (url.startsWith("cdtv://")) {
            ws = new CditvSpider();
        } else if (url.startsWith("sztv://")) {
            ws = new CutvLiveSource();
        } else if (url.startsWith("qytv://")) {
            ws = new RongheSignCrawler();
        } else if (url.startsWith("zjtv://")) {
            ws = new ZjwtvLiveSource();
        } else if (url.startsWith("sdtv://")) {
            ws = new SdtvSpider();
        } else if (url.startsWith("shandong://")) {
            ws = new ShandongSpider();
        } else if (url.startsWith("lntv://")) {
            ws = new KdsCrawler();
        } else if (url.startsWith("bst://")) {
            ws = new BestvTimeshiftSource();
        } else if (url.startsWith("haozhou://")) {
            ws = new ButelSpider();
        } else if (url.startsWith("anshun://")) {
            ws = new GzastvRelaySpider();
        } else if (url.startsWith("jhktv://")) {
            ws = new LiveNewsCrawler();
        } else if (url.startsWith("pptv://")) {
            ws = new PptvSpider();
        } else if (url.startsWith("xzq://")) {
            ws = new ItouchtvSource();
        } else if (url.startsWith("ysp://")) {
            ws = new YspSpider();
        } else if (url.startsWith("ysp2://")) {
            ws = getOrCreate(DelayedTask.class);
        } else if (url.startsWith("migu://")) {
            ws = new MiguSpider();
        } else if (url.startsWith("miguweb://")) {
            ws = getOrCreate(MiguVideoSource.class);
        } else if (url.startsWith("hunan://")) {
            ws = new HunanTvSpider();
        } else if (url.startsWith("xizang://")) {
            ws = new XizangSpider();
        } else if (url.startsWith("jiashan://")) {
            ws = new JiashanSpider();
        } else if (url.startsWith("wenzhou://")) {
            ws = new WenzhouTvSpider();
        } else if (url.startsWith("shangyu://")) {
            ws = new TmuyunListSource();
        } else if (url.startsWith("zhuji://")) {
            ws = new ZjbtvSpider();
        } else if (url.startsWith("longgang://")) {
            ws = new ZrtgLiveSpider();
        } else if (url.startsWith("xianfeng://")) {
            ws = new AoslivePlaySpider();
        } else if (url.startsWith("xincang://")) {
            ws = new XinCangTvSpider();
        } else if (url.startsWith("zhijiang://")) {
            ws = new CztvAuthSpider();
        } else if (url.startsWith("wuxi://")) {
            ws = new WuxiSpider();
        } else if (url.startsWith("thirdApi://")) {
            if (url.startsWith("thirdApi://hdl/")) {
                ws = getOrCreate(HdlCrawler.class);
            } else if (url.startsWith("thirdApi://mk/")) {
                ws = getOrCreate(ThirdApiSource.class);
            }
        }
        // Cached spiders come back as the same object on repeated calls, so this test is false and
        // nothing is released. Every spider built with new is a fresh object, so for those the
        // test is always true and currentSpider is replaced on each call. A null result also
        // counts as a switch: currentSpider is cleared and a held DelayedTask is released.
        if (ws != currentSpider) {
            try {// release the previously active spider when switching to another one
                if (currentSpider instanceof DelayedTask) {
                    ((DelayedTask)currentSpider).release();
                }
            } catch (Throwable throwable) {
            }
            // The catch above swallows any failure from release(), so currentSpider always moves
            // to the new spider, even if the old one could not be released.
            currentSpider = ws;
        }
        return ws;
    }

    /**
     * Returns the single shared instance of clazz, building it on first use. Spiders routed
     * through here keep their state from one URL to the next; those created with new in
     * getSpiderForUrl start fresh on every call.
     */
    private static Spider getOrCreate(Class clazz) {
        String clname = clazz.getName();
        Spider se = spiderCache.get(clname);
        // If construction fails, se stays null and null is stored under the key. The next lookup
        // sees null again and retries construction, so a failure is not remembered.
        if (se == null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor. Anything it
                // throws, including a checked exception from the constructor, is caught below, and
                // the method then returns null.
                se = (Spider)clazz.newInstance();
            } catch (Throwable th) {
                th.printStackTrace();
            }
            spiderCache.put(clname, se);
        }
        return se;
    }
}
