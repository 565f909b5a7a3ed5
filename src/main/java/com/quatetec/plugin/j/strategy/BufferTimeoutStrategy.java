/*
 * Watches buffering on the main thread with two delayed messages that each start() schedules.
 * Message 1 counts buffering events inside a time window and switches to the next source once the
 * count passes the retry limit. Message 2 fires if buffering lasts past the timeout and also
 * switches source. All delays and limits are computed by resetTime() from the global
 * StreamCycleStrategy cycle count. They are computed again only on reset(), not on each start().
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
 * 播放过程中遇到缓冲的拦截处理
 */
public class BufferTimeoutStrategy extends Handler {
    /**
     * 直播源
     */
    private final Source player;
    /**
     * 缓冲开始时间
     */
    private long bufferStartTime;
    /**
     * 缓冲计数
     */
    private int bufferCount;
    /**
     * 缓冲计数周期，超过后计数清零
     */
    private long bufferPeriod;
    /**
     * 缓冲重试次数
     */
    private int bufferRetryTimes;
    /**
     * 缓冲计时时间
     */
    private long bufferCountTime;
    /**
     * 缓冲超时时间
     */
    private long bufferTimeoutTime;

    public BufferTimeoutStrategy(Source player){
        // Binding to the main looper makes handleMessage and the source-switch calls run on the UI
        // thread, whichever thread builds this object.
        super(Looper.getMainLooper());
        this.player = player;
        resetTime();
    }

    public void start(){
        PluginLogger.i("beginBufferTimer,mBufferCountTime:" + bufferCountTime + "mBufferTimeoutTime:" + bufferTimeoutTime);
        // Clearing pending messages first means a repeated start() restarts both timers rather
        // than stacking duplicate ones.
        stop();
        sendEmptyMessageDelayed(1, bufferCountTime);
        sendEmptyMessageDelayed(2, bufferTimeoutTime);
    }

    public void stop(){
        PluginLogger.i("endBufferTimer==============>");
        removeMessages(1);
        removeMessages(2);
    }

    public void reset(){
        stop();
        resetTime();
    }

    @Override
    public void handleMessage(Message msg) {
        // While the player has no URL, both messages are dropped silently and neither the count
        // nor the timers change.
        if (!((BaseSource) player).isUrlEmpty()) {
            switch (msg.what) {
                case 1:
                    // 缓冲调用相隔时间
                    if (System.currentTimeMillis() - bufferStartTime > bufferPeriod) {
                        // bufferStartTime starts at 0, so the first count message always falls
                        // outside the window, clears the count and then opens a new window at 1.
                        bufferCount = 0;
                    }
                    bufferCount++;

                    PluginLogger.i("BufferTimeoutStrategy, bufferCount: " + bufferCount + ", bufferRetryTimes: " + bufferRetryTimes);

                    // Example with cycle count 0: the window is 60000 ms and the limit is 3. The
                    // fourth count message within one minute makes bufferCount 4, which is greater
                    // than 3, so the source is switched.
                    if (bufferCount == 1) {
                        bufferStartTime = System.currentTimeMillis();
                    } else if (bufferCount > bufferRetryTimes) {
                        // 次数超限，切源
                        PluginLogger.i("BufferTimeoutStrategy, buffer frequent, change stream");
                        // reset() cancels the pending timeout message, so one buffering episode
                        // does not switch the source twice.
                        reset();
                        ((LivePlayController)player).reportPlayFailure("buffer frequent");
                        ((LivePlayController)player).switchToNextSource("缓冲次数超过限制");
                        return;
                    }
                    break;
                case 2:
                    PluginLogger.i("BufferTimeoutStrategy, buffer timeout, change stream");
                    reset();
                    // 超时切源
                    ((LivePlayController)player).reportPlayFailure("buffer timeout");
                    ((LivePlayController)player).switchToNextSource("缓冲超时");
                    break;
            }
        }
    }

    private void resetTime() {
        bufferCount = 0;
        bufferStartTime = 0;
        // With cycle count 0 the values are a 60 s window, a 4.5 s count delay and a 15 s timeout.
        // Once any cycle has been counted, they become 5 min, 10 s and 30 s.
        bufferPeriod = StreamCycleStrategy.getCycleCount() > 0 ? 5 * 60 * 1000 : 60 * 1000;
        bufferRetryTimes = 3;
        bufferCountTime = StreamCycleStrategy.getCycleCount() > 0 ? 10 * 1000 : 4500;
        bufferTimeoutTime = StreamCycleStrategy.getCycleCount() > 0 ? 30 * 1000 : 15 * 1000;

        PluginLogger.i("BufferTimeoutStrategy.resetTime, CycleCount: " + StreamCycleStrategy.getCycleCount() + 
                ", BufferPeriod: " + bufferPeriod + ", BufferRetryTime: " + bufferRetryTimes + ", BufferCountTime: " + bufferCountTime + ", BufferTimeoutTime: " + bufferTimeoutTime);
    }
}
