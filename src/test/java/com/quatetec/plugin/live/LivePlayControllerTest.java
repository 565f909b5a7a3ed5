/*
 * Drives LivePlayController through its public methods against the recorded player and checks the
 * setVideoPath addresses and other calls it makes. Load and buffer timeouts are reached by moving
 * Robolectric's main-looper clock with advance. Buffering and rendering events are fed in
 * directly, using Android MediaPlayer info codes 701, 702 and 3. seen holds how many setVideoPath
 * calls have already been consumed, and nextPath moves it forward.
 */
package com.quatetec.plugin.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quatetec.plugin.PluginHost;
import com.quatetec.plugin.j.strategy.StreamCycleStrategy;
import com.quatetec.plugin.settings.ConfigCache;
import com.quatetec.tvsdk.p2p.P2PService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each LivePlayController job from its public method, with the backend stand-in and a player
 * handed in as the host does.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayControllerTest {
    private PluginHost host;
    private LivePlayController player;
    private int seen;

    @Before
    public void setUp() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // "three" has three http sources, the third with no id, rate or definition, plus a
        // timeshift entry pointing at lb_three. "slow" starts with a vaci source that has to be
        // resolved. The lb_three window, in epoch seconds, runs from 100 s before setUp to 1000 s
        // after it.
        host = PluginHost.withChannels("{\"channels\": {"
                + "\"three\": {\"list\": ["
                + "{\"id\": \"a\", \"url\": \"http://127.0.0.1/a.m3u8\", \"name\": \"A\", \"rate\": 1.5, \"definition\": 3},"
                + "{\"id\": \"b\", \"url\": \"http://127.0.0.1/b.m3u8\", \"name\": \"B\", \"rate\": 1, \"definition\": 2},"
                + "{\"url\": \"http://127.0.0.1/c.m3u8\", \"name\": \"C\"}],"
                + "\"ts\": [{\"id\": \"t\", \"url\": \"vaci://lb_three\"}]},"
                + "\"slow\": {\"list\": [{\"url\": \"vaci://slow\"}, {\"url\": \"http://127.0.0.1/b.m3u8\"}]}},"
                + "\"live\": {}, \"timeshift\": {\"lb_three\": {\"url\": \"http://127.0.0.1/vod.m3u8\", \"start\": "
                + (now - 100) + ", \"end\": " + (now + 1000) + "}}}");
        player = host.controller;
        // The cycle count is static, so it is reset here; otherwise a count left by an earlier
        // test would change whether a source is reloaded or switched.
        StreamCycleStrategy.resetCycle();
    }

    @After
    public void tearDown() {
        host.backend.stop();
    }

    /** The address of the next setVideoPath the player got, after waiting for it. */
    private String nextPath() throws InterruptedException {
        // nextPath waits for a setVideoPath beyond seen and stores the new count. It returns the
        // text between "setVideoPath [" and the first comma, which is the address. If nothing new
        // arrives within ten seconds, it returns the previous address instead.
        host.runUntil(() -> count("setVideoPath") > seen);
        seen = count("setVideoPath");
        String last = last("setVideoPath");
        return last.substring("setVideoPath [".length(), last.indexOf(','));
    }

    private String last(String name) {
        String last = null;
        for (String call : host.calls) {
            if (call.startsWith(name + " ")) last = call;
        }
        return last;
    }

    private int count(String name) {
        int n = 0;
        for (String call : host.calls) {
            if (call.startsWith(name + " ")) n++;
        }
        return n;
    }

    private void advance(long millis) {
        // idleFor moves the looper clock forward and runs the delayed tasks falling due on the
        // way, so a 15 s timer fires without any real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void replaysTheCachedAddressOnlyWithConfigV2Open() throws Exception {
        player.playChannel("three");
        assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        player.switchToSource(1);
        assertEquals("http://127.0.0.1/b.m3u8", nextPath());
        // The replay with openConfigV2 off is expected to start at source a even though b reached
        // playback. With openConfigV2 on, the cached b is played.
        player.onStartPlayback();
        player.playChannel("three");
        assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        ConfigCache.putBoolean("openConfigV2", true);
        player.playChannel("three");
        assertEquals("http://127.0.0.1/b.m3u8", nextPath());
    }

    @Test
    public void selfBuiltChannelPlaysItsStoredUrls() throws Exception {
        // The stored addresses are comma-separated; the empty piece between the two commas is
        // expected to be dropped, which leaves two addresses.
        RuntimeEnvironment.getApplication().getSharedPreferences("Sb_Cn", Context.MODE_PRIVATE).edit()
                .putString("ss_selfbuild_1", "http://127.0.0.1/s1.m3u8,,http://127.0.0.1/s2.m3u8").commit();
        player.playChannel("ss_selfbuild_1");
        assertEquals("http://127.0.0.1/s1.m3u8", nextPath());
        assertEquals(Arrays.asList("http://127.0.0.1/s1.m3u8", "http://127.0.0.1/s2.m3u8"), player.getStreamInfo().get("urls"));
    }

    @Test
    public void backupUrlsAreUsedOnceInsteadOfAFetch() throws Exception {
        // The empty first backup entry is expected to be skipped. The backup list serves only one
        // play, so the second play of an unknown channel ends in onStreamInvalid.
        player.setBackupUrls(Collections.singletonMap("url", Arrays.asList("", "http://127.0.0.1/backup.m3u8")));
        player.playChannel("nowhere");
        assertEquals("http://127.0.0.1/backup.m3u8", nextPath());
        player.playChannel("nowhere");
        assertNotNull(host.await("onStreamInvalid"));
    }

    @Test
    public void timeShiftSeeksToThePosition() throws Exception {
        player.playTimeShift("three", 1234L);
        assertEquals("http://127.0.0.1/vod.m3u8", nextPath());
        assertTrue(host.calls.contains("updateTsPlayTime [1234]"));
        player.onStartPlayback();
        String seek = host.find("seekTo");
        assertNotNull(seek);
        // All non-digits are stripped to read the position in ms. The window opened 100 s before
        // setUp, so about 100000 is expected, with up to 10 s allowed for the test's own runtime.
        int position = Integer.parseInt(seek.replaceAll("\\D", ""));
        assertTrue(position >= 100000 && position < 110000);
        // a completion moves the position on once; the restarts after it keep it
        player.handleCompletion();
        assertEquals("http://127.0.0.1/vod.m3u8", nextPath());
        String resumed = last("updateTsPlayTime");
        assertNotEquals("updateTsPlayTime [1234]", resumed);
        for (int i = 0; i < 2; i++) {
            // Two errors restart the same address and keep the resumed time; the third is expected
            // to end the time shift with onPlayTimeShiftFail.
            player.onPlayerError(1, 0);
            assertEquals("http://127.0.0.1/vod.m3u8", nextPath());
            assertEquals(resumed, last("updateTsPlayTime"));
        }
        player.onPlayerError(1, 0);
        assertNotNull(host.await("onPlayTimeShiftFail"));
    }

    /** A source chosen while the previous one is still being resolved is not replaced by its late answer. */
    @Test
    public void aSwitchDropsTheAnswerOfTheParseBeforeIt() throws Exception {
        // A backlog-1 socket on a free local port acts as the live service. The accept on another
        // thread completes once the plug-in connects, and only then does the test switch sources.
        try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ExecutorService accept = Executors.newSingleThreadExecutor();
            Future<Socket> request = accept.submit(site::accept);
            // shutdown lets the executor's thread end after its single accept.
            accept.shutdown();
            ConfigCache.putString("liveUrl", "http://127.0.0.1:" + site.getLocalPort() + "/live");
            player.playChannel("slow");
            assertTrue(host.runUntil(request::isDone));
            player.switchToSource(1);
            assertEquals("http://127.0.0.1/b.m3u8", nextPath());
            try (Socket answer = request.get()) {
                // A redirect to late.m3u8 is sent only after the switch has played b. The
                // one-second runUntil that follows keeps idling the looper, so a late setVideoPath
                // would be seen.
                answer.getOutputStream().write("HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1/late.m3u8\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
            long end = System.currentTimeMillis() + 1000;
            host.runUntil(() -> System.currentTimeMillis() > end);
            assertEquals(seen, count("setVideoPath"));
        }
    }

    @Test
    public void switchesByHandWithWrapAndBounds() throws Exception {
        // Before any channel, switchToSource returns -100. With three sources, index 3 is out of
        // range and also returns -100, while a valid index returns 0. playPrevious from the first
        // source wraps to the last one.
        assertEquals(-100, player.switchToSource(0));
        player.playChannel("three");
        assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        player.playPrevious();
        assertEquals("http://127.0.0.1/c.m3u8", nextPath());
        player.playNext();
        assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        assertEquals(-100, player.switchToSource(3));
        assertEquals(0, player.switchToSource(1));
        assertEquals("http://127.0.0.1/b.m3u8", nextPath());
    }

    @Test
    public void loadTimeoutTakesTheNextSource() throws Exception {
        player.playChannel("three");
        assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        // A 15 s load without playback switches to b and reports playError with source index 0 and
        // reason loadtimeout.
        advance(15000);
        assertEquals("http://127.0.0.1/b.m3u8", nextPath());
        assertTrue(host.calls.contains("playError [three, 0, loadtimeout]"));
    }

    @Test
    public void longBufferingTakesTheNextSource() throws Exception {
        player.playChannel("three");
        assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        player.onStartPlayback();
        // 701 starts buffering; with no 702 to end it, 15 s of looper time gives "buffer timeout".
        player.onPlayerInfo(701, 0);
        advance(15000);
        assertEquals("http://127.0.0.1/b.m3u8", nextPath());
        assertTrue(host.calls.contains("playError [three, 0, buffer timeout]"));
    }

    @Test
    public void frequentBufferingTakesTheNextSource() throws Exception {
        player.playChannel("three");
        assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        player.onStartPlayback();
        // Three buffering episodes of 5 s each leave source a playing; a fourth one 5 s long
        // switches with "buffer frequent".
        for (int i = 0; i < 3; i++) {
            player.onPlayerInfo(701, 0);
            advance(5000);
            player.onPlayerInfo(702, 0);
        }
        assertEquals(1, count("setVideoPath"));
        player.onPlayerInfo(701, 0);
        advance(5000);
        assertEquals("http://127.0.0.1/b.m3u8", nextPath());
        assertTrue(host.calls.contains("playError [three, 0, buffer frequent]"));
    }

    @Test
    public void afterACycleLoadTimeoutReloadsTheDecoderFirst() throws Exception {
        player.playChannel("three");
        assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        // After one full cycle, the first load timeout reloads the same source with useHardPlayer,
        // and only the second timeout moves on to b.
        StreamCycleStrategy.addCycleCount();
        advance(15000);
        assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        assertTrue(host.calls.contains("useHardPlayer []"));
        advance(15000);
        assertEquals("http://127.0.0.1/b.m3u8", nextPath());
    }

    @Test
    public void completionResumesThriceThenSwitches() throws Exception {
        player.playChannel("three");
        assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        // Three completions replay a; the fourth switches to b.
        for (int i = 0; i < 3; i++) {
            player.handleCompletion();
            assertEquals("http://127.0.0.1/a.m3u8", nextPath());
        }
        player.handleCompletion();
        assertEquals("http://127.0.0.1/b.m3u8", nextPath());
    }

    @Test
    public void errorsCycleThroughSourcesUntilTheLimit() throws Exception {
        player.playChannel("three");
        nextPath();
        int errors = 0;
        // The cap of 30 keeps a broken run from looping forever. Each error waits for a new
        // address or onStreamInvalid.
        while (host.find("onStreamInvalid") == null && errors < 30) {
            int paths = count("setVideoPath");
            player.onPlayerError(1, -1004);
            errors++;
            host.runUntil(() -> count("setVideoPath") > paths || host.find("onStreamInvalid") != null);
        }
        // three cycles of three sources, each source after the first cycle reloaded once
        assertEquals(15, errors);
        // 3 errors in the first cycle plus 6 in each of two later cycles (reload, then switch)
        // gives 15. Integer division by 2 turns 6 recorded useHardPlayer calls into 3.
        assertEquals(3, Collections.frequency(host.calls, "useHardPlayer []") / 2);
    }

    @Test
    public void decoderChoiceReachesThePlayer() throws Exception {
        player.playChannel("three");
        nextPath();
        // Type 3 follows a plain play. Choosing option 1 restarts with useHardPlayer, and choosing
        // it again restarts nothing. reloadDecoder restarts with useSoftPlayer followed by
        // setMediaCodec [1].
        assertEquals(3, player.getDecoderType());
        player.changeDecoderOption(1);
        nextPath();
        assertTrue(host.calls.contains("useHardPlayer []"));
        int paths = count("setVideoPath");
        player.changeDecoderOption(1);
        assertEquals(paths, count("setVideoPath"));
        player.reloadDecoder();
        nextPath();
        // lastIndexOf + 1 reads the call recorded right after the latest useSoftPlayer.
        assertEquals("setMediaCodec [1]", host.calls.get(host.calls.lastIndexOf("useSoftPlayer []") + 1));
        player.saveDefaultDecoder(2);
        assertTrue(player.isDecoderReady());
        assertEquals(2, player.getDecoderIndex());
        player.changeDecoderOption(1);
        nextPath();
        for (int i = 0; i < 6; i++) {
            // Six rendering-start events (code 3) are sent first; the test expects the seventh to
            // add exactly one onPlay.
            player.onPlayerInfo(3, 0);
        }
        int plays = count("onPlay");
        player.onPlayerInfo(3, 0);
        assertEquals(plays + 1, count("onPlay"));
        player.setDecoderType(2);
        player.playNext();
        nextPath();
        // After setDecoderType(2), the next source's soft player is given codec 0 instead of 1.
        assertEquals("setMediaCodec [0]", host.calls.get(host.calls.lastIndexOf("useSoftPlayer []") + 1));
    }

    @Test
    public void streamInfoListsTheSources() throws Exception {
        // The info is null before any channel. A source without fields is listed with id "", the
        // lowest definition and rate "0.0". Rates come out as float text, so 1 reads "1.0".
        assertNull(player.getStreamInfo());
        player.playChannel("three");
        nextPath();
        Map<String, List<String>> info = player.getStreamInfo();
        assertEquals(Arrays.asList("源1", "源2", "源3"), info.get("title"));
        assertEquals(Arrays.asList("a", "b", ""), info.get("ids"));
        assertEquals(Arrays.asList("超清", "高清", "标清"), info.get("definitions"));
        assertEquals(Arrays.asList("1.5", "1.0", "0.0"), info.get("rates"));
    }

    @Test
    public void releaseStopsPlaybackAndTimers() throws Exception {
        player.playChannel("three");
        nextPath();
        player.releaseChannel();
        assertNull(player.getStreamInfo());
        // After releaseChannel, a minute of looper time brings no second setVideoPath, so its
        // timers are gone. After release, "bundled_news", which plays in StartTest, is expected to
        // end in onStreamInvalid.
        advance(60000);
        assertEquals(1, count("setVideoPath"));
        player.stopP2P();
        assertTrue(host.calls.contains("stopPlayback []"));
        player.release();
        player.playChannel("bundled_news");
        assertNotNull(host.await("onStreamInvalid"));
    }
}
