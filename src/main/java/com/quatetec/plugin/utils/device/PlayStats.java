package com.quatetec.plugin.utils.device;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One source tried on one channel: the device and user at that time, the source, the decoder
 * modes, the load and buffer timings and why the source was left. Keys shared with PlayReport
 * are spelt as PlayReport spells them.
 */
public class PlayStats {

    public String brand;
    public String model;
    public int sdkVersion;
    public long triggerTime;
    public String uuid;
    public String memoryMax;
    public String memoryLeft;
    public String city;
    public String appName;
    public String pkgName;
    public String versionName;
    public boolean login;
    public boolean root;
    public boolean vip;
    public String userId;
    public String netType;
    public String netSpeed;
    public String operate;
    public String cpuProcessor;
    public String cpuBogoMips;
    public String cpuHardware;
    public int cpuCount;
    public String buildTags;
    public boolean room;

    public String channelId;
    public String channelName = "";
    public String channelTag = "";
    public float rate = 0.0f;
    public String streamId;
    public String sourceType = "";
    public String sourceSpeed;
    public String extraInfo;
    public String playUrl;
    public String errorUrl;
    public String playerType = "";
    public String userType = "";
    public String specType = "";
    public boolean playSuccess = false;
    public String switchReason;

    private long loadStartTime = 0;
    private long loadingTime = 0;
    private long bufferStartTime = 0;
    private int bufferCount = 0;
    private long bufferTime = 0;

    public void setSource(String sourceId, String channelTag, String url) {
        this.streamId = sourceId;
        this.channelTag = channelTag;
        // upper-cased, so a tvbus:// link gives the TVBUS that StreamReporter looks speeds up by
        this.sourceType = PlayReport.parseSourceType(url, this.channelId).toUpperCase();
    }

    /**
     * The play address has been handed to the player; loading is timed from here.
     */
    public void markLoadStart(String playUrl) {
        this.playUrl = playUrl;
        this.loadStartTime = System.currentTimeMillis();
    }

    /**
     * Loading time is set only when a load start was marked.
     */
    public void markPlaySuccess() {
        this.playSuccess = true;
        if (this.loadStartTime > 0) {
            this.loadingTime = System.currentTimeMillis() - this.loadStartTime;
        }
    }

    public void markBufferStart() {
        this.bufferStartTime = System.currentTimeMillis();
        this.bufferCount++;
    }

    /**
     * Adds the time since the last buffer start. A buffer end with no start adds nothing, and
     * each start is counted once.
     */
    public void recordBufferEnd() {
        if (this.bufferStartTime > 0) {
            this.bufferTime += System.currentTimeMillis() - this.bufferStartTime;
            this.bufferStartTime = 0;
        }
    }

    /**
     * Zero timings and empty texts are left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("channelId", this.channelId);
            json.put("channelName", this.channelName);
            json.put("channelTag", this.channelTag);
            json.put("streamId", this.streamId);
            json.put("type", this.sourceType);
            json.put("rate", this.rate);
            json.put("playSuc", this.playSuccess);
            json.put("playerType", this.playerType);
            json.put("userType", this.userType);
            json.put("specType", this.specType);
            json.put("triggerTime", this.triggerTime);
            if (!TextUtils.isEmpty(this.switchReason)) {
                json.put("reason", this.switchReason);
            }
            if (!TextUtils.isEmpty(this.playUrl)) {
                json.put("playUrl", this.playUrl);
            }
            if (!TextUtils.isEmpty(this.errorUrl)) {
                json.put("errorUrl", this.errorUrl);
            }
            if (!TextUtils.isEmpty(this.sourceSpeed)) {
                json.put("sourceSpeed", this.sourceSpeed);
            }
            if (this.loadingTime > 0) {
                json.put("loadingTime", this.loadingTime);
            }
            if (this.bufferCount > 0) {
                json.put("bufferCount", this.bufferCount);
            }
            if (this.bufferTime > 0) {
                json.put("bufferTime", this.bufferTime);
            }

            json.put("netSpeed", this.netSpeed);
            json.put("netType", this.netType);
            json.put("operate", this.operate);
            json.put("root", this.root);
            json.put("uuid", this.uuid);
            json.put("userId", this.userId);
            json.put("vip", this.vip);
            json.put("login", this.login);
            json.put("appName", this.appName);
            json.put("pkgName", this.pkgName);
            json.put("versionName", this.versionName);
            json.put("city", this.city);
            json.put("memoryMax", this.memoryMax);
            json.put("memoryLeft", this.memoryLeft);
            json.put("brand", this.brand);
            json.put("model", this.model);
            json.put("sdkVersion", this.sdkVersion);
            json.put("Room", this.room);
            json.put("buildTags", this.buildTags);
            json.put("CpuProcessor", this.cpuProcessor);
            json.put("CpuHardware", this.cpuHardware);
            json.put("CpuBogoMIPS", this.cpuBogoMips);
            json.put("CpuPs", this.cpuCount);
        } catch (Exception e) {
        }

        return json;
    }
}
