/*
 * Acts as the entry point the player calls at each playback event. Each method forwards to the
 * StreamReporter and ReportManager singletons and turns events into PlayReport stage strings. It
 * keeps the channel params and current play URL. startPlay passes them to
 * ReportManager.startReport, with the URL serving as the report's channel id. addStream and
 * addSource pass the URL to StreamReporter. The singleton takes its context from
 * DeviceInfo.getContext on first use. lastSwitchTime holds the time of the last setPlayAddress,
 * which onChannelSwitch uses to tell a quick switch from a slow one.
 */
package com.quatetec.plugin.utils.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import api.live.Stream;

import java.util.Map;

/**
 * 上报工具类
 */
public class ReportHelper {
    private Map<String, String> params;
    private String playUrl;
    private Context context;
    private long lastSwitchTime = 0;
    private static ReportHelper instance;

    public static ReportHelper getInstance() {
        if (instance == null) {
            synchronized (ReportHelper.class) {
                if (instance == null) {
                    instance = new ReportHelper(com.quatetec.plugin.utils.DeviceInfo.getContext());
                }
            }
        }

        return instance;
    }

    private ReportHelper(Context context) {
        this.context = context;
        // Creates both singletons with this context, so their later getInstance(context) calls
        // return the same objects.
        StreamReporter.getInstance(context);
        ReportManager.getInstance(context);
    }

    public void setParams(Map<String, String> channel){
        this.params = channel;
        StreamReporter.getInstance(context).setChannel(this.params);
    }

    /**
     * Each new URL starts a fresh report. startPlay first queues any report in progress, and the
     * true flag becomes the new report's switchChannel.
     */
    public void setPlayUrl(String playUrl){
        this.playUrl = playUrl;
        this.startPlay(true);
    }

    public void updatePlayUrl(String url) {
        this.playUrl = url;
        this.startPlay(true);
    }

    /**
     * 退出 is not a named stage, so PlayReport only tries to add 总耗时 for it. exitApp then sets the
     * exit reason and force-sends everything pending.
     */
    public void exit() {
        Log.i("cn_rp", "exit");
        StreamReporter.getInstance(context).release();
        ReportManager.getInstance(context).recordStage("退出");
        ReportManager.getInstance(context).exitApp();
    }

    /**
     * The reason becomes the step reason, then reset discards the current report without queuing
     * it.
     */
    public void reportFail(String reason) {
        StreamReporter.getInstance(context).endEntry(reason);
        ReportManager.getInstance(context).setStepReason(reason);
        ReportManager.getInstance(context).reset();
    }

    public void startSourceSelect() {
        ReportManager.getInstance(context).recordStage("开始选源");
    }

    /**
     * Example: setPlayAddress at 20000 and a switch at 20600 take the finishReport path. A switch
     * 1000 ms or more after setPlayAddress sets 换台 as the reason, then resets, dropping the report
     * unqueued.
     */
    public void onChannelSwitch() {
        StreamReporter.getInstance(context).endEntry(null);
        long now = System.currentTimeMillis();
        if (now - this.lastSwitchTime < 1000L) {
            ReportManager.getInstance(context).finishReport();
        } else {
            ReportManager.getInstance(context).setReason("换台");
            ReportManager.getInstance(context).reset();
        }
    }

    /**
     * Sets the shared click stamp that the next 开始播放 falls back to. The getInstance call makes
     * sure the manager exists first.
     */
    public void triggerClick() {
        ReportManager.getInstance(context);
        ReportManager.lastClickTime = System.currentTimeMillis();
        Log.i("cn_rp", "triggerClick : ");
    }

    /**
     * startReport must come first, so that 开始播放 lands on the new report rather than the one being
     * replaced.
     */
    public void startPlay(boolean autoSwitch) {
        ReportManager.getInstance(context).startReport(this.params, this.playUrl, autoSwitch);
        ReportManager.getInstance(context).recordStage("开始播放");
    }

    public void release() {
        StreamReporter.getInstance(context).pauseReport();
    }

    /**
     * Starts a report with the switch flag false, stops the current stream as 手动换源, then hands the
     * report to finishReport.
     */
    public void manualSwitch() {
        this.startPlay(false);
        StreamReporter.getInstance(context).stopStream("手动换源");
        ReportManager.getInstance(context).finishReport();
    }

    public void addStream(Stream.Source source, int idx) {
        StreamReporter.getInstance(context).startStream(this.context, this.playUrl, source);
        ReportManager.getInstance(context).addStream(source, idx);
    }

    public void setKeyValue(String ip, String url) {
        StreamReporter.getInstance(context).setDetail(ip, url);
    }

    public void finishSwitch(String reason) {
        StreamReporter.getInstance(context).endEntry(reason);
        ReportManager.getInstance(context).recordStage(reason);
        ReportManager.getInstance(context).reset();
    }

    public void completeEntry() {
        StreamReporter.getInstance(context).completeEntry();
    }

    public void addSource(Stream.Source source, int streamIndex) {
        StreamReporter.getInstance(context).beginStream(this.context, this.playUrl, source);
        ReportManager.getInstance(context).addSource(source, streamIndex);
    }

    /**
     * The primary decode mode sets the newest stream's player type. 设置播放地址 closes the
     * URL-resolution stage.
     */
    public void setPlayAddress(int primary, int compatible, int fallback, String ip) {
        try {
            StreamReporter.getInstance(context).setError(ip);
            StreamReporter.getInstance(context).setDecodeModes(primary, compatible, fallback);
            ReportManager.getInstance(context).setPlayerType(primary);
            ReportManager.getInstance(context).recordStage("设置播放地址");
        } catch (Exception e) {
        }

        // Sits outside the try, so the stamp is updated even when a call above throws.
        this.lastSwitchTime = System.currentTimeMillis();
    }

    /**
     * Takes the id and URL from primary when present, otherwise from fallback. 播放成功 must come
     * before markStreamPlayed, so the stream's loadingTime reuses the duration it computes.
     */
    public void reportPlaySuccess(Stream.Source primary, Stream.Source fallback) {
        String sourceId = null;
        String url = null;

        try {
            if (primary != null) {
                sourceId = primary.getSourceId();
                url = primary.getUrl();
            } else if (fallback != null) {
                sourceId = fallback.getSourceId();
                url = fallback.getUrl();
            }

            if (!TextUtils.isEmpty(url)) {
                // Drops the first nine characters and decodes the rest as Base64. If decoding
                // throws, url keeps its raw value, or stays null, and reporting continues.
                byte[] bytes = Base64.decode(url.substring(9), Base64.DEFAULT);
                url = new String(bytes);
            }
        } catch (Exception e) {
        }

        StreamReporter.getInstance(context).setSpeedSource(url);
        ReportManager.getInstance(context).recordStage("播放成功");
        ReportManager.getInstance(context).markStreamPlayed(sourceId);
    }

    /**
     * Stops the stream with the given reason. 自动换源 then records the failure time against the
     * current source.
     */
    public void onAutoSwitch(String reason) {
        StreamReporter.getInstance(context).stopStream(reason);
        ReportManager.getInstance(context).recordStage("自动换源");
    }
}
