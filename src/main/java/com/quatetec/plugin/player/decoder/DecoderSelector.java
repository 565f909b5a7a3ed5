package com.quatetec.plugin.player.decoder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Chooses the decoder. 0 is the hard player, 1 the soft player with media codec 1, 2 the soft
 * player with media codec 0, and 3 leaves the choice to the player. A decoder saved for a channel
 * comes before the saved default, and with neither the player chooses.
 */
public class DecoderSelector {
    private static final String KEY_DEFAULT = "default_decoder";
    private final SharedPreferences prefs;
    private int playerType = 3;
    private int decoder = 3;
    private String channel;

    public DecoderSelector(Context context) {
        prefs = context.getSharedPreferences("decoder_config", Context.MODE_PRIVATE);
    }

    public int getPlayerType() {
        return playerType;
    }

    public void updatePlayerType(String url) {
        channel = url;
        playerType = prefs.getInt("ch_" + url, getSavedDecoder());
    }

    /**
     * Takes the decoder that the parsed address asked for, or the player type it was given.
     */
    public void syncPlayerType(String url, int sourceMode, int type, String playUrl) {
        decoder = type;
    }

    public int getDecoder() {
        return decoder;
    }

    public boolean hasSavedDecoderConfig() {
        return prefs.contains(KEY_DEFAULT);
    }

    public int getSavedDecoder() {
        return prefs.getInt(KEY_DEFAULT, 3);
    }

    public void saveDecoder(int type) {
        prefs.edit().putInt(KEY_DEFAULT, type).apply();
    }

    public void saveDecoderFor(String url, int type) {
        prefs.edit().putInt("ch_" + url, type).apply();
        if (url != null && url.equals(channel)) {
            playerType = type;
        }
    }

    /**
     * Moves to the next of the three decoders, 2 wrapping to 0.
     */
    public void switchDecoder() {
        decoder = decoder >= 2 ? 0 : decoder + 1;
    }

    public void reset() {
        decoder = playerType;
    }

    public void selectHardDecoder() {
        decoder = 0;
    }

    public void selectThirdDecoder() {
        decoder = 2;
    }

    public void selectTypeThree() {
        decoder = 3;
    }
}
