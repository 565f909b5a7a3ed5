/*
 * Checks that a pause of the activity class SSHomeActivity makes the plug-in stop playback, while
 * pauses of its nested PermissionActivity and of an unrelated activity do not. setUp plays a
 * one-channel list and waits for its setVideoPath, then clears the call log so that only later
 * calls are looked at.
 */
package com.quatetec.plugin.utils.device;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.quatetec.plugin.PluginHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The plug-in stops playing when the host's home page pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWatcherTest {
    public static class SSHomeActivity extends Activity {
        /** A permission page, though its name holds the home page's too. */
        public static class PermissionActivity extends Activity {
        }
    }

    public static class OtherActivity extends Activity {
    }

    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = PluginHost.withChannels("{\"channels\": {\"one\": {\"list\": [{\"id\": \"a\", \"url\": \"http://127.0.0.1/a.m3u8\"}]}}}");
        host.controller.playChannel("one");
        assertNotNull(host.await("setVideoPath"));
        host.calls.clear();
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    @Test
    public void pauseOfTheHomePageStopsPlayback() throws Exception {
        Robolectric.buildActivity(SSHomeActivity.class).setup().pause();
        assertNotNull(host.await("stopPlayback"));
    }

    @Test
    public void pausesOfPermissionAndOtherPagesAreIgnored() throws Exception {
        Robolectric.buildActivity(SSHomeActivity.PermissionActivity.class).setup().pause();
        Robolectric.buildActivity(OtherActivity.class).setup().pause();
        // runUntil gets a condition that holds at once, so the host has a turn to run before the
        // log is checked for stopPlayback.
        host.runUntil(() -> true);
        assertNull(host.calls.toString(), host.find("stopPlayback"));
    }
}
