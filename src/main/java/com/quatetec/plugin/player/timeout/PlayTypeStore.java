package com.quatetec.plugin.player.timeout;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The play type learned on this system build, stored with the build it was learned on.
 */
public class PlayTypeStore {
    private final SharedPreferences prefs;

    public PlayTypeStore(Context context) {
        prefs = context.getSharedPreferences("play_type", Context.MODE_PRIVATE);
    }

    public String getPlayTypeTime() {
        return prefs.getString("time", "");
    }

    public int getPlayType() {
        return prefs.getInt("type", 0);
    }

    public void savePlayType(int type, String time) {
        prefs.edit().putInt("type", type).putString("time", time).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
