/*
 * Carries per-channel settings and state for a single channel key: retry limit and retry count,
 * cycle and timeout durations, a start time and a map of extra string data. The channel key is set
 * only through the constructor. Every other field is read and written through plain getters and
 * setters with no checks.
 */
package com.quatetec.plugin.j.stats;

import java.util.Map;

/**
 * 对应一个频道 key 的源数据
 */
public class StreamStats {

    /** 最大重试次数 */
    private int maxRetry = 3;
    private long cycleDuration;
    /** 通道 key */
    private String channelKey;
    /** 超时时长 */
    private long timeoutDuration;
    /** 重试次数 */
    private int retryTimes;
    /** 开始时间 */
    private long startTime;
    /** 额外数据 */
    private Map<String, String> extras;
    
    /**
     * All other fields keep their Java defaults here, except maxRetry, which starts at 3.
     */
    public StreamStats(String channelKey){
        this.channelKey = channelKey;
    }

    public long getCycleDuration() {
        return cycleDuration;
    }

    public long getTimeoutDuration() {
        return timeoutDuration;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public void setCycleDuration(long cycleDuration) {
        this.cycleDuration = cycleDuration;
    }

    public void setTimeoutDuration(long timeoutDuration) {
        this.timeoutDuration = timeoutDuration;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    /**
     * The map is stored as given, not copied, so later changes made through the caller's reference
     * show up here.
     */
    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }
}
