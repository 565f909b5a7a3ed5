/*
 * Handles each player error with no counting. When the decoder type is 3, at least one source
 * cycle has passed and the decoder has not yet been toggled, it reloads the decoder. Otherwise it
 * clears the flag and moves to the next source. Under those conditions, errors therefore alternate
 * between a decoder reload and a source switch.
 */
package com.quatetec.plugin.j.strategy;

import com.quatetec.plugin.live.LivePlayController;
import com.quatetec.plugin.player.source.BaseSource;
import com.quatetec.plugin.player.source.Source;
import com.quatetec.plugin.utils.PluginLogger;

/**
 * 播放过程中遇到错误的控制逻辑：
 * 满足条件时切换一次解码器，否则切源。
 */
public class ErrorStrategy {

    private Source player;

    private boolean decoderToggled;
    public ErrorStrategy(Source player) {
        this.decoderToggled = false;
        this.player = player;
    }

    public void reset() {
        decoderToggled = false;
    }

    public void handleError(int what, int extra) {
        // Errors that arrive while the player has no URL are ignored and leave decoderToggled
        // unchanged.
        if (((BaseSource) player).isUrlEmpty()) {
            return;
        }

        PluginLogger.d("ErrorStrategy, handleError: " + what + "," + extra);

        int cycleCount = StreamCycleStrategy.getCycleCount();
        boolean toggleDecoder = ((LivePlayController) player).getDecoderType() == 3 && !decoderToggled && cycleCount > 0;
        if (toggleDecoder) {    //切换软硬解
            PluginLogger.d("ErrorStrategy, cycleCount: " + cycleCount + ", toggle decoder");
            decoderToggled = !decoderToggled;
            ((LivePlayController) player).reloadDecoder();
        } else {                // 切源
            PluginLogger.d("ErrorStrategy, cycleCount: " + cycleCount + ", change stream");
            decoderToggled = false;
            ((LivePlayController) player).switchToNextSource("播放器失败回调");
        }
    }
}
