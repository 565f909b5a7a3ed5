/*
 * Counts playback-complete events within a one-minute window. The first three events in a window
 * only call switchDecoder to resume. Past that, it reloads the decoder once when the decoder type
 * is 3 and at least one source cycle has passed; otherwise it moves to the next source and clears
 * all its state.
 */
package com.quatetec.plugin.j.strategy;

import com.quatetec.plugin.live.LivePlayController;
import com.quatetec.plugin.player.source.BaseSource;
import com.quatetec.plugin.player.source.Source;
import com.quatetec.plugin.utils.PluginLogger;

/**
 * 播放过程中遇到播放完成的控制策略：
 * 未超限时恢复播放，超限后切换解码器或切源。
 */
public class CompleteStrategy {

    private static final String TAG = "b";

    /**
     * 播放器
     */
    private Source player;

    /**
     * 播放完成次数
     */
    private int completeCount;

    /**
     * 开始完成时间
     */
    private long completeStartTime;

    /**
     * 是否已切换过解码器
     */
    private boolean decoderToggled;

    public CompleteStrategy(Source player) {
        this.completeCount = 0;
        this.completeStartTime = 0;
        this.decoderToggled = false;
        this.player = player;
    }

    /**
     * Does nothing while the player has no URL, so those completions are never counted.
     */
    public void checkComplete() {
        if (((BaseSource) this.player).isUrlEmpty()) {
            return;
        }

        int cycleCount = StreamCycleStrategy.getCycleCount();

        // completeStartTime starts at 0, so the first call always resets the count, and the window
        // opens when completeCount reaches 1.
        if (System.currentTimeMillis() - completeStartTime > 60 * 1000) {
            completeCount = 0;
        }
        completeCount++;

        PluginLogger.d(TAG,"CompleteStrategy, cycleCount: " + cycleCount + ", completeCount: " + completeCount + ", completeRetryTimes: " + 3);

        if (completeCount == 1) {
            completeStartTime = System.currentTimeMillis();
        }
        if (completeCount <= 3) {    //未超限
            PluginLogger.d(TAG,"CompleteStrategy, complete not excess, resume");
            //恢复播放
            ((LivePlayController) this.player).switchDecoder();
        } else {                // 超限
            // Example with decoder type 3 and cycle count 1: the 4th completion in the window
            // reloads the decoder. The count is not cleared there, so the 5th completion finds
            // decoderToggled true and switches source.
            boolean toggleDecoder = ((LivePlayController) this.player).getDecoderType() == 3 && !decoderToggled && cycleCount > 0;
            if (toggleDecoder) {    //切换软硬解
                PluginLogger.d(TAG,"CompleteStrategy, complete excess, case1, toggle decoder");
                decoderToggled = !decoderToggled;
                ((LivePlayController) this.player).reloadDecoder();
            } else {            // 切源
                PluginLogger.d(TAG,"CompleteStrategy, complete excess, case2, change stream");
                // All three fields are cleared before switching so that the next source starts
                // with a fresh window and may toggle the decoder again.
                completeCount = 0;
                completeStartTime = 0;
                decoderToggled = false;
                ((LivePlayController) this.player).switchToNextSource("播放完成超限");
            }
        }
    }
    public void reset() {
        completeCount = 0;
        completeStartTime = 0;
        decoderToggled = false;
    }
}
