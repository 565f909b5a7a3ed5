/*
 * Drives the promotion code under Robolectric. load() points the JVM's HTTP proxy at a PluginHost
 * backend that serves an adJson, lets PromoteHelper.loadRemoteConfig store four switches in the
 * "kk" preferences, and switches() reads them back in a fixed order. init() runs
 * PromoteManager.init, advances the ServiceHub handler thread's looper by a chosen time, and
 * prints the DataUploader events posted so far. Shadows that make the VPN agent and tracker fail
 * exercise the failure reports, and the device-id tests poll a file on external storage. setUp and
 * tearDown reset the static state the tests share.
 */
package com.quatetec.plugin.promote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import app.report.ResultListener;
import app.report.internal.tracker.Tracker;
import app.vpn.sdk.VpnAgent;

import com.norrovex.base.data.DataUploader;
import com.quatetec.plugin.PluginHost;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.ServiceHub;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Promotion: the switches from adJson.txt, the SDK starts and their reports, the device id.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences kk = app.getSharedPreferences("kk", 0);
    private PluginHost host;
    private String proxyHost;
    private String proxyPort;

    @Before
    public void setUp() {
        // Saved so tearDown can put back whatever proxy the JVM had, since load() overwrites these
        // process-wide properties.
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        DeviceInfo.setContext(app);
        // DataUploader.events and the ServiceHub handler fields are static, so they are cleared
        // here; reportsAfter reads ServiceHub.handlerThread only after PromoteManager.init has
        // run, so it relies on init setting it again.
        DataUploader.events.clear();
        ServiceHub.handlerThread = null;
        ServiceHub.handler = null;
    }

    @After
    public void tearDown() {
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        // Only tests that built a PluginHost have a backend to stop.
        if (host != null) {
            host.backend.stop();
        }
    }

    private static void restore(String key, String value) {
        // A null means the property was unset before the test; System.setProperty rejects a null
        // value, so the property is cleared instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static String json(String text) {
        // Lets JSON be written with single quotes inside Java strings, so no value given here may
        // itself hold an apostrophe.
        return text.replace('\'', '"');
    }

    /** Starts the plug-in with a backend serving the given adJson and loads the switches through it. */
    private void load(String adJson, String vip) throws Exception {
        // With a null adJson the key is left out, giving {"channels": {}}, the case where no
        // adJson can be read.
        host = PluginHost.withChannels(json("{'channels': {}" + (adJson == null ? "" : ", 'adJson': " + adJson) + "}"));
        // The helper's HTTP request goes through this proxy to the backend's own port on the
        // loopback address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(host.backend.port()));
        Map<String, String> config = new HashMap<>();
        config.put("marketChannelName", "hw");
        config.put("vip", vip);
        PromoteHelper.loadRemoteConfig(config);
        // xtySwitch is taken as the sign that the switches were written; a false from runUntil
        // fails the test here instead of letting it read stale values.
        assertTrue(host.runUntil(() -> kk.contains("xtySwitch")));
    }

    private String switches() {
        // The order is kkSwitch, kkStart, lvpnSwitch, xtySwitch, and a missing key reads as false.
        return kk.getBoolean("kkSwitch", false) + " " + kk.getBoolean("kkStart", false) + " "
                + kk.getBoolean("lvpnSwitch", false) + " " + kk.getBoolean("xtySwitch", false);
    }

    /**
     * With channel hw and the default Robolectric package, kkswitch matches by its package and
     * kkstart by channel. lvpn also matches by channel, because its mod list excludes only the
     * model other of brand robolectric. xtynew fails because it asks for channel xm. This gives
     * true true true false.
     */
    static final String AD_JSON = "{'kkswitch': {'channel': ['*'], 'pkg': ['org.robolectric.default'], 'vs': [0, 9]},"
            + " 'kkstart': {'channel': ['hw'], 'pkg': ['*'], 'vs': [0, 9]},"
            + " 'lvpn': {'channel': ['hw'], 'pkg': ['*'], 'vs': [0, 9], 'mod': {'robolectric': ['other']}},"
            + " 'xtynew': {'channel': ['xm'], 'pkg': ['*'], 'vs': [0, 9]}}";

    @Test
    public void loadRemoteConfigSavesTheSwitchesOfAdJson() throws Exception {
        load(AD_JSON, "false");
        assertEquals("true true true false", switches());
    }

    @Test
    public void vipGetsNoKkStart() throws Exception {
        load(AD_JSON, "true");
        // vip true turns only kkStart off and leaves the other three switches as in the previous
        // test.
        assertEquals("true false true false", switches());
    }

    @Test
    public void unreadableConfigTurnsAllOff() throws Exception {
        // Setting three switches to true first shows that a config without adJson writes false
        // over them rather than leaving the old values.
        kk.edit().putBoolean("kkSwitch", true).putBoolean("kkStart", true).putBoolean("lvpnSwitch", true).commit();
        load(null, "false");
        assertEquals("false false false false", switches());
    }

    @Test
    public void checkAdConfigMatchesListsAndVersionRange() throws Exception {
        // Version code 5 lies inside [1, 9] and on both ends of [5, 5], so the bounds of vs are
        // inclusive, while [6, 9] and [1, 4] miss it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
        String pkg = app.getPackageName();
        assertTrue(check("{'channel': ['hw'], 'pkg': ['*'], 'vs': [5, 5]}", "hw", pkg));
        // A '*' in channel matches any channel, here xm, and pkg can name the package exactly.
        assertTrue(check("{'channel': ['*'], 'pkg': ['" + pkg + "'], 'vs': [1, 9]}", "xm", pkg));
        assertFalse(check("{'channel': ['hw'], 'pkg': ['*'], 'vs': [1, 9]}", "xm", pkg));
        assertFalse(check("{'channel': ['*'], 'pkg': ['other'], 'vs': [1, 9]}", "hw", pkg));
        // A config missing channel here, or missing vs in the last case, fails instead of matching
        // everything.
        assertFalse(check("{'pkg': ['*'], 'vs': [1, 9]}", "hw", pkg));
        assertFalse(check("{'channel': ['*'], 'pkg': ['*'], 'vs': [6, 9]}", "hw", pkg));
        assertFalse(check("{'channel': ['*'], 'pkg': ['*'], 'vs': [1, 4]}", "hw", pkg));
        assertFalse(check("{'channel': ['*'], 'pkg': ['*']}", "hw", pkg));
    }

    @Test
    public void checkAdConfigExcludesTheBrandModels() throws Exception {
        String rest = "'channel': ['*'], 'pkg': ['*'], 'vs': [0, 9], 'mod': ";
        String pkg = app.getPackageName();
        // mod maps a brand to the models it excludes. The brand and model both read robolectric
        // under these tests, so listing that model or '*' rejects the device, while lists that
        // name other models or other brands leave it in.
        assertFalse(check("{" + rest + "{'robolectric': ['robolectric']}}", "hw", pkg));
        assertFalse(check("{" + rest + "{'robolectric': ['*']}}", "hw", pkg));
        assertTrue(check("{" + rest + "{'robolectric': ['other'], 'other': ['*']}}", "hw", pkg));
    }

    private static boolean check(String config, String channel, String pkg) throws Exception {
        return PromoteHelper.checkAdConfig(new JSONObject(json(config)), channel, pkg);
    }

    /** Starts the promotion SDKs and gives back the reports sent once the given time passed. */
    private String init(boolean lvpn, boolean xty, long millis) {
        PromoteManager.init(app, lvpn, xty);
        return reportsAfter(millis);
    }

    private String reportsAfter(long millis) {
        // idleFor runs only the tasks posted to the handler thread's looper that fall due within
        // millis, and repeated calls move the same clock forward: 2999 then 1 gives 3000.
        shadowOf(ServiceHub.handlerThread.getLooper()).idleFor(Duration.ofMillis(millis));
        StringBuilder reports = new StringBuilder();
        for (DataUploader.Event event : DataUploader.events) {
            // Each event becomes its name, Result and Version followed by "; ", so an empty string
            // means no reports yet.
            reports.append(event.name).append(' ').append(event.params.get("Result"))
                    .append(' ').append(event.params.get("Version")).append("; ");
        }
        return reports.toString();
    }

    @Test
    public void initStartsTheSdksAndReportsThreeSecondsLater() throws Exception {
        host = PluginHost.withChannels("{}");
        kk.edit().putBoolean("lvpnSwitch", true).putBoolean("xtySwitch", true).commit();
        // Nothing is sent at 2999 ms and both SDKs report one millisecond later, so the delay is
        // exactly 3000 ms.
        assertEquals("", init(true, true, 2999));
        assertEquals("LVpn 初始化 1; LVpn 初始化成功 1; Xty 初始化 1; Xty 初始化成功 1; ", reportsAfter(1));
    }

    @Test
    public void initReportsSwitchOffAndOldDevice() throws Exception {
        host = PluginHost.withChannels("{}");
        kk.edit().putBoolean("lvpnSwitch", false).putBoolean("xtySwitch", true).commit();
        // LVpn is off by its stored switch although init asks for it, and Xty is off by the init
        // argument although its switch is on: either condition alone gives the switch-off report.
        assertEquals("LVpn 开关关闭 1; Xty 开关关闭 1; ", init(true, false, 3000));
        DataUploader.events.clear();
        kk.edit().putBoolean("lvpnSwitch", true).commit();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT 18 makes both SDKs send a low-version report after their init report; the
        // finally puts the static value back so later tests see the real one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            assertEquals("LVpn 初始化 1; LVpn 低版本设备 1; Xty 初始化 1; Xty 低版本设备 1; ", init(true, true, 3000));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Robolectric shadow that makes VpnAgent.init throw, which LVpn reports as a failed start.
     */
    @Implements(VpnAgent.class)
    public static class FailingVpnAgent {
        @Implementation
        protected void init(int type, String deviceId) {
            throw new IllegalStateException("vpn");
        }
    }

    /**
     * Shadow of Tracker.start that calls the listener's onError; Xty adds the message after its
     * failure text, seen as "tracker" in the expected report.
     */
    @Implements(Tracker.class)
    public static class FailingTracker {
        @Implementation
        protected void start(Context context, String id, ResultListener listener) {
            listener.onError("tracker");
        }
    }

    /**
     * instrumentedPackages is needed because Robolectric applies shadows only to classes it
     * instruments, and these SDK packages are not among its defaults.
     */
    @Test
    @Config(shadows = {FailingVpnAgent.class, FailingTracker.class},
            instrumentedPackages = {"app.vpn.sdk", "app.report.internal.tracker"})
    public void initReportsAFailedStart() throws Exception {
        host = PluginHost.withChannels("{}");
        String reports = init(true, true, 3000);
        // startsWith allows further reports after these four.
        assertTrue(reports, reports.startsWith("LVpn 初始化 1; LVpn 初始化失败 1; Xty 初始化 1; Xty 初始化失败: tracker 1"));
    }

    private File idFile() {
        return new File(Environment.getExternalStorageDirectory(), "ffu/ffu.txt");
    }

    private String awaitIdFile() throws Exception {
        // Polls every 20 ms for up to 10 s because the id file is written after getDeviceId
        // returns; a file still empty after that reads as an empty string, and a missing one makes
        // the read throw.
        long end = System.currentTimeMillis() + 10000;
        while (idFile().length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return new String(Files.readAllBytes(idFile().toPath()), "UTF-8");
    }

    @Test
    public void getDeviceIdMakesStoresAndWritesOne() throws Exception {
        String id = PromoteHelper.getDeviceId(app);
        // A new id is 32 lowercase hex characters, stored under oId in count_shop_tip and written
        // to the file.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, app.getSharedPreferences("count_shop_tip", 0).getString("oId", ""));
        assertEquals(id, awaitIdFile());
    }

    @Test
    public void getDeviceIdReadsTheFileElseTheStoredId() throws Exception {
        app.getSharedPreferences("count_shop_tip", 0).edit().putString("oId", "stored").commit();
        // With no file, the stored id is returned and copied to the file; once the file holds
        // another value, the file takes precedence over the preference.
        assertEquals("stored", PromoteHelper.getDeviceId(app));
        assertEquals("stored", awaitIdFile());
        Files.write(idFile().toPath(), "filed".getBytes("UTF-8"));
        assertEquals("filed", PromoteHelper.getDeviceId(app));
    }
}
