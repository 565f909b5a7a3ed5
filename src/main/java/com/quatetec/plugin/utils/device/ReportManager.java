/*
 * Manages the single PlayReport in progress and a queue of finished ones, and sends them in
 * batches through EventTracker.track as Channel_play. startReport, markStreamPlayed and exitApp
 * queue the current report, while reset discards it unqueued. flush sends when 10 reports are
 * pending or when forced on exit. It then increments a batch counter kept in PreferenceStore under
 * k_channel_rp. Calls that target the current report do nothing when none exists.
 */
package com.quatetec.plugin.utils.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import api.live.Stream;

import com.quatetec.plugin.analytics.EventTracker;
import com.quatetec.plugin.utils.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ReportManager {
    private static ReportManager instance;
    /**
     * Counts sent batches and is loaded from preferences at construction. Creating reports, adding
     * streams and flushing all stop once it reaches Integer.MAX_VALUE.
     */
    private int reportCount = 0;
    private Context context;
    private PlayReport currentReport = null;
    private PreferenceStore store;
    private List<PlayReport> pendingReports = new ArrayList<>();
    /**
     * Shared click stamp set by ReportHelper.triggerClick and read by PlayReport at 开始播放. exitApp,
     * finishReport and reset clear it.
     */
    public static long lastClickTime = 0L;

    private ReportManager(Context context) {
        this.context = context;
        this.store = new PreferenceStore(context, "stream_report");
        this.reportCount = this.store.getInt("k_channel_rp", 0);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static ReportManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * The reason is set before the forced flush, so it appears in the sent JSON.
     */
    public void exitApp() {
        if (this.currentReport != null) {
            this.currentReport.setReason("退出应用");
        }

        this.flush(true);
        if (this.currentReport != null) {
            this.currentReport = null;
        }

        lastClickTime = 0L;
    }

    /**
     * channelId holds ReportHelper's play URL. Empty params, or an empty id, leave currentReport
     * null, so later calls are ignored until the next start.
     */
    public void startReport(Map<String, String> channel, String channelId, boolean isChangeChannel) {
        if (this.currentReport != null) {
            this.flush(false);
            this.currentReport = null;
        }

        if (channel != null && !channel.isEmpty() && this.reportCount < Integer.MAX_VALUE) {
            if (TextUtils.isEmpty(channelId)) {
                return;
            }

            this.currentReport = new PlayReport(channelId, isChangeChannel);
            if (channel.containsKey("channelName")) {
                this.currentReport.channelName = channel.get("channelName");
            }

            // Refreshes the user fields that PlayReport.toJson reads later.
            DeviceInfo.loadUserInfo(this.context);
        }

    }

    public void addSource(Stream.Source source, int streamIndex) {
        if (this.currentReport != null && this.reportCount < Integer.MAX_VALUE) {
            this.currentReport.addSource(source, streamIndex);
        }

    }

    public void addStream(Stream.Source source, int i) {
        if (this.currentReport != null && this.reportCount < Integer.MAX_VALUE) {
            this.currentReport.addStream(source, i);
        }

    }

    /**
     * Queues the report even when no stream matched. flush also clears currentReport, so later
     * stages have no report to land on.
     */
    public void markStreamPlayed(String streamKey) {
        if (this.currentReport != null) {
            this.currentReport.markStreamPlayed(streamKey);
        }

        this.flush(false);
    }

    public void setReason(String reason) {
        if (this.currentReport != null) {
            this.currentReport.setReason(reason);
        }

    }

    public void setStepReason(String stepReason) {
        if (this.currentReport != null) {
            this.currentReport.setStepReason(stepReason);
        }

    }

    public void recordStage(String stage) {
        if (this.currentReport != null) {
            this.currentReport.recordStage(stage);
        }

    }

    /**
     * A report whose play succeeded goes through flush to the queue. A failed one is not queued.
     */
    public void finishReport() {
        if (this.currentReport != null) {
            if (this.currentReport.playSuccess) {
                this.flush(false);
            }

            this.currentReport.toJson();
            this.currentReport = null;
        }

        lastClickTime = 0L;
    }

    /**
     * Discards the current report without queuing it, so its data is never sent.
     */
    public void reset() {
        if (this.currentReport != null) {
            this.currentReport = null;
        }

        lastClickTime = 0L;
    }

    /**
     * Queues currentReport and clears it, then sends only when forced or when 10 reports are
     * pending.
     */
    private void flush(boolean forceFlush) {
        if (this.reportCount < Integer.MAX_VALUE) {
            if (this.currentReport != null) {
                // This toJson call also adds 总耗时 if it is missing, so the logged and the sent data
                // agree.
                Log.i("cn_rp", "addData : " + this.currentReport.toJson().toString());
                this.pendingReports.add(this.currentReport);
            }

            this.currentReport = null;
            if (forceFlush || this.pendingReports.size() >= 10) {
                try {
                    JSONArray array = new JSONArray();

                    for (PlayReport pendingReport : pendingReports) {
                        if (pendingReport != null) {
                            array.put(pendingReport.toJson());
                        }
                    }

                    // An empty batch returns before the counter increment and the queue clear.
                    if (array.length() <= 0) {
                        return;
                    }

                    HashMap<String, Object> map = new HashMap<>();
                    map.put("datas", array);
                    EventTracker.track("Channel_play", map);
                    Log.i("cn_rp", "report : ");
                } catch (Exception e) {
                }

                // The counter increments and the queue is cleared even if building or tracking
                // threw, so such a batch is not sent again.
                ++this.reportCount;
                if (this.store != null) {
                    this.store.putInt("k_channel_rp", this.reportCount);
                }

                this.pendingReports.clear();
            }
        }
    }

    public void setPlayerType(int type) {
        if (this.currentReport != null) {
            this.currentReport.setPlayerType(type);
        }

    }
}
