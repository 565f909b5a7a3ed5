/*
 * Builds one playback report for a play attempt. It holds per-source StreamInfo entries and
 * StageRecord durations, and serialises them with device data into JSON. recordStage is driven by
 * stage strings and stamps shared millisecond timestamps; each later stage measures from those
 * stamps. The usual order is 开始播放, 开始选源, 设置播放地址, then either 播放成功 or 自动换源, which loops back to
 * another 设置播放地址. addStream or addSource append a source and set streamKey. setPlayerType and
 * setStreamFailTime then update that newest entry. markStreamPlayed reuses the duration that 播放成功
 * computed. toJson calls recordTotalTime first, so serialising can still append a 总耗时 record.
 */
package com.quatetec.plugin.utils.device;

import android.os.Build;
import android.text.TextUtils;

import api.live.Stream;

import com.quatetec.plugin.config.UrlDomainManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayReport {

    public String channelId;
    public String channelName = "";
    public boolean playSuccess = false;
    /**
     * Holds one entry per source tried, in the order added. It is created on the first addStream
     * or addSource, so it is null until then.
     */
    public List<StreamInfo> streams;
    /**
     * setReason ignores updates once playSuccess is true, and toJson only writes this value when
     * the play did not succeed.
     */
    private String reason = null;
    private String stepReason = null;
    /**
     * Created on the first recordStage. Each record holds an elapsed time in milliseconds, not a
     * timestamp.
     */
    public List<StageRecord> stages;
    public boolean switchChannel = true;

    /**
     * These are System.currentTimeMillis stamps, and 0 means that stage has not happened on this
     * report.
     */
    private long clickTime = 0;
    private long playStartTime = 0;
    private long sourceSelectTime = 0;
    private long switchUrlTime = 0;
    private long setUrlTime = 0;
    private long playEndTime = 0;
    private long totalEndTime = 0;
    /**
     * Milliseconds from setUrlTime to success. markStreamPlayed copies it into the matching
     * stream's loadingTime.
     */
    private long playDuration = 0;
    /**
     * True from an 自动换源 stage until the next 设置播放地址. While true, repeated 自动换源 calls add no
     * further failure record. addStream and addSource also skip a source whose id equals the
     * previous one.
     */
    private boolean isAutoSwitch = false;
    private String sourceId = "";
    /**
     * Holds the key of the newest StreamInfo, a millisecond-timestamp string. setPlayerType and
     * setStreamFailTime look up their entry by it. Two entries added in the same millisecond share
     * a key, and the earlier one matches first.
     */
    private String streamKey = "";

    /**
     * Records one source attempt. failTime and loadingTime are in milliseconds. loadingTime is -1
     * when markStreamPlayed cannot get a positive duration.
     */
    public static class StreamInfo {
        public String streamId;
        public int streamIndex;
        public boolean playSuccess = false;
        public String streamKey = null;
        public long failTime = 0;
        public long loadingTime = 0;
        public String type = "";
        public float rate = 0.0f;
        public String playerType = "";

        public StreamInfo(String streamId, int streamIndex) {
            this.streamId = streamId;
            // The index is stored one-based, so a caller index of 0 is reported as 1.
            this.streamIndex = streamIndex + 1;

        }

        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("streamId", this.streamId);
                obj.put("streamIndex", this.streamIndex);
                obj.put("playSuc", this.playSuccess);
                obj.put("type", this.type);
                obj.put("rate", this.rate);
                obj.put("playerType", this.playerType);
                // Zero values are left out of the JSON. A loadingTime of -1 is also left out
                // because it is not positive.
                if (this.failTime > 0) {
                    obj.put("failTime", this.failTime);
                }
                if (this.loadingTime > 0) {
                    obj.put("loadingTime", this.loadingTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * Pairs a stage label with an elapsed duration in milliseconds.
     */
    public static class StageRecord {
        public String stage;
        public long time;

        public StageRecord(String stage, long time) {
            this.stage = stage;
            this.time = time;
        }
    }

    /**
     * ReportManager.startReport passes ReportHelper's play URL here as channelId, and its
     * autoSwitch flag as isChangeChannel.
     */
    public PlayReport(String channelId, boolean isChangeChannel) {
        this.channelId = channelId;
        this.switchChannel = isChangeChannel;
    }

    /**
     * 解析源类型
     *
     * @param url 播放地址
     * @return 源类型
     */
    static String parseSourceType(String url, String channelId) {
        // The SCE check runs before the empty checks, so it also applies when url or channelId is
        // empty.
        if (UrlDomainManager.isSceUrl(url)) {
            return "SCE";
        }
        try {
            // An empty channelId yields 其他 even when the URL is valid.
            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(channelId)) {
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("dsj://") && !url.startsWith("dsj://zjv")) {
                        if (url.startsWith("dsj://aishang_")) {
                            return "AISHANG";
                        } else {
                            return url.startsWith("dsj://ysp_") ? "YSP" : "第三方资源";
                        }
                    }

                    String[] sp = url.split("://");
                    if (sp.length > 1) {
                        String type = sp[0];
                        if (!TextUtils.isEmpty(type)) {
                            return type;
                        }
                    }
                }

                return "其他";
            } else {
                return "其他";
            }
        } catch (Exception e) {
            return "其他";
        }
    }

    /**
     * Once 播放成功 sets playSuccess, later failure reasons are dropped, so a successful report
     * carries no reason.
     */
    public void setReason(String s) {
        if (this.playSuccess) {
            return;
        }
        this.reason = s;
    }

    /**
     * Dispatches on the stage string. Each known stage stamps a time and may append a StageRecord.
     * Any other string, such as 退出 or a reason passed from ReportHelper.finishSwitch, only tries
     * to add 总耗时. Errors are swallowed, so a failed stage leaves earlier data in place.
     */
    public void recordStage(String stage) {
        if (this.stages == null) {
            this.stages = new ArrayList();
        }

        try {
            if (TextUtils.equals(stage, "点击触发")) {
                // 点击触发 only sets the timestamp and adds no StageRecord.
                this.clickTime = System.currentTimeMillis();
            } else if (TextUtils.equals(stage, "开始播放")) {
                long now = System.currentTimeMillis();
                this.playStartTime = now;
                // With no click stamped on this report, this falls back to the shared
                // ReportManager.lastClickTime, and then to now. The now fallback gives 点击到播放 a
                // value of 0.
                if (this.clickTime <= 0L) {
                    if (ReportManager.lastClickTime > 0L) {
                        this.clickTime = ReportManager.lastClickTime;
                    } else {
                        this.clickTime = now;
                    }
                }

                // Raises sourceSelectTime to at least playStartTime. A 设置播放地址 with no 开始选源 then
                // measures 解析播放地址 from play start.
                if (this.playStartTime > this.sourceSelectTime) {
                    this.sourceSelectTime = this.playStartTime;
                }

                if (this.clickTime <= 0L) {
                    this.stages.add(new StageRecord("点击到播放", 0L));
                } else {
                    this.stages.add(new StageRecord("点击到播放", this.playStartTime - this.clickTime));
                }
            } else if (TextUtils.equals(stage, "开始选源")) {
                this.sourceSelectTime = System.currentTimeMillis();
                // Example: play start at 1000 and selection at 1250 record 请求节目源 as 250.
                this.stages.add(new StageRecord("请求节目源", this.sourceSelectTime - this.playStartTime));
            } else if (TextUtils.equals(stage, "设置播放地址")) {
                // Ends the auto-switch window, so the next addStream or addSource appends even if
                // the source id repeats.
                this.isAutoSwitch = false;
                this.setUrlTime = System.currentTimeMillis();
                // When the auto-switch time is not before selection (the switch sets both) and lies
                // before this set, the elapsed time goes under 自动换源解析播放地址. It is then
                // cleared so it counts only once.
                if (this.switchUrlTime >= this.sourceSelectTime && this.switchUrlTime < this.setUrlTime) {
                    this.stages.add(new StageRecord("自动换源解析播放地址", this.setUrlTime - this.switchUrlTime));
                    this.switchUrlTime = 0L;
                } else {
                    // Example: selection at 2000 and set at 2600 record 解析播放地址 as 600.
                    this.stages.add(new StageRecord("解析播放地址", this.setUrlTime - this.sourceSelectTime));
                }
            } else if (TextUtils.equals(stage, "自动换源")) {
                // Both stamps take the switch time. This is what lets the next 设置播放地址 take the
                // 自动换源解析播放地址 branch.
                this.sourceSelectTime = System.currentTimeMillis();
                this.switchUrlTime = System.currentTimeMillis();
                // Only the first switch after a set records a failure, because isAutoSwitch blocks
                // repeats. Example: a set at 5000 and a switch at 8000 record 播放失败耗时 as 3000. The
                // same 3000 becomes the current stream's failTime. With no prior set, both are 0.
                if (this.switchUrlTime > this.setUrlTime && !this.isAutoSwitch) {
                    this.stages.add(new StageRecord("播放失败耗时", this.setUrlTime > 0L ? this.switchUrlTime - this.setUrlTime : 0L));
                    this.setStreamFailTime(this.setUrlTime > 0L ? this.switchUrlTime - this.setUrlTime : 0L);
                }

                this.isAutoSwitch = true;
            } else if (TextUtils.equals(stage, "播放成功")) {
                this.playSuccess = true;
                this.playEndTime = System.currentTimeMillis();
                // playDuration is kept so markStreamPlayed can reuse it as the stream's
                // loadingTime.
                this.playDuration = this.playEndTime - this.setUrlTime;
                this.stages.add(new StageRecord("播放耗时", this.playEndTime - this.setUrlTime));
                // Success adds 总耗时 right away. recordTotalTime adds it at most once, so later
                // calls change nothing.
                this.recordTotalTime();
            } else if (TextUtils.equals(stage, "手动切换")) {
                long manualSwitchEnd = System.currentTimeMillis();
                // Measured from clickTime, which 点击触发 or the 开始播放 fallback sets.
                this.stages.add(new StageRecord("手动切换耗时", manualSwitchEnd - this.clickTime));
            } else {
                this.recordTotalTime();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Like setReason, this is ignored after success. Unlike reason, toJson writes stepReason
     * whenever it is non-empty.
     */
    public void setStepReason(String stepReason) {
        if (this.playSuccess) {
            return;
        }
        this.stepReason = stepReason;
    }

    /**
     * Searches streams from newest to oldest, so a repeated source id marks its latest attempt. An
     * empty id, or no streams, changes nothing.
     */
    public void markStreamPlayed(String streamId) {
        if (!TextUtils.isEmpty(streamId)) {
            if (this.streams != null && !this.streams.isEmpty()) {
                int i = this.streams.size() - 1;

                while (true) {
                    if (i < 0) {
                        return;
                    }

                    StreamInfo streamInfo = this.streams.get(i);
                    if (streamInfo != null && !TextUtils.isEmpty(streamInfo.streamId) && TextUtils.equals(streamId, streamInfo.streamId)) {
                        streamInfo.playSuccess = true;
                        // Prefers the playDuration from 播放成功. Otherwise it computes the duration
                        // now from setUrlTime, and stores -1 when no positive duration is
                        // available.
                        if (this.playDuration > 0L) {
                            streamInfo.loadingTime = this.playDuration;
                        } else if (this.setUrlTime > 0L) {
                            this.playEndTime = System.currentTimeMillis();
                            this.playDuration = this.playEndTime - this.setUrlTime;
                            if (this.playDuration > 0L) {
                                streamInfo.loadingTime = this.playDuration;
                            } else {
                                streamInfo.loadingTime = -1L;
                            }
                        } else {
                            streamInfo.loadingTime = -1L;
                        }
                        // Only the newest matching entry is marked.
                        break;
                    }

                    --i;
                }
            }

        }
    }

    /**
     * Adds at most one 总耗时 record. The hasTotalTime flag is true when no such record exists yet.
     * Nothing is added while stages is null or empty.
     */
    public void recordTotalTime() {
        if (this.stages != null && !this.stages.isEmpty()) {
            boolean hasTotalTime = true;

            for (StageRecord stage : this.stages) {
                if (stage != null && TextUtils.equals("总耗时", stage.stage)) {
                    hasTotalTime = false;
                    break;
                }
            }

            if (hasTotalTime) {
                this.totalEndTime = System.currentTimeMillis();
                // The start is the first non-zero of clickTime, playStartTime, sourceSelectTime
                // and setUrlTime. Example: a click at 10000 with now at 13500 adds 3500.
                long startTime = this.clickTime > 0L ? this.clickTime : this.playStartTime;
                startTime = startTime > 0L ? startTime : this.sourceSelectTime;
                startTime = startTime > 0L ? startTime : this.setUrlTime;
                if (startTime > 0L && this.totalEndTime > startTime) {
                    long validTime = this.totalEndTime - startTime;
                    // Spans above 100000 ms are not recorded. A later call would measure an even
                    // longer span, so that report never gets 总耗时.
                    if (validTime <= 100000L) {
                        this.stages.add(new StageRecord("总耗时", this.totalEndTime - startTime));
                    }
                }

            }
        }
    }

    /**
     * Labels only the newest stream, the one matching streamKey. The mapping is 0 to 系统解码, 1 to
     * DSJ硬解, 2 to DSJ软解, and any other value to 智能解码. With no stream added yet, nothing changes.
     */
    public void setPlayerType(int type) {
        if (!TextUtils.isEmpty(this.streamKey)) {
            if (this.streams != null && !this.streams.isEmpty()) {
                StreamInfo current = null;

                for (StreamInfo info : streams) {
                    if (info != null && !TextUtils.isEmpty(info.streamKey) && TextUtils.equals(info.streamKey, this.streamKey)) {
                        current = info;
                        break;
                    }
                }

                if (current != null) {
                    String playerType = "智能解码";
                    if (type == 0) {
                        playerType = "系统解码";
                    } else if (type == 1) {
                        playerType = "DSJ硬解";
                    } else if (type == 2) {
                        playerType = "DSJ软解";
                    }

                    current.playerType = playerType;
                }

            }
        }
    }

    /**
     * Uses the same newest-stream lookup as setPlayerType. It is called only from the 自动换源 stage.
     */
    private void setStreamFailTime(long failTime) {
        if (!TextUtils.isEmpty(this.streamKey)) {
            if (this.streams != null && !this.streams.isEmpty()) {
                StreamInfo current = null;

                for (StreamInfo info : this.streams) {
                    if (info != null && !TextUtils.isEmpty(info.streamKey) && TextUtils.equals(info.streamKey, this.streamKey)) {
                        current = info;
                        break;
                    }
                }

                if (current != null) {
                    current.failTime = failTime;
                }

            }
        }
    }

    /**
     * A source is skipped only while auto-switching and only if its id equals the previous
     * sourceId. Example: during an auto switch, adding A after A is ignored, while B is appended.
     * Each appended entry gets a fresh streamKey, which becomes the target of later setPlayerType
     * and setStreamFailTime calls.
     */
    public void addStream(Stream.Source source, int streamIndex) {
        if (source != null) {
            if (!TextUtils.equals(this.sourceId, source.getSourceId()) || !this.isAutoSwitch) {
                this.sourceId = source.getSourceId();
                // The key is the current millisecond.
                this.streamKey = String.valueOf(System.currentTimeMillis());
                if (this.streams == null) {
                    this.streams = new ArrayList();
                }

                StreamInfo streamInfo = new StreamInfo(source.getSourceId(), streamIndex);
                streamInfo.streamKey = this.streamKey;
                streamInfo.type = parseSourceType(source.getUrl(), this.channelId);
                streamInfo.rate = source.getRate();
                this.streams.add(streamInfo);
            }
        }
    }

    /**
     * Uses the same skip rule and entry building as addStream. ReportHelper calls it alongside
     * StreamReporter.beginStream.
     */
    public void addSource(Stream.Source source, int streamIndex) {
        if (source != null && (!TextUtils.equals(this.sourceId, source.getSourceId()) || !this.isAutoSwitch)) {
            this.sourceId = source.getSourceId();
            this.streamKey = String.valueOf(System.currentTimeMillis());
            if (this.streams == null) {
                this.streams = new ArrayList<>();
            }

            StreamInfo streamInfo = new StreamInfo(source.getSourceId(), streamIndex);
            streamInfo.streamKey = this.streamKey;
            streamInfo.type = parseSourceType(source.getUrl(), this.channelId);
            streamInfo.rate = source.getRate();
            this.streams.add(streamInfo);
        }
    }

    /**
     * Calls recordTotalTime first, so each serialisation stamps totalEndTime and may append a
     * missing 总耗时.
     */
    public JSONObject toJson() {
        this.recordTotalTime();
        JSONObject json = new JSONObject();

        try {
            json.put("channelId", this.channelId);
            json.put("channelName", this.channelName);
            json.put("playSuc", this.playSuccess);
            json.put("switchChannel", this.switchChannel);
            JSONArray array;
            // The streams and stages keys are left out when their lists are null or empty.
            if (this.streams != null && !this.streams.isEmpty()) {
                array = new JSONArray();

                for (StreamInfo stream : this.streams) {
                    array.put(stream.toJson());
                }

                json.put("streams", array);
            }

            if (this.stages != null && !this.stages.isEmpty()) {
                array = new JSONArray();

                for (StageRecord stage : this.stages) {
                    JSONObject stageObj = new JSONObject();
                    stageObj.put("stage", stage.stage);
                    stageObj.put("time", stage.time);
                    array.put(stageObj);
                }

                json.put("stages", array);
            }

            // reason is written only for a failed play.
            if (!this.playSuccess && !TextUtils.isEmpty(this.reason)) {
                json.put("reason", this.reason);
            }

            if (!TextUtils.isEmpty(this.stepReason)) {
                json.put("stepReason", this.stepReason);
            }

            // Device and user fields come from static DeviceInfo values read at serialisation
            // time. ReportManager.startReport refreshes the user fields through
            // DeviceInfo.loadUserInfo.
            json.put("netSpeed", DeviceInfo.netSpeed);
            json.put("netType", DeviceInfo.networkType);
            json.put("operate", DeviceInfo.deviceId);
            json.put("h265", DeviceInfo.supportsHevc ? "支持" : "不支持");
            json.put("root", DeviceInfo.isRooted);
            json.put("uuid", DeviceInfo.uuid);
            json.put("userId", DeviceInfo.userId);
            json.put("vip", DeviceInfo.adEquityActive);
            json.put("login", DeviceInfo.loggedIn);
            json.put("appName", DeviceInfo.appName);
            json.put("pkgName", DeviceInfo.packageName);
            json.put("versionName", DeviceInfo.versionName);
            json.put("city", DeviceInfo.systemVersion);
            json.put("memoryMax", DeviceInfo.totalMemory);
            json.put("memoryLeft", DeviceInfo.availMemory);
            json.put("DiskMax", DeviceInfo.diskTotal);
            json.put("DiskAvailable", DeviceInfo.diskAvailable);
            json.put("sdkVersion", Build.VERSION.SDK_INT);
            String tags = DeviceInfo.buildTags;
            // True only when the build tags are non-empty and contain test-keys.
            json.put("Room", !TextUtils.isEmpty(tags) && tags.contains("test-keys"));
            json.put("buildTags", tags);
            json.put("CpuProcessor", DeviceInfo.cpuProcessor);
            json.put("CpuHardware", DeviceInfo.cpuHardware);
            json.put("CpuBogoMIPS", DeviceInfo.cpuBogoMips);
            json.put("CpuPs", DeviceInfo.cpuCount);
            json.put("GpuRenderer", DeviceInfo.gpuRenderer);
            json.put("GpuVendor", DeviceInfo.gpuVendor);
            json.put("GpuVersionStr", DeviceInfo.gpuVersion);
            json.put("version", 10);
        } catch (Exception e) {
        }

        // A JSONException stops the filling, and whatever was put so far is returned.
        return json;
    }
}
