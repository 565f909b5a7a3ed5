package com.quatetec.plugin;

import android.app.Application;
import android.content.Context;

import com.quatetec.plugin.live.LivePlayController;
import com.quatetec.plugin.p2p.P2PManager;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.device.ActivityWatcher;

/**
 * The plug-in's start. The host calls start with its context and plays through the controller
 * it gets back.
 */
public class PluginAdmin {
    private static LivePlayController controller;

    public static LivePlayController start(Context context) {
        Context app = context.getApplicationContext();
        DeviceInfo.setContext(app);
        ((Application) app).registerActivityLifecycleCallbacks(new ActivityWatcher());
        P2PManager.getInstance().startUp(app);
        controller = new LivePlayController();
        return controller;
    }

    /**
     * The host's home page was paused: playback stops.
     */
    public static void stopFromAct() {
        if (controller != null) {
            controller.releaseChannel();
        }
    }
}
