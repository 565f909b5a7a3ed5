/*
 * Reacts on the main thread to load-timeout messages with what equal to 1 that are queued on this
 * handler. It allows a number of retries set by the global StreamCycleStrategy cycle count before
 * reporting failure and moving to the next source. The retry count persists across timeouts until
 * the limit is exceeded or reset() is called.
 */
package com.quatetec.plugin.j.strategy;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quatetec.plugin.live.LivePlayController;
import com.quatetec.plugin.player.source.BaseSource;
import com.quatetec.plugin.player.source.Source;
import com.quatetec.plugin.utils.PluginLogger;

/**
 * 播放过程中加载超时的处理
 */
public class LoadTimeoutStrategy extends Handler {

    /**
     * 播放器
     */
    private final Source player;

    /**
     * 重试次数
     */
    private int retryCount;

    public LoadTimeoutStrategy(Source player){
        super(Looper.getMainLooper());
        this.retryCount = 0;
        this.player = player;
    }

    /**
     * 停止定时器
     */
    public void stopTimer(){
        PluginLogger.i("endLoadTimer");
        // Only message 1 is used, so removing it cancels any pending load timeout.
        removeMessages(1);
    }

    /**
     * 重置参数
     */
    public void reset(){
        stopTimer();
        this.retryCount = 0;
    }

    @Override
    public void handleMessage(Message msg) {

        // With no URL the timeout is dropped without counting a retry.
        if (((BaseSource) player).isUrlEmpty()) {
            PluginLogger.i("LoadTimeoutStrategy handleMessage return...");
            return;
        }

        switch (msg.what){
            case 1:
                /**
                 *  重试次数处理
                 */
                retryCount++;
                int cycleCount = StreamCycleStrategy.getCycleCount();

                // Example: with cycle count 0 the limit is 0, so the first timeout makes
                // retryCount 1 and switches source at once. With cycle count 1 or more, the first
                // timeout retries and the second switches.
                int maxRetryTimes = StreamCycleStrategy.getCycleCount() > 0 ? 1 : 0;
                boolean noExcess = retryCount <= maxRetryTimes;

                if(noExcess){
                    // 这里还没超限
                    // 解码器切换
                    boolean reloadDecoder = ((LivePlayController) player).getDecoderType() == 3 && cycleCount > 0;
                    // On the retry path cycleCount is already above 0, so the choice between
                    // reloading the decoder and calling switchDecoder depends only on whether the
                    // decoder type is 3.
                    if(reloadDecoder){
                        PluginLogger.i("LoadTimeoutStrategy, cycleCount: " + cycleCount + ", retryCount: " + retryCount + ", maxRetryTimes: " + maxRetryTimes + ", toggle player.");
                        ((LivePlayController) player).reloadDecoder();
                    } else {
                        PluginLogger.i("LoadTimeoutStrategy, cycleCount: " + cycleCount + ", retryCount: " + retryCount + ", maxRetryTimes: " + maxRetryTimes + ", resume.");
                        ((LivePlayController) player).switchDecoder();
                    }
                } else {
                    PluginLogger.i("LoadTimeoutStrategy, cycleCount: " + cycleCount + ", retryCount: " + retryCount + ", maxRetryTimes: " + maxRetryTimes + ", retry excess, change stream.");
                    // retryCount is cleared before switching so that the next source gets its own
                    // full set of retries.
                    stopTimer();
                    retryCount = 0;
                    ((LivePlayController) player).reportPlayFailure("loadtimeout");
                    ((LivePlayController) player).switchToNextSource("获取节目源超时");
                    return;
                }
                break;
            default:
                break;
        }
    }
}
