package com.quatetec.plugin.live;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import api.Common;
import api.live.Stream;

import app.report.internal.tracker.AgentUtils;

import com.quatetec.plugin.config.LiveConfig;
import com.quatetec.plugin.settings.ConfigCache;
import com.quatetec.plugin.j.counter.CycleCounter;
import com.quatetec.plugin.j.stats.StreamStats;
import com.quatetec.plugin.j.strategy.BufferTimeoutStrategy;
import com.quatetec.plugin.j.strategy.CompleteStrategy;
import com.quatetec.plugin.j.strategy.ErrorStrategy;
import com.quatetec.plugin.j.strategy.LoadTimeoutStrategy;
import com.quatetec.plugin.j.strategy.StreamCycleStrategy;
import com.quatetec.plugin.j.strategy.StreamSourceManager;
import com.quatetec.plugin.p2p.P2PManager;
import com.quatetec.plugin.player.decoder.DecoderSelector;
import com.quatetec.plugin.player.source.BaseSource;
import com.quatetec.plugin.player.timeout.PlayTypeStore;
import com.quatetec.plugin.player.timeout.TimeoutCalculator;
import com.quatetec.plugin.spider.SpiderAgent;
import com.quatetec.plugin.spider.base.AbstractSpider;
import com.quatetec.plugin.spider.source.ProxyPlaySpider;
import com.quatetec.plugin.stream.SourceListCallback;
import com.quatetec.plugin.stream.StreamPlaceholder;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.PackageUtil;
import com.quatetec.plugin.utils.PluginLogger;
import com.quatetec.plugin.utils.device.ReportHelper;
import com.quatetec.plugin.utils.device.StreamReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives playback of one channel. It loads the source lists, picks a starting source, turns each
 * source into a playable address on a ParseTask and moves through the sources on failure.
 * Time-shift mode is on whenever timeShiftPosition is above zero; otherwise the live lists and
 * fields are used.
 */
public class LivePlayController extends BaseSource {
    private static final String TAG = "b";
    private ParseTask playDataTask;
    private StreamPlaceholder tracker;
    private DecoderSelector decoderManager;
    private List<Stream.Source> liveSources;
    private List<Stream.Source> timeShiftSources;
    private Stream.Source liveSource;
    private Stream.Source timeShiftSource;
    private long timeShiftPosition;
    private int sourcesType = -1;
    private int decoderFailCount = 0;
    private String playUrl;
    private long startTime;
    private long timeShiftOffset;
    private LiveConfig urlCache;
    private int sourceIndex;
    private List<Stream.Source> pendingSources;
    private int startIndex;
    private PlayTypeStore versionStore;
    private StreamStats parseResult;

    private LoadTimeoutStrategy loadTimer;
    private BufferTimeoutStrategy stallWatcher;
    private CompleteStrategy completionHandler;
    private ErrorStrategy mediaErrorHandler;
    private StreamSourceManager streamFetcher;

    /**
     * Bound to the main looper so that ParseTask results and player calls are handled on the main
     * thread. The codes handled here are the MSG_ constants below.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            PluginLogger.i("handleMessage, msg.what:" + msg.what);
            switch (msg.what) {
                case MSG_PREPARE_PLAY: {
                    startPlayWith(decoderManager.getPlayerType());
                    break;
                }
                case MSG_PARSE_FAIL: {
                    // After a stop, the failure is only recorded and no further source is tried.
                    if (!isStopped()) {
                        switchToNextSource("获取播放地址失败，下一个");
                    } else
                        ReportHelper.getInstance().finishSwitch("获取播放地址失败，已停止播放");
                    break;
                }
                case MSG_PARSE_SUCCESS: {
                    onParserSuccess((StreamStats) msg.obj);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    };

    private static final int MSG_PREPARE_PLAY = 1;
    private static final int MSG_PARSE_FAIL = 2;
    private static final int MSG_PARSE_SUCCESS = 3;

    /**
     * Below plugin version 29, the first call sets the cache flag and returns 3, and every later
     * call returns 2. From version 29 on, this always returns 2.
     */
    private int getLoadMode() {
        int currentLoadType;
        if (PackageUtil.getPluginVersionCode() < 29) {
            boolean isUpdated = ConfigCache.getBoolean(DeviceInfo.getContext(), "is_cache_updated_0110", false);
            if (!isUpdated) {
                ConfigCache.putBoolean("is_cache_updated_0110", true);
            }
            currentLoadType = isUpdated ? 2 : 3;
        } else {
            currentLoadType = 2;
        }
        return currentLoadType;
    }

    /**
     * Runs on the main thread. Decoder 0 selects the hard player. Decoder 1 selects the soft
     * player with media codec 1, and decoder 2 the soft player with media codec 0. Any other value
     * leaves the player choice as it was.
     */
    private void onParserSuccess(StreamStats streamParse) {
        PluginLogger.i("onParserSuccess...");
        parseResult = streamParse;
        decoderManager.syncPlayerType(url, streamParse.getRetryTimes(), streamParse.getMaxRetry(), streamParse.getChannelKey());
        int curDecoder = decoderManager.getDecoder();
        PluginLogger.i("cur decoder====>" + curDecoder);
        if (curDecoder == 0) {
            PlayerBridge.useHardPlayer();

        } else if (curDecoder == 1) {
            PlayerBridge.useSoftPlayer();
            PlayerBridge.setMediaCodec(1);

        } else if (curDecoder == 2) {
            PlayerBridge.useSoftPlayer();
            PlayerBridge.setMediaCodec(0);
        }
        boolean needsAgent = AgentUtils.needsAgent(playUrl);
        // A link that needs the agent counts as invalid unless this is the live app and the agent
        // path is non-empty. Links that do not need the agent always pass.
        boolean isInvalidPath = true;
        if (needsAgent) {
            if (PackageUtil.isLiveApp(DeviceInfo.getContext()))
                isInvalidPath = TextUtils.isEmpty(AgentUtils.getAgentPath());
        } else {
            isInvalidPath = false;
        }
        if (isInvalidPath) {
            switchToNextSource("SPlayer 未初始化成功，下一个");
        } else {
            ReportHelper.getInstance().setPlayAddress(curDecoder, streamParse.getRetryTimes(), streamParse.getMaxRetry(), streamParse.getChannelKey());
            // This local shadows the field. The player gets the parsed address, while the field
            // keeps the source link.
            String playUrl = parseResult.getChannelKey();
            Map<String, String> headers = parseResult.getExtras();
            PluginLogger.i("onParserSuccess playUrl=====>" + playUrl);
            PlayerBridge.setVideoPath(playUrl, headers);
        }
    }


    /**
     * Turns a source link into a StreamStats and reports back only through mainHandler messages.
     * cancelled is volatile because cancel() is called from the main thread. The flag is read
     * before crawling and again before posting, and cancel() drops an outcome already posted.
     */
    private class ParseTask extends SafeTask {
        private volatile boolean cancelled = false;
        private int sourceMode = 3;
        private int playerType = 3;
        private String dataUrl;

        void setDataUrl(String url) {
            this.dataUrl = url;
        }

        void setPlayerType(int dataType) {
            this.playerType = dataType;
        }

        void cancel() {
            this.cancelled = true;
            mainHandler.removeMessages(MSG_PARSE_FAIL);
            mainHandler.removeMessages(MSG_PARSE_SUCCESS);
        }

        void setSourceMode(int mode) {
            this.sourceMode = mode;
        }

        @Override
        protected Object compute() {
            if (cancelled) {
                PluginLogger.i("Cancel play");
                StreamReporter.getInstance(DeviceInfo.getContext()).endEntry("取消获取播放地址");
                return null;
            }
            StreamStats parseInfo = null;
            String id = null;
            String streamUrl = null;
            String result;
            // An empty result is a failure. Text not starting with "{" is used as the address
            // itself. A JSON result supplies url, headers, player, seekTo, duration and endTime.
            result = SpiderAgent.crawl(DeviceInfo.getContext(), dataUrl);

            if (TextUtils.isEmpty(result)) {
                if (liveSource != null) {
                    id = liveSource.getSourceId();
                    streamUrl = liveSource.getUrl();
                } else if (timeShiftSource != null) {
                    id = timeShiftSource.getSourceId();
                    streamUrl = timeShiftSource.getUrl();
                }
                ReportHelper.getInstance().setKeyValue(id, "empty ===" + streamUrl);
            } else {
                if (!result.startsWith("{")) {
                    parseInfo = new StreamStats(result);
                    parseInfo.setRetryTimes(this.sourceMode);
                    int decoder = playerType;

                    // These two addresses always get decoder 1, whatever type was requested.
                    if (!TextUtils.isEmpty(result) && (result.equals("http://live.cgtn.com/1000/prog_index.m3u8") || result.contains("miguvideo.com"))) {
                        decoder = 1;
                    }

                    playerType = decoder;
                    parseInfo.setMaxRetry(decoder);
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String key = jsonObject.optString("url");
                        // If the url is rejected, parseInfo stays null and the task posts
                        // MSG_PARSE_FAIL.
                        if (!CryptoUtils.isInvalidUrl(key)) {
                            HashMap<String, String> header = new HashMap<>();
                            JSONObject headerObject = jsonObject.optJSONObject("headers");
                            if (headerObject != null) {
                                Iterator<String> ite = headerObject.keys();
                                while (ite.hasNext()) {
                                    String k = ite.next();
                                    String v = headerObject.optString(k);
                                    // A space is put in front of each header value, so "abc" is
                                    // stored as " abc".
                                    header.put(k, " " + v);
                                }
                            }
                            parseInfo = new StreamStats(key);

                            parseInfo.setRetryTimes(this.sourceMode);
                            // A missing player, or the value 3, keeps the decoder type this task
                            // was given.
                            int player = jsonObject.optInt("player", 3);

                            if (player == 3) {
                                player = playerType;
                            }

                            parseInfo.setMaxRetry(player);
                            parseInfo.setStartTime(jsonObject.optLong("seekTo"));
                            parseInfo.setCycleDuration(jsonObject.optLong("duration"));
                            parseInfo.setTimeoutDuration(jsonObject.optLong("endTime"));
                            parseInfo.setExtras(header);
                        }
                    } catch (Throwable throwable) {
                        PluginLogger.i("getDataSource exp:" + Log.getStackTraceString(throwable));
                    }
                }
            }
            if (cancelled) {
                return null;
            }
            // Every run that gets past the cancel check posts exactly one message, either success
            // or failure.
            if (parseInfo == null) {
                PluginLogger.i("playDataSource null,MSG_PARSE_FAIL");
                mainHandler.sendEmptyMessage(MSG_PARSE_FAIL);
            } else {
                PluginLogger.i("getPlayDataSource result==>" + parseInfo.getChannelKey());

                Message m = mainHandler.obtainMessage(MSG_PARSE_SUCCESS, parseInfo);
                mainHandler.sendMessage(m);
            }
            return null;
        }
    }

    /**
     * Callbacks whose id differs from the current url are dropped. This keeps a fetch started for
     * an earlier channel from replacing the current sources.
     */
    private final SourceListCallback streamListener = new SourceListCallback() {
        @Override
        public void onError(String id, Throwable e) {
            if (!TextUtils.isEmpty(url) && url.equals(id)) {
                PluginLogger.i("load streams onError, channelId:" + id + ",exp:" + Log.getStackTraceString(e));
                fallbackToCachedSources(LivePlayController.this);
            }
        }

        @Override
        public void onSourcesLoaded(String id, Common.Respone info, List<Stream.Source> liveSources, List<Stream.Source> tssources, int timePlayTime, int type) {
            if (!TextUtils.isEmpty(url) && url.equals(id)) {
                if (liveSources == null || liveSources.isEmpty()) {
                    PluginLogger.i("load streams, streams is null/empty...");
                    fallbackToCachedSources(LivePlayController.this);
                    return;
                }
                PluginLogger.i("load streams success...");
                applySources(liveSources, tssources, type);
            }
        }
    };

    /**
     * Rebuilds only the live list from the cached "streams" JSON, with no time-shift list and type
     * 0. Any exception, including a missing cache or bad JSON, reports the failure and marks the
     * stream invalid.
     */
    static void fallbackToCachedSources(final LivePlayController player) {
        PluginLogger.i("handleError============>");
        try {
            String data = player.streamFetcher.getStreamJson(player.url);
            JSONArray arr = new JSONObject(data).getJSONArray("streams");
            List<Stream.Source> srcs = new ArrayList<>();
            int cnt = arr.length();
            for (int i = 0; i < cnt; ++i) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj != null) {
                    Stream.Source entry = Stream.Source.newBuilder()
                            .setSourceId(obj.optString("id"))
                            .setUrl(obj.optString("url"))
                            .setName(obj.optString("definition"))
                            .build();
                    srcs.add(entry);
                }
            }
            player.applySources(srcs, null, 0);
        } catch (Throwable e) {
            ReportHelper.getInstance().reportFail("获取节目源失败");
            PlayerBridge.onStreamInvalid();
        }
    }

    public LivePlayController() {
        // Runs before everything else because the timeout and error strategies are built with this
        // controller.
        initHelpers();
        initStores();
        initTracker();
        ReportHelper.getInstance();
    }

    private void initStores() {
        urlCache = new LiveConfig(DeviceInfo.getContext());
        versionStore = new PlayTypeStore(DeviceInfo.getContext());
        // The key combines build time and OS release. A new system build clears the stored play
        // type, so the choice made in onPlayerInfo is learned again.
        String deviceVersion = Build.TIME + "_" + Build.VERSION.RELEASE;
        if (!deviceVersion.equals(versionStore.getPlayTypeTime())) {
            versionStore.clear();
        }
    }

    private void initTracker() {
        tracker = new StreamPlaceholder();
    }

    private void initHelpers() {
        streamFetcher = new StreamSourceManager(DeviceInfo.getContext());
        loadTimer = new LoadTimeoutStrategy(this);
        stallWatcher = new BufferTimeoutStrategy(this);
        completionHandler = new CompleteStrategy(this);
        mediaErrorHandler = new ErrorStrategy(this);
        decoderManager = new DecoderSelector(DeviceInfo.getContext());
    }

    /**
     * The live URL is cached under the channel only outside time-shift. applySources can then
     * start at the source that last played.
     */
    private void startPlayback() {
        PlayerBridge.onPlay();
        stallWatcher.stop();
        loadTimer.stopTimer();
        ReportHelper.getInstance().reportPlaySuccess(timeShiftSource, liveSource);
        if (timeShiftPosition <= 0) {
            try {
                String url = liveSource.getUrl();
                urlCache.put(this.url, url);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Cancels any pending parse and stops both timers. Exceptions are swallowed so that switching
     * and releasing always carry on.
     */
    private void resetPlayback() {
        try {
            PlayerBridge.stopPlayback();
            mainHandler.removeMessages(MSG_PREPARE_PLAY);
            if (playDataTask != null) {
                playDataTask.cancel();
                playDataTask = null;
            }
            loadTimer.stopTimer();
            stallWatcher.stop();
            ProxyPlaySpider.stopPlayback();
        } catch (Throwable t) {
        }
    }

    // 判断是否默认解码器
    public boolean isDecoderReady() {
        return decoderManager.hasSavedDecoderConfig();
    }

    public void playNext() {
        if (hasNoSources()) {
            return;
        }
        int newIndex = sourceIndex + 1;
        // Wraps to 0 past the end; with 3 sources, index 2 goes to 0.
        int limit = timeShiftPosition > 0 ? timeShiftSources.size() : liveSources.size();
        if (newIndex >= limit) {
            newIndex = 0;
        }
        switchToSource(newIndex);
    }

    public void handleCompletion() {
        PluginLogger.i(TAG, "onCompletion");
        // Sets the offset that startPlayWith adds to timeShiftPosition. For a custom-scheme link
        // with endTime set, offset = endTime * 1000 - timeShiftPosition + 2000; endTime 3600 and
        // position 1,000,000 give 2,602,000. Otherwise startTime is first moved back 5000 and the
        // offset is the time elapsed since then. A start at 10,000 and completion at 70,000 give
        // startTime 5,000 and offset 65,000.
        if (parseResult != null && !TextUtils.isEmpty(playUrl) && parseResult.getTimeoutDuration() > 0L && playUrl.startsWith("vaci://")) {
            timeShiftOffset = parseResult.getTimeoutDuration() * 1000 - timeShiftPosition + 2000;
        } else if (startTime > 0) {
            startTime = startTime - 5000;
            timeShiftOffset = SystemClock.uptimeMillis() - startTime;
        }
        loadTimer.stopTimer();
        stallWatcher.stop();
        completionHandler.checkComplete();
    }

    /**
     * With play type 1, startPlayback already ran when rendering started (info 3), so it is
     * skipped here. A seek happens only when both the cycle duration and the start time are
     * positive. The start time is cast to int.
     */
    public void onStartPlayback() {
        if (timeShiftPosition > 0) {
            startTime = SystemClock.uptimeMillis();
        } else {
            StreamCycleStrategy.resetCycle();
        }
        boolean isStarted = versionStore.getPlayType() == 1;
        if (!isStarted) {
            startPlayback();
        }
        StreamStats parseInfo = parseResult;
        if (parseInfo != null) {
            if (parseInfo.getCycleDuration() > 0L && parseInfo.getStartTime() > 0L) {
                PlayerBridge.seekTo((int) parseInfo.getStartTime());
            }
        }
    }

    public void playPrevious() {
        if (hasNoSources()) {
            return;
        }
        int newIndex = sourceIndex - 1;
        if (newIndex < 0) {
            // Wraps to the last source from index 0.
            newIndex = timeShiftPosition > 0 ? timeShiftSources.size() - 1 : liveSources.size() - 1;
        }
        switchToSource(newIndex);
    }

    public void switchDecoder() {
        int idx = decoderManager.getDecoder();
        resetPlayback();
        startPlayWith(idx);
    }

    /**
     * Returns early when no channel is set, so a repeated call does not reset again. Otherwise it
     * clears all per-channel state, the cycle count and every strategy.
     */
    public void releaseChannel() {
        ReportHelper.getInstance().onChannelSwitch();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        resetPlayback();
        url = "";
        // Setting this to -1 puts the controller in live mode. playTimeShift therefore sets its
        // position only after calling this method.
        timeShiftPosition = -1;
        startTime = -1;
        sourceIndex = 0;
        liveSources = null;
        liveSource = null;
        sourcesType = -1;
        timeShiftSources = null;
        timeShiftSource = null;
        StreamCycleStrategy.resetCycle();
        stallWatcher.reset();
        loadTimer.reset();
        completionHandler.reset();
        mediaErrorHandler.reset();
    }

    public void stopP2P() {
        ReportHelper.getInstance().onChannelSwitch();
        resetPlayback();
        P2PManager.getInstance().stopPlay(playUrl);
    }

    // 切换解码器
    public void reloadDecoder() {
        // The switch happens before the read, so playback restarts with the newly chosen decoder.
        decoderManager.switchDecoder();
        int idx = decoderManager.getDecoder();
        resetPlayback();
        startPlayWith(idx);
    }

    /**
     * Previous playback is always torn down before the next parse starts.
     */
    private void replay() {
        resetPlayback();
        PlayerBridge.onStreamStart();
        if (decoderManager != null) {
            startPlayWith(decoderManager.getPlayerType());
        } else {
            mainHandler.sendEmptyMessageDelayed(MSG_PREPARE_PLAY, 0L);
        }
    }

    public void setDecoderType(int decoderType) {
        decoderManager.saveDecoderFor(url, decoderType);
    }

    /**
     * Backup URLs from setBackupUrls are used once with type 1 instead of fetching, and then
     * cleared.
     */
    public void playChannel(String url) {
        PluginLogger.i("LivePlayController playChannel:" + url);
        CycleCounter.resetCount();
        releaseChannel();
        PlayerBridge.onPlayStart();
        decoderManager.updatePlayerType(url);
        this.url = url;
        ReportHelper.getInstance().setPlayUrl(url);
        DeviceInfo.setAppChannel(url);
        if (pendingSources != null && !pendingSources.isEmpty()) {
            applySources(pendingSources, null, 1);
            pendingSources = null;
        } else {
            PluginLogger.i("start load streams...");
            int loadType = getLoadMode();
            streamFetcher.fetchSources(url, streamListener, loadType);
        }
    }

    public int getDecoderType() {
        return decoderManager.getDecoder();
    }

    /**
     * Returns null when the active list is null or empty. The lists are parallel, and null entries
     * are skipped in all of them. Titles still number by the original position, so a skipped entry
     * leaves a gap. Definition 3 and 2 get their own labels, and any other value the default
     * label. A null id becomes "".
     */
    public Map<String, List<String>> getStreamInfo() {
        List<Stream.Source> curSources;
        String tag;
        if (timeShiftPosition > 0) {
            tag = "Ts";
            curSources = timeShiftSources != null && !timeShiftSources.isEmpty() ? timeShiftSources : null;
        } else {
            tag = "Live";
            curSources = liveSources != null && !liveSources.isEmpty() ? liveSources : null;
        }
        if (curSources == null) {
            return null;
        }
        List<String> titles = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        List<String> rates = new ArrayList<>();
        List<String> types = new ArrayList<>();
        Map<String, List<String>> resultMap = new HashMap<>();
        for (int i = 0; i < curSources.size(); ++i) {
            Stream.Source source = curSources.get(i);
            if (source != null) {
                String name = source.getName();
                String id = source.getSourceId();
                String url = source.getUrl();
                float rate = source.getRate();
                rates.add(rate + "");
                long definition = source.getDefinition();
                if (definition == 3L) {
                    types.add("超清");
                } else if (definition == 2L) {
                    types.add("高清");
                } else {
                    types.add("标清");
                }
                names.add(name);
                if (TextUtils.isEmpty(id)) {
                    ids.add("");
                } else {
                    ids.add(id);
                }
                urls.add(url);
                titles.add("源" + (i + 1));
                PluginLogger.i(tag + "_getCurrentStreams,id:" + id + ",name:" + name + ",url:" + url);
            }
        }
        resultMap.put("title", titles);
        resultMap.put("name", names);
        resultMap.put("ids", ids);
        resultMap.put("urls", urls);
        resultMap.put("rates", rates);
        resultMap.put("definitions", types);
        return resultMap;
    }

    public int getDecoderIndex() {
        return decoderManager.getSavedDecoder();
    }

    /**
     * Besides checking, this reports the failure and tells the bridge, using the time-shift or
     * live notice according to mode.
     */
    private boolean hasNoSources() {
        if (timeShiftPosition > 0) {
            if (timeShiftSources == null || timeShiftSources.isEmpty()) {
                ReportHelper.getInstance().reportFail("检测源失败");
                PlayerBridge.onPlayTimeShiftFail();
                return true;
            }
        } else if (liveSources == null || liveSources.isEmpty()) {
            ReportHelper.getInstance().reportFail("检测源失败");
            PlayerBridge.onStreamInvalid();
            return true;
        }
        return false;
    }

    /**
     * Playback restarts only if the chosen mode actually changed the decoder. Unknown modes change
     * nothing.
     */
    public void changeDecoderOption(int mode) {
        int currentMode = decoderManager.getDecoder();
        switch (mode) {
            case 0:
                decoderManager.reset();
                break;
            case 1:
                decoderManager.selectHardDecoder();
                break;
            case 2:
                decoderManager.selectThirdDecoder();
                break;
            case 3:
                decoderManager.selectTypeThree();
                break;
        }
        if (currentMode != decoderManager.getDecoder()) {
            int newMode = decoderManager.getDecoder();
            resetPlayback();
            startPlayWith(newMode);
        }
    }

    // 播放
    private void startPlayWith(int decoderType) {
        String playLink = null;
        if (timeShiftPosition > 0) {
            if (startTime > 0 && timeShiftOffset > 0) {
                timeShiftPosition += timeShiftOffset;
                timeShiftOffset = 0;
            }
            PlayerBridge.updateTsPlayTime(timeShiftPosition);
            if (timeShiftSource != null) {
                playLink = timeShiftSource.getUrl();
                ReportHelper.getInstance().addStream(timeShiftSource, sourceIndex);
            }
        } else {
            if (liveSource != null) {
                playLink = liveSource.getUrl();
                ReportHelper.getInstance().addSource(liveSource, sourceIndex);
            }
        }
        if (TextUtils.isEmpty(playLink)) {
            switchToNextSource("stream url empty, switch next...");
        } else {
            PluginLogger.i("startPlay: " + decoderType + ", playLink: " + playLink + ", index: " + sourceIndex + ",mPlayTsTime: " + timeShiftPosition);
            playUrl = playLink;
            long timeout = TimeoutCalculator.computeTimeout(playLink);
            // restart the load timeout
            PluginLogger.i("beginLoadTimer, loadingTimeOut:" + timeout);
            loadTimer.stopTimer();
            loadTimer.sendEmptyMessageDelayed(1, timeout);
            if (timeShiftPosition > 0) {
                // The position is appended to the link used for parsing. playUrl keeps the link
                // without it.
                playLink = playLink + AbstractSpider.defaultHeader + timeShiftPosition;
            }
            // A parse still in flight for the previous link is cancelled before a new one is
            // created.
            if (playDataTask != null) {
                playDataTask.cancel();
            }
            playDataTask = new ParseTask();
            playDataTask.setSourceMode(decoderManager.getPlayerType());
            playDataTask.setPlayerType(decoderType);
            playDataTask.setDataUrl(playLink);
            playDataTask.execute();
        }
    }

    /**
     * Automatic advance with wrap-around. Landing back on startIndex counts one full cycle, and
     * once the cycle limit is reached playback gives up instead of replaying. With 3 sources
     * starting at 1, the order 1→2→0→1 adds one cycle.
     */
    public void switchToNextSource(String reason) {
        PluginLogger.i("negativeNextStream,reason:" + reason);
        CycleCounter.setCount(1);
        ReportHelper.getInstance().onAutoSwitch(reason);
        if (hasNoSources()) {
            return;
        }
        int total, newIndex;
        if (timeShiftPosition > 0) {
            // sourceIndex is bumped before the bounds check, so it must be reset to 0 here before
            // any get() call.
            newIndex = ++sourceIndex;
            total = timeShiftSources.size();
            if (newIndex >= total) {
                sourceIndex = 0;
            }
            if (sourceIndex == startIndex) {
                StreamCycleStrategy.addCycleCount();
            }
            if (StreamCycleStrategy.isCycleLimitReached()) {
                ReportHelper.getInstance().reportFail("自动换源失败");
                PlayerBridge.onPlayTimeShiftFail();
                return;
            }
            timeShiftSource = timeShiftSources.get(sourceIndex);
        } else {
            newIndex = ++sourceIndex;

            total = liveSources.size();
            if (newIndex >= total) {
                sourceIndex = 0;
            }
            ReportHelper.getInstance().finishSwitch("自动换源失败");
            if (sourceIndex == startIndex) {
                StreamCycleStrategy.addCycleCount();
            }

            if (StreamCycleStrategy.isCycleLimitReached()) {
                stallWatcher.stop();
                loadTimer.stopTimer();
                PlayerBridge.onStreamInvalid();
                return;
            }
            liveSource = liveSources.get(sourceIndex);
        }
        replay();
    }

    public void saveDefaultDecoder(int decoderType) {
        PluginLogger.i(TAG, "saveDefaultDecoder:" + decoderType);
        decoderManager.saveDecoder(decoderType);
    }

    public void release() {
        try {
            urlCache.clear();
            streamFetcher.clear(DeviceInfo.getContext());
        } catch (Exception e) {
        }
        pendingSources = null;
    }

    /**
     * 701 and 702 are the Android buffering start and end codes, and 3 is video rendering start.
     * When rendering starts with play type 1, startPlayback runs here. Otherwise each start on
     * decoder 0 is counted, and the sixth one saves play type 1 for this build. The count belongs
     * to this instance and is never reset. The method always returns true.
     */
    public boolean onPlayerInfo(int info, int extra) {
        boolean result = true;
        switch (info) {
            case 701: {
                stallWatcher.start();
                ReportHelper.getInstance().release();
                PlayerBridge.onBufferStart();
                break;
            }
            case 702: {
                stallWatcher.stop();
                ReportHelper.getInstance().completeEntry();
                PlayerBridge.onBufferEnd();
                break;
            }
            case 3: {
                boolean isStarted = versionStore.getPlayType() == 1;
                if (isStarted) {
                    startPlayback();
                } else {
                    int curDecoder = decoderManager.getDecoder();
                    if (curDecoder == 0) {
                        ++decoderFailCount;
                        if (decoderFailCount > 5) {
                            String deviceVersion = Build.TIME + "_" + Build.VERSION.RELEASE;
                            versionStore.savePlayType(1, deviceVersion);
                        }
                    }
                }
                break;
            }
        }
        return result;
    }

    public void reportPlayFailure(String msg) {
        PlayerBridge.playError(url, sourceIndex, msg);
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    /**
     * True only when url is non-empty and equals the last URL played by the proxy spider.
     */
    public boolean isDefaultChannel(String url) {
        return !TextUtils.isEmpty(url) && TextUtils.equals(url, ProxyPlaySpider.lastPlayUrl);
    }

    /**
     * The lists are replaced on every delivery, but a start source is chosen only on the first
     * delivery after releaseChannel (sourcesType is -1). Later deliveries only update the type,
     * and sourceIndex keeps pointing into the new lists.
     */
    private void applySources(List srcs, List tsSrcs, int type) {
        liveSources = srcs;
        timeShiftSources = tsSrcs;
        if (sourcesType != -1) {
            sourcesType = type;
            PluginLogger.i("DATA TYPE COME");
        } else {
            sourcesType = type;
            // 直播判断
            if (timeShiftPosition > 0) {
                int count = tsSrcs == null ? 0 : tsSrcs.size();
                if (count != 0) {
                    for (int i = 0; i < count; i++) {
                        Stream.Source source = timeShiftSources.get(i);
                        if (source != null) {
                            String url = source.getUrl();
                            if (!TextUtils.isEmpty(url)) {
                                startIndex = i;
                                sourceIndex = i;
                                timeShiftSource = source;
                                break;
                            }
                        }
                    }
                }
                if (timeShiftSource != null) {
                    ReportHelper.getInstance().startSourceSelect();
                    replay();
                } else {
                    ReportHelper.getInstance().reportFail("回看失败");
                    PlayerBridge.onPlayTimeShiftFail();
                }
            } else {
                int count = srcs == null ? 0 : srcs.size();
                if (count != 0) {
                    int firstNonNullIndex = -1;
                    Stream.Source firstSource = null;
                    String prevUrl = urlCache.get(url);
                    // The cached URL is preferred only when the channel is not excluded, a URL was
                    // cached and the V2 config is open. Otherwise the first entry is taken.
                    boolean is_excluded = AgentUtils.isChannelExcluded(url);
                    boolean shouldUseCache = !(is_excluded || TextUtils.isEmpty(prevUrl)
                            || !urlCache.isOpenConfigV2());
                    int i = 0;
                    for (; i < count; ++i) {
                        Stream.Source stream = liveSources.get(i);
                        if (shouldUseCache) {
                            if (TextUtils.equals(prevUrl, stream.getUrl())) {
                                firstSource = stream;
                                startIndex = i;
                                sourceIndex = i;
                                liveSource = firstSource;
                                break;
                            } else if (firstSource == null) {
                                firstSource = stream;
                                firstNonNullIndex = i;
                            }
                        } else {
                            firstSource = stream;
                            startIndex = i;
                            sourceIndex = i;
                            liveSource = firstSource;
                            break;
                        }
                    }
                    // no cached url matched: fall back to the first source
                    if (i >= count) {
                        startIndex = firstNonNullIndex;
                        sourceIndex = firstNonNullIndex;
                        liveSource = firstSource;
                    }
                }
                if (liveSource != null) {
                    ReportHelper.getInstance().startSourceSelect();
                    replay();
                } else {
                    ReportHelper.getInstance().finishSwitch("播放失败:无可用源");
                    PlayerBridge.onStreamInvalid();
                }
            }
        }
    }

    /**
     * The position is set after releaseChannel, which resets it to -1. Pending backup URLs are not
     * used on this path.
     */
    public void playTimeShift(String url, long timestamp) {
        PluginLogger.i("playTimeShift channelId:" + url + ",playTime:" + timestamp);
        CycleCounter.resetCount();
        releaseChannel();
        PlayerBridge.onPlayStart();
        decoderManager.updatePlayerType(url);
        this.url = url;
        timeShiftPosition = timestamp;
        DeviceInfo.setAppChannel(url);
        ReportHelper.getInstance().updatePlayUrl(this.url);
        int mode = getLoadMode();
        streamFetcher.fetchSources(this.url, streamListener, mode);
    }

    /**
     * Only the "url" key is read, and empty strings are dropped. If all entries are empty,
     * pendingSources becomes an empty list, and playChannel then fetches instead.
     */
    public void setBackupUrls(Map<String, List<String>> result) {
        if (result != null && !result.isEmpty()) {
            List<String> urls = result.get("url");
            if (urls != null && !urls.isEmpty()) {
                List<Stream.Source> backupSrcs = new ArrayList<>();
                for (String src : urls) {
                    if (!TextUtils.isEmpty(src)) {
                        backupSrcs.add(Stream.Source.newBuilder().setUrl(src).build());
                    }
                }
                pendingSources = backupSrcs;
            }
        }
    }

    /**
     * Both timers are stopped before the error handler runs. Otherwise a timer firing later could
     * trigger a second switch.
     */
    public void onPlayerError(int what, int extra) {
        PlayerBridge.playError(url, sourceIndex, "media error:what:" + what + ",extra:" + extra);
        try {
            String streamId = null;
            if (timeShiftPosition > 0) {
                if (timeShiftSource != null) {
                    streamId = timeShiftSource.getSourceId();
                }
            } else {
                if (liveSource != null) {
                    streamId = liveSource.getSourceId();
                }
            }
            if(TextUtils.isEmpty(streamId)){
                Log.i("Stream_error","id empty");
            }
        } catch (Exception e) {
            Log.i("Stream_error",e.getMessage()+"]");
        }
        loadTimer.stopTimer();
        stallWatcher.stop();
        mediaErrorHandler.handleError(what, extra);
    }

    /**
     * Manual switch; returns 0 on success. It returns -100 when there are no sources or the index
     * is outside the active list. The counter is set to 0 here, while the automatic path sets it
     * to 1.
     */
    public int switchToSource(int index) {
        int result = -100;
        CycleCounter.setCount(0);
        if (hasNoSources()) {
            return result;
        }
        if (timeShiftPosition > 0) {
            if (index >= 0 && index < timeShiftSources.size()) {
                sourceIndex = index;
                timeShiftSource = timeShiftSources.get(index);
                ReportHelper.getInstance().manualSwitch();
                replay();
                result = 0;
            }
        } else {
            if (index >= 0 && index < liveSources.size()) {
                sourceIndex = index;
                liveSource = liveSources.get(index);
                ReportHelper.getInstance().manualSwitch();
                replay();
                result = 0;
            }
        }
        return result;
    }
}
