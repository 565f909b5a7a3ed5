package com.quatetec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatetec.plugin.p2p.P2PManager;
import com.quatetec.tvsdk.p2p.P2PService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start as the host runs it: PluginAdmin, the backend stand-in and a player handed in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The "#UA=HostPlayer/1.0" suffix of the live entry is expected to reach the player as a
     * User-Agent header map, as followsTheLiveRedirectToTheSpiderLink checks.
     */
    static final String CHANNELS = "{\"channels\": {"
            + "\"two\": {\"list\": [{\"id\": \"a\", \"url\": \"http://127.0.0.1/a.m3u8\"}, {\"id\": \"b\", \"url\": \"http://127.0.0.1/b.m3u8\"}]},"
            + "\"routed\": {\"list\": [{\"id\": \"r\", \"url\": \"vaci://news\"}]}},"
            + "\"live\": {\"news\": \"livenor://http://127.0.0.1/news.m3u8#UA=HostPlayer/1.0\"},"
            + "\"timeshift\": {}}";
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        host = PluginHost.withChannels(CHANNELS);
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /** The host starts the plug-in on its main thread, where the P2P service binds only after the start's wait. */
    @Test
    public void theP2PServiceIsStartedOnceItBinds() throws Exception {
        assertTrue(host.runUntil(P2PManager.getInstance()::isConnected));
        // Clearing the manager's "spider" field and the started flag makes the second
        // PluginAdmin.start start the service anew. The flag must still be false when start
        // returns and become true only once the looper has run.
        ReflectionHelpers.setField(P2PManager.getInstance(), "spider", null);
        P2PService.started = false;
        PluginAdmin.start(RuntimeEnvironment.getApplication());
        assertFalse(P2PService.started);
        assertTrue(host.runUntil(() -> P2PService.started));
    }

    @Test
    public void playsTheFirstSourceOfTheChannel() throws Exception {
        host.controller.playChannel("two");
        // A plain http source comes with null headers.
        assertEquals("setVideoPath [http://127.0.0.1/a.m3u8, null]", host.await("setVideoPath"));
    }

    @Test
    public void followsTheLiveRedirectToTheSpiderLink() throws Exception {
        host.controller.playChannel("routed");
        assertEquals("setVideoPath [http://127.0.0.1/news.m3u8, {User-Agent= HostPlayer/1.0}]", host.await("setVideoPath"));
    }

    @Test
    public void unknownChannelTakesTheBundledStreams() throws Exception {
        host.controller.playChannel("bundled_news");
        // "bundled_news" is not in the channel file, yet the test expects a bundled address to
        // play.
        assertEquals("setVideoPath [http://127.0.0.1/bundled/news.m3u8, null]", host.await("setVideoPath"));
    }

    @Test
    public void unknownChannelWithNoBundledStreamsIsInvalid() throws Exception {
        host.controller.playChannel("nowhere");
        assertNotNull(host.await("onStreamInvalid"));
        assertNull(host.find("setVideoPath"));
    }

    @Test
    public void emptyChannelIdFetchesNothing() throws Exception {
        host.controller.playChannel("");
        // A condition that is already true idles the main looper once. Only onPlayStart, with no
        // arguments, may be recorded, so neither setVideoPath nor onStreamInvalid came.
        host.runUntil(() -> true);
        assertEquals("[onPlayStart []]", host.calls.toString());
    }
}
