package com.quatetec.plugin.live;

import java.util.Map;

/**
 * The host's player. The host hands its player in with setPlayer, and every call made here is
 * passed on to it. Without a player the calls are dropped.
 */
public class PlayerBridge {

    public interface Player {
        void useHardPlayer();

        void useSoftPlayer();

        void setMediaCodec(int mediaCodec);

        void setVideoPath(String path, Map<String, String> headers);

        void onStreamInvalid();

        void onPlay();

        void stopPlayback();

        void seekTo(int position);

        void onStreamStart();

        void onPlayStart();

        void onPlayTimeShiftFail();

        void updateTsPlayTime(long time);

        void onBufferStart();

        void onBufferEnd();

        void playError(String channelId, int index, String msg);
    }

    private static Player player;

    public static void setPlayer(Player p) {
        player = p;
    }

    static void useHardPlayer() {
        if (player != null) player.useHardPlayer();
    }

    static void useSoftPlayer() {
        if (player != null) player.useSoftPlayer();
    }

    static void setMediaCodec(int mediaCodec) {
        if (player != null) player.setMediaCodec(mediaCodec);
    }

    static void setVideoPath(String path, Map<String, String> headers) {
        if (player != null) player.setVideoPath(path, headers);
    }

    static void onStreamInvalid() {
        if (player != null) player.onStreamInvalid();
    }

    static void onPlay() {
        if (player != null) player.onPlay();
    }

    static void stopPlayback() {
        if (player != null) player.stopPlayback();
    }

    static void seekTo(int position) {
        if (player != null) player.seekTo(position);
    }

    static void onStreamStart() {
        if (player != null) player.onStreamStart();
    }

    static void onPlayStart() {
        if (player != null) player.onPlayStart();
    }

    static void onPlayTimeShiftFail() {
        if (player != null) player.onPlayTimeShiftFail();
    }

    static void updateTsPlayTime(long time) {
        if (player != null) player.updateTsPlayTime(time);
    }

    static void onBufferStart() {
        if (player != null) player.onBufferStart();
    }

    static void onBufferEnd() {
        if (player != null) player.onBufferEnd();
    }

    static void playError(String channelId, int index, String msg) {
        if (player != null) player.playError(channelId, index, msg);
    }
}
