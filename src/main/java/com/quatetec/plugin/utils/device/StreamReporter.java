/*
 * Collects one playback-statistics record per stream session, batches the records and sends them
 * as a single analytics event. getInstance creates a single shared reporter that persists a report
 * counter in preferences. setChannel stores the channel name and tag, and beginStream or
 * startStream builds a fresh entry from the current DeviceInfo snapshot. Playback callbacks then
 * update that current entry, and stopStream or endEntry moves it into a pending list. Once ten
 * entries are pending they are flushed as one "Stream_play" event, and release commits and flushes
 * whatever remains.
 */
package com.quatetec.plugin.utils.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import api.live.Stream;

import com.quatetec.plugin.analytics.EventTracker;
import com.quatetec.plugin.utils.PreferenceStore;
import com.quatetec.plugin.utils.SystemStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamReporter {

    private static StreamReporter instance;

    /**
     * Preference file "stream_report", holding the report counter under "k_stream_rp" and the
     * per-source speed maps read by restoreSpeed.
     */
    private PreferenceStore prefs;
    /**
     * The session being recorded; it is null between sessions, and every public updater checks for
     * null before writing to it.
     */
    private PlayStats currentEntry;
    /**
     * Committed entries waiting to be sent, cleared only after a flush.
     */
    private List<PlayStats> pendingEntries;
    private int reportCount;
    private String channelName;
    private String channelTag;

    private StreamReporter(Context context) {
        this.channelName = "";
        this.channelTag = "";
        this.currentEntry = null;
        this.pendingEntries = new ArrayList();
        this.reportCount = 0;

        this.prefs = new PreferenceStore(context, "stream_report");
        // Reads the counter back so the count continues across process restarts.
        this.reportCount = this.prefs.getInt("k_stream_rp", 0);
        loadConfig(context);
    }

    private void fillEntry(Context context) {
        if (this.reportCount >= Integer.MAX_VALUE) {
            return;
        }

        // The name built here is not stored on the entry.
        String fileName = DeviceInfo.filesDir;
        if (!TextUtils.isEmpty(fileName)) {
            fileName = fileName + System.currentTimeMillis() + ".ts";
        }

        String networkSpeed = DeviceInfo.netSpeed;
        // The speed is cached in DeviceInfo.netSpeed, so later sessions reuse it; a non-positive
        // reading is cached as empty, which makes the next session query SystemStats again.
        if (TextUtils.isEmpty(networkSpeed)) {
            long speed = SystemStats.getNetworkSpeed();
            networkSpeed = (speed <= 0) ? "" : String.valueOf(speed);
            DeviceInfo.netSpeed = networkSpeed;
        }

        DeviceInfo.loadUserInfo(context);

        String netType = DeviceInfo.networkType;
        String netOperate = DeviceInfo.deviceId;
        String uid = DeviceInfo.userId;
        boolean vip = DeviceInfo.adEquityActive;
        boolean login = DeviceInfo.loggedIn;
        String appName = DeviceInfo.appName;
        String pkgName = DeviceInfo.packageName;
        String versionName = DeviceInfo.versionName;
        String city = DeviceInfo.systemVersion;
        String memoryTotal = DeviceInfo.totalMemory;
        String memoryFree = DeviceInfo.availMemory;
        String uuid = DeviceInfo.uuid;
        boolean root = DeviceInfo.isRooted;

        PlayStats entry = new PlayStats();

        entry.brand = Build.BRAND;
        entry.model = Build.MODEL;
        entry.sdkVersion = Build.VERSION.SDK_INT;
        // The trigger time comes from the utils-level DeviceInfo class, not the same-package
        // DeviceInfo that supplies the other fields.
        entry.triggerTime = com.quatetec.plugin.utils.DeviceInfo.getCurrentTime();
        entry.uuid = uuid;
        entry.memoryMax = memoryTotal;
        entry.memoryLeft = memoryFree;
        entry.city = city;
        entry.appName = appName;
        entry.pkgName = pkgName;
        entry.versionName = versionName;
        entry.login = login;
        entry.root = root;
        entry.vip = vip;
        entry.userId = uid;
        entry.netType = netType;
        entry.netSpeed = networkSpeed;
        entry.operate = netOperate;

        this.currentEntry = entry;

        entry.cpuProcessor = DeviceInfo.cpuProcessor;
        entry.cpuBogoMips = DeviceInfo.cpuBogoMips;
        entry.cpuHardware = DeviceInfo.cpuHardware;
        entry.cpuCount = DeviceInfo.cpuCount;
        entry.buildTags = DeviceInfo.buildTags;
        // For example, buildTags "release-keys" gives false, while any tag string containing
        // "test-keys" gives true.
        entry.room = !TextUtils.isEmpty(entry.buildTags) && entry.buildTags.contains("test-keys");
    }

    // Fills in the stored speed for the current source when none is set yet
    private void restoreSpeed() {
        if (this.currentEntry == null
                || TextUtils.isEmpty(this.currentEntry.extraInfo)
                || !TextUtils.isEmpty(this.currentEntry.sourceSpeed)) {
            return;
        }

        if (this.prefs == null) {
            return;
        }

        try {
            // TVBUS speeds are looked up by extraInfo and SCE speeds by streamId; any other source
            // type leaves sourceSpeed unset, and a stored value that fails to parse is silently
            // ignored.
            if (!TextUtils.equals("TVBUS", this.currentEntry.sourceType)) {
                if (TextUtils.equals("SCE", this.currentEntry.sourceType)) {
                    String speed = new JSONObject(this.prefs.getString("k_sce_speed", "")).optString(this.currentEntry.streamId, "");
                    if (!TextUtils.isEmpty(speed)) {
                        this.currentEntry.sourceSpeed = speed;
                        return;
                    }
                    return;
                }
                return;
            }
            String speed = new JSONObject(this.prefs.getString("k_tvbus_speed", "")).optString(this.currentEntry.extraInfo, "");
            if (!TextUtils.isEmpty(speed)) {
                this.currentEntry.sourceSpeed = speed;
            }
        } catch (Exception e) {
        }
    }

    private void flushReports() {
        try {
            JSONArray array = new JSONArray();
            // Null entries are skipped so that one bad slot cannot stop the batch.
            for (PlayStats entry : this.pendingEntries) {
                if (entry != null) {
                    array.put(entry.toJson());
                }
            }

            if (array.length() <= 0) {
                // Returning here also skips the counter increment below, so an empty flush is not
                // counted; an exception, by contrast, still falls through and increments it.
                return;
            }

            Map<String, Object> map = new HashMap<>();
            map.put("datas", array);

            EventTracker.track("Stream_play", map);
            Log.i("stream_rp", "report : " + map.toString());
        } catch (Exception e) {
        }

        this.reportCount++;
        if (this.prefs != null) {
            this.prefs.putInt("k_stream_rp", this.reportCount);
        }
        Log.i("stream_rp", "reportCount add: " + this.reportCount);
    }

    public void setChannel(Map<String, String> channelInfo) {
        this.channelName = "";
        this.channelTag = "";

        if (channelInfo != null && channelInfo.containsKey("channelName")) {
            // A missing key leaves the empty string set above rather than a value from the
            // previous channel.
            this.channelName = channelInfo.get("channelName");
        }

        if (channelInfo != null && channelInfo.containsKey("channelTag")) {
            this.channelTag = channelInfo.get("channelTag");
        }
    }

    public void pauseReport() {
        if (this.currentEntry != null) {
            this.currentEntry.markBufferStart();
        }
    }

    /**
     * Both branches commit the same way, and currentEntry is cleared even if commitEntry returned
     * early.
     */
    public void endEntry(String reason) {
        if (!TextUtils.isEmpty(reason)) {
            commitEntry(true);
        } else {
            commitEntry(true);
        }
        this.currentEntry = null;
    }

    public void setError(String errorMsg) {
        PlayStats entry = this.currentEntry;
        if (entry != null) {
            entry.markLoadStart(errorMsg);
        }
    }

    public void beginStream(Context context, String channelId, Stream.Source source) {
        this.currentEntry = null;
        // Clearing currentEntry first means a rejected call also drops any uncommitted previous
        // session.
        if (TextUtils.isEmpty(channelId) || source == null || this.reportCount >= Integer.MAX_VALUE) {
            return;
        }

        fillEntry(context);
        PlayStats entry = this.currentEntry;
        if (entry != null) {
            String name = this.channelName;
            String tag = this.channelTag;
            if (!TextUtils.isEmpty(channelId)) {
                entry.channelId = channelId;
                entry.channelName = name;
                entry.rate = source.getRate();
                // The channel tag from setChannel is passed together with the source's id and URL.
                entry.setSource(source.getSourceId(), tag, source.getUrl());
            }
        }
    }

    public void completeEntry() {
        if (this.currentEntry != null) {
            this.currentEntry.recordBufferEnd();
        }
    }

    public void setDecodeModes(int hostMode, int userMode, int decodeType) {
        PlayStats entry = this.currentEntry;
        if (entry != null) {
            entry.playerType = decodeModeName(hostMode);
            this.currentEntry.userType = decodeModeName(userMode);
            this.currentEntry.specType = decodeModeName(decodeType);
        }
    }

    private synchronized void commitEntry(boolean send) {
        try {
            if (this.currentEntry != null) {
                // A default switch reason is filled in only when no reason was given and the play
                // did not succeed; send selects which label is used.
                if (TextUtils.isEmpty(this.currentEntry.switchReason) && !this.currentEntry.playSuccess) {
                    this.currentEntry.switchReason = send ? "换台" : "退出应用";
                }

                // Runs before the entry is queued so that a stored speed is included in the
                // report.
                restoreSpeed();
                this.pendingEntries.add(this.currentEntry);

                try {
                    Log.i("stream_rp", "addDat : " + this.currentEntry.toJson().toString());
                } catch (Exception e) {
                    try {
                        Log.i("stream_rp", "addDat : " + e.getMessage());
                    } catch (Exception e2) {
                        // If even the fallback log fails, the method returns with the entry
                        // already queued but still current, and the batch-size check is skipped.
                        return;
                    }
                }

                this.currentEntry = null;
            }

            // For example, the tenth committed entry triggers one event carrying all ten records,
            // after which the list is emptied.
            if (this.pendingEntries.size() >= 10) {
                flushReports();
                this.pendingEntries.clear();
            }
        } catch (Exception e3) {
        }
    }

    public void setSpeedSource(String extra) {
        PlayStats entry = this.currentEntry;
        if (entry != null) {
            // Clearing the reason lets commitEntry decide the default again, and extraInfo is set
            // before restoreSpeed because that method does nothing while extraInfo is empty.
            entry.switchReason = null;
            this.currentEntry.extraInfo = extra;
            restoreSpeed();
            this.currentEntry.markPlaySuccess();
        }
    }

    public void setDetail(String streamId, String errorUrl) {
        PlayStats entry = this.currentEntry;
        // Only a matching streamId is accepted, so a late error from an earlier stream does not
        // overwrite the current entry.
        if (entry != null && TextUtils.equals(entry.streamId, streamId)) {
            this.currentEntry.errorUrl = errorUrl;
        }
    }

    public void startStream(Context context, String channelId, Stream.Source source) {
        this.currentEntry = null;
        if (TextUtils.isEmpty(channelId) || source == null || this.reportCount >= Integer.MAX_VALUE) {
            return;
        }

        fillEntry(context);
        PlayStats entry = this.currentEntry;
        if (entry != null) {
            String name = this.channelName;
            String tag = this.channelTag;
            if (!TextUtils.isEmpty(channelId)) {
                entry.channelId = channelId;
                entry.channelName = name;
                entry.rate = source.getRate();
                entry.setSource(source.getSourceId(), tag, source.getUrl());
            }
        }
    }

    public synchronized void stopStream(String reason) {
        Log.i("stream_rp", "stopStream: " + reason);
        try {
            if (this.currentEntry != null) {
                if (!TextUtils.isEmpty(reason)) {
                    // A null or empty reason is stored as "", which lets commitEntry apply its
                    // default label.
                    this.currentEntry.switchReason = reason;
                } else {
                    this.currentEntry.switchReason = "";
                }
            }
            commitEntry(true);
        } catch (Throwable e) {
        }
    }

    public void release() {
        // Passing false selects the other default label, and the flush then sends any remainder
        // even if it is below ten entries.
        commitEntry(false);
        flushReports();
        this.pendingEntries.clear();
    }

    private void loadConfig(Context context) {
        DeviceInfo.init(context);
    }

    /**
     * The context is used only by the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static StreamReporter getInstance(Context context) {
        if (instance == null) {
            synchronized (StreamReporter.class) {
                if (instance == null) {
                    instance = new StreamReporter(context);
                }
            }
        }
        return instance;
    }

    /**
     * Codes 0, 1 and 2 map to fixed labels, and any other value, for example 5, keeps the default
     * label.
     */
    private String decodeModeName(int mode) {
        String label = "智能解码";
        if (mode == 0) {
            label = "系统解码";
        } else if (mode == 1) {
            label = "DSJ硬解";
        } else if (mode == 2) {
            label = "DSJ软解";
        }
        return label;
    }
}
