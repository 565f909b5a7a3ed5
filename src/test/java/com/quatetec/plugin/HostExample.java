package com.quatetec.plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as an example and not a test: starts the backend stand-in and the plug-in,
 * plays the channel given with -Dchannel= and prints what the player is told.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void play() throws Exception {
        PluginHost host = new PluginHost("stubs/backend/channels.json");
        host.controller.playChannel(System.getProperty("channel", "cctv1"));
        host.runUntil(() -> host.find("setVideoPath") != null || host.find("onStreamInvalid") != null);
        host.calls.forEach(System.out::println);
        host.backend.stop();
    }
}
