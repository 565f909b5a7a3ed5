/*
 * Drives the plug-in through PluginHost and ReportHelper and checks the Channel_play and
 * Stream_play events that reach DataUploader.events, each holding its entries as a JSON array
 * under datas. setUp drops the report singletons and the static click time, so each test builds
 * them anew; startPlugin then starts the host with CHANNELS and sets the channel name. playTo
 * waits for the next setVideoPath, and advance moves the main looper's clock, which the report
 * classes read as their time. Reports are held until exit or until ten are pending.
 */
package com.quatetec.plugin.utils.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import api.live.Stream;

import com.norrovex.base.data.DataUploader;
import com.quatetec.plugin.PluginHost;
import com.quatetec.plugin.utils.hardware.CpuInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Channel_play and Stream_play as they reach the analytics stand-in. The report classes are
 * instrumented so that their System.currentTimeMillis is Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quatetec.plugin.utils.device")
public class PlayReportsTest {
    /**
     * Channel three has sources a (rate 1.5) and b plus the time-shift source t, whose vaci link
     * names lb_three; broken lists an unplayable x before a, so playing it fails once before a
     * plays.
     */
    private static final String CHANNELS = "{\"channels\": {\"three\": {\"list\": ["
            + "{\"id\": \"a\", \"url\": \"http://127.0.0.1/a.m3u8\", \"rate\": 1.5},"
            + "{\"id\": \"b\", \"url\": \"http://127.0.0.1/b.m3u8\"}], \"ts\": [{\"id\": \"t\", \"url\": \"vaci://lb_three\"}]},"
            + "\"broken\": {\"list\": [{\"id\": \"x\", \"url\": \"nowhere://x\"}, {\"id\": \"a\", \"url\": \"http://127.0.0.1/a.m3u8\"}]}},"
            + "\"live\": {}, \"timeshift\": {\"lb_three\": {\"url\": \"http://127.0.0.1/vod.m3u8\", \"start\": 1, \"end\": 9999999999}}}";
    private static final Stream.Source A = Stream.Source.newBuilder().setSourceId("a").setUrl("http://127.0.0.1/a.m3u8").build();
    /**
     * A and B are handed straight to ReportHelper in the last two tests, without going through the
     * host's player.
     */
    private static final Stream.Source B = Stream.Source.newBuilder().setSourceId("b").setUrl("tvbus://b").build();

    private final Application app = RuntimeEnvironment.getApplication();
    private PluginHost host;

    /**
     * The report singletons keep the Application of the test that made them, and Robolectric
     * gives each test a new one; they are dropped so that each test starts the plug-in afresh.
     */
    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{ReportHelper.class, ReportManager.class, StreamReporter.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // lastClickTime is static, so a click time left by an earlier test could feed into this
        // test's timings.
        ReportManager.lastClickTime = 0;
        DataUploader.events.clear();
    }

    @After
    public void tearDown() {
        if (host != null) host.backend.stop();
    }

    private void startPlugin() throws Exception {
        host = PluginHost.withChannels(CHANNELS);
        // This channelName is what Channel_play carries as channelName, Three in the first test.
        ReportHelper.getInstance().setParams(Collections.singletonMap("channelName", "Three"));
    }

    private static void advance(long millis) {
        // idleFor runs due main-looper tasks and moves Robolectric's clock by millis; with the
        // package instrumented the reports time by that clock, so advance(100) between two calls
        // becomes a 100 ms stage.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The entries of each event of that name, in order. */
    private static List<JSONArray> sent(String name) throws Exception {
        List<JSONArray> batches = new ArrayList<>();
        for (DataUploader.Event event : DataUploader.events) {
            // Each event keeps its entries as a JSON string under datas, so one batch of ten
            // becomes one array of ten.
            if (event.name.equals(name)) batches.add(new JSONArray(event.params.get("datas")));
        }
        return batches;
    }

    private static JSONArray only(String name) throws Exception {
        List<JSONArray> batches = sent(name);
        assertEquals(1, batches.size());
        return batches.get(0);
    }

    private static String field(JSONArray entries, String key) {
        List<String> values = new ArrayList<>();
        // A missing key reads as -, so three entries where only the last has a reason give
        // -,-,退出应用.
        for (int i = 0; i < entries.length(); i++) values.add(entries.optJSONObject(i).optString(key, "-"));
        return String.join(",", values);
    }

    private void playTo(String path) throws Exception {
        // Counting setVideoPath calls first makes runUntil wait for a new one rather than stop on
        // an earlier play; only the newest call's URL is checked.
        int before = paths().size();
        host.runUntil(() -> paths().size() > before);
        List<String> all = paths();
        assertTrue(all.get(all.size() - 1).startsWith("setVideoPath [" + path + ","));
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (String call : host.calls) if (call.startsWith("setVideoPath ")) paths.add(call);
        return paths;
    }

    @Test
    public void playedChannelIsReportedWithTheDeviceOnExit() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB total and 1 GiB free come back as memoryMax 3072 and memoryLeft 1024, in
        // megabytes.
        memory.totalMem = 3L << 30;
        memory.availMem = 1L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // With the shadow's 4096-byte blocks, 8192 blocks are 32 MiB and 2048 available blocks are
        // 8 MiB, which the report gives as DiskMax 32 and DiskAvailable 8.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8192, 4096, 2048);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the shadow leaves the name unset
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5.0";
        startPlugin();

        host.controller.playChannel("three");
        playTo("http://127.0.0.1/a.m3u8");
        // onStartPlayback marks the stream as played, so both events have playSuc true and the
        // stream entry has no reason, unlike the unplayed last stream of the next test.
        host.controller.onStartPlayback();
        ReportHelper.getInstance().exit();

        JSONObject channel = only("Channel_play").getJSONObject(0);
        assertEquals("three", channel.getString("channelId"));
        assertEquals("Three", channel.getString("channelName"));
        assertTrue(channel.getBoolean("playSuc"));
        JSONObject stream = channel.getJSONArray("streams").getJSONObject(0);
        // streamIndex is 1 for a, the first source in the list.
        assertEquals("a 1 true http", stream.getString("streamId") + " " + stream.getInt("streamIndex") + " "
                + stream.getBoolean("playSuc") + " " + stream.getString("type"));
        assertEquals("32", channel.getString("DiskMax"));
        assertEquals("8", channel.getString("DiskAvailable"));
        JSONObject entry = only("Stream_play").getJSONObject(0);
        assertEquals("three a HTTP true http://127.0.0.1/a.m3u8", entry.getString("channelId") + " " + entry.getString("streamId")
                + " " + entry.getString("type") + " " + entry.getBoolean("playSuc") + " " + entry.getString("playUrl"));
        assertFalse(entry.has("reason"));
        // CPU values come from the machine running the test, so they are compared with CpuInfo's
        // own reading; a null hardware becomes the string null on both sides.
        CpuInfo.CpuReport cpu = CpuInfo.readCpuInfo();
        for (JSONObject json : new JSONObject[]{channel, entry}) {
            assertEquals("3072 1024 WIFI 2.5.0", json.getString("memoryMax") + " " + json.getString("memoryLeft") + " "
                    + json.getString("netType") + " " + json.getString("versionName"));
            assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(), json.getString("appName"));
            assertEquals(cpu.cpuCount, json.getInt("CpuPs"));
            assertEquals(String.valueOf(cpu.hardware), json.optString("CpuHardware", "null"));
        }
    }

    /**
     * A played channel (here a time-shift) is queued at once. A switch, quick or slow, drops a
     * channel that did not play (both sides of the one-second rule), and so does a failed source;
     * a manual switch queues it; exit sends the current one with 退出应用. A stream entry keeps
     * the reason it was left for, else gets 换台 on a switch and 退出应用 on exit.
     */
    @Test
    public void exitSendsWhatIsPendingWithItsReasons() throws Exception {
        startPlugin();
        // The time-shift plays vod.m3u8 and is started, so its channel is queued as played, with
        // stream t of type vaci.
        host.controller.playTimeShift("three", 1234L);
        playTo("http://127.0.0.1/vod.m3u8");
        host.controller.onStartPlayback();
        // Three is played twice without starting and left once at once and once after 1000 ms;
        // both times the channel is dropped and stream a ends with 换台.
        for (long wait : new long[]{0, 1000}) {
            host.controller.playChannel("three");
            playTo("http://127.0.0.1/a.m3u8");
            advance(wait);
        }
        host.controller.playChannel("three");
        playTo("http://127.0.0.1/a.m3u8");
        // A manual switch to source 1 ends a with 手动换源 and queues channel three, though nothing
        // played.
        host.controller.switchToSource(1);
        playTo("http://127.0.0.1/b.m3u8");
        host.controller.playChannel("broken");
        playTo("http://127.0.0.1/a.m3u8");
        host.controller.playChannel("three");
        playTo("http://127.0.0.1/a.m3u8");
        assertTrue(DataUploader.events.isEmpty());
        ReportHelper.getInstance().exit();

        // The channels are the time-shift, the manually switched three and the last three with
        // 退出应用; broken and the two unstarted threes are absent.
        JSONArray channels = only("Channel_play");
        assertEquals("true,false,false", field(channels, "playSuc"));
        assertEquals("-,-,退出应用", field(channels, "reason"));
        JSONObject timeShift = channels.getJSONObject(0).getJSONArray("streams").getJSONObject(0);
        assertEquals("t vaci true", timeShift.getString("streamId") + " " + timeShift.getString("type") + " " + timeShift.getBoolean("playSuc"));
        JSONArray streams = only("Stream_play");
        // Stream entries follow play order: t, the three a's, b, x, broken's a and the last a.
        assertEquals("t,a,a,a,b,x,a,a", field(streams, "streamId"));
        assertEquals("true,false,false,false,false,false,false,false", field(streams, "playSuc"));
        assertEquals("-,换台,换台,手动换源,换台,获取播放地址失败，下一个,换台,退出应用", field(streams, "reason"));
        assertEquals("-,-,-,-,-,empty ===nowhere://x,-,-", field(streams, "errorUrl"));
    }

    @Test
    public void tenPendingGoOutTogetherAndTheCountersPersist() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("stream_report", Context.MODE_PRIVATE);
        // The counters start at 4 and 7, so the test can see that sending a batch moves each by
        // one, to 5 and 8.
        prefs.edit().putInt("k_channel_rp", 4).putInt("k_stream_rp", 7).commit();
        startPlugin();
        ReportHelper helper = ReportHelper.getInstance();
        // Each round reports channel ci as played with source A and then switches; the tenth
        // reportPlaySuccess sends all ten channels, and the tenth onChannelSwitch sends all ten
        // streams.
        for (int i = 1; i <= 10; i++) {
            helper.setPlayUrl("c" + i);
            helper.addSource(A, 0);
            helper.setPlayAddress(0, 0, 0, "http://127.0.0.1/a.m3u8");
            helper.reportPlaySuccess(null, A);
            assertEquals(i < 10 ? 0 : 1, sent("Channel_play").size());
            helper.onChannelSwitch();
            assertEquals(i < 10 ? 0 : 1, sent("Stream_play").size());
        }
        assertEquals("c1,c2,c3,c4,c5,c6,c7,c8,c9,c10", field(only("Channel_play"), "channelId"));
        assertEquals("c1,c2,c3,c4,c5,c6,c7,c8,c9,c10", field(only("Stream_play"), "channelId"));
        assertEquals(5, prefs.getInt("k_channel_rp", 0));
        assertEquals(8, prefs.getInt("k_stream_rp", 0));
        // exit after a full batch finds nothing pending, so the counts stay at one.
        helper.exit();
        assertEquals(1, sent("Channel_play").size());
        assertEquals(1, sent("Stream_play").size());
    }

    @Test
    public void stagesAndLoadingAreTimedBetweenTheCalls() throws Exception {
        startPlugin();
        ReportHelper helper = ReportHelper.getInstance();
        // Each gap between two calls comes back as one stage: click to setPlayUrl 100, to
        // startSourceSelect 200, to setPlayAddress 300, to onAutoSwitch 400, to the second
        // setPlayAddress 500 and to reportPlaySuccess 600; 总耗时 is their sum, 2100, without the 700
        // after release.
        helper.triggerClick();
        advance(100);
        helper.setPlayUrl("c");
        advance(200);
        helper.startSourceSelect();
        helper.addSource(A, 0);
        advance(300);
        helper.setPlayAddress(0, 1, 2, "http://127.0.0.1/a.m3u8");
        advance(400);
        // onAutoSwitch ends A with reason 加载超时 and failTime 400 before B is added at index 1.
        helper.onAutoSwitch("加载超时");
        helper.addSource(B, 1);
        advance(500);
        // Only the first argument differs from A's call, and playerType is the only checked player
        // field that differs between the two streams.
        helper.setPlayAddress(3, 1, 2, "tvbus://b");
        advance(600);
        helper.reportPlaySuccess(null, B);
        helper.release();
        // The 700 ms between release and completeEntry becomes B's bufferTime, with bufferCount 1.
        advance(700);
        helper.completeEntry();
        helper.exit();

        JSONObject channel = only("Channel_play").getJSONObject(0);
        StringBuilder stages = new StringBuilder();
        JSONArray list = channel.getJSONArray("stages");
        for (int i = 0; i < list.length(); i++) {
            stages.append(list.getJSONObject(i).getString("stage")).append(' ').append(list.getJSONObject(i).getLong("time")).append(';');
        }
        assertEquals("点击到播放 100;请求节目源 200;解析播放地址 300;播放失败耗时 400;自动换源解析播放地址 500;播放耗时 600;总耗时 2100;",
                stages.toString());
        JSONArray streams = channel.getJSONArray("streams");
        assertEquals("400,-", field(streams, "failTime"));
        assertEquals("-,600", field(streams, "loadingTime"));
        assertEquals("系统解码,智能解码", field(streams, "playerType"));
        JSONArray entries = only("Stream_play");
        assertEquals("加载超时,-", field(entries, "reason"));
        assertEquals("-,600", field(entries, "loadingTime"));
        assertEquals("-,1", field(entries, "bufferCount"));
        assertEquals("-,700", field(entries, "bufferTime"));
        assertEquals("系统解码,智能解码", field(entries, "playerType"));
        assertEquals("DSJ硬解 DSJ软解", entries.getJSONObject(0).getString("userType") + " " + entries.getJSONObject(0).getString("specType"));
    }
}
