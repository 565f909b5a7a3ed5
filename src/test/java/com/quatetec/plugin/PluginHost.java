/*
 * Builds the host side of the plug-in for Robolectric tests: a BackendServer loaded from a channel
 * file, a P2PService binder registered for bindService, the plug-in started through PluginAdmin,
 * and a proxy player. The constructor then points the "stream", "liveUrl" and "vodUrl" settings at
 * the backend's address. Each player call is appended to calls, and find, await and runUntil poll
 * that list while running the main looper.
 */
package com.quatetec.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import backend.BackendServer;

import com.quatetec.plugin.live.LivePlayController;
import com.quatetec.plugin.live.PlayerBridge;
import com.quatetec.plugin.settings.ConfigCache;
import com.quatetec.tvsdk.p2p.P2PService;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Does the host app's part: the backend stand-in, the P2P service, the plug-in's start and a
 * player that records each call it gets as "name [args]".
 */
public class PluginHost {
    /**
     * A CopyOnWriteArrayList lets find and the tests iterate while new calls are appended, without
     * a ConcurrentModificationException.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final BackendServer backend;
    public final LivePlayController controller;

    public PluginHost(String channelFile) throws Exception {
        backend = new BackendServer(channelFile);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric answers a bindService for this component name in the host package with the
        // binder from a fresh P2PService's onBind(null).
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), "com.quatetec.tvsdk.p2p.P2PService"),
                new P2PService().onBind(null));
        controller = PluginAdmin.start(app);
        ConfigCache.putString("stream", backend.address() + "/streams");
        ConfigCache.putString("liveUrl", backend.address() + "/live");
        ConfigCache.putString("vodUrl", backend.address() + "/vod");
        PlayerBridge.setPlayer((PlayerBridge.Player) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlayerBridge.Player.class}, (proxy, method, args) -> {
                    // Arrays.toString renders each argument, so a call of setVideoPath(url, null)
                    // reads "setVideoPath [url, null]"; a call with no arguments has a null args
                    // array and is written as "[]".
                    calls.add(method.getName() + " " + (args == null ? "[]" : Arrays.toString(args)));
                    return null;
                }));
    }

    /**
     * The constructor takes only a file path, so the JSON text is first written to a temporary
     * file.
     */
    public static PluginHost withChannels(String json) throws Exception {
        Path file = Files.createTempFile("channels", ".json");
        Files.write(file, json.getBytes("UTF-8"));
        return new PluginHost(file.toString());
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle runs only the main-looper tasks that are due now; the 20 ms sleep between
            // rounds lets work on other threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        // A timeout returns false rather than throwing, so callers that ignore the result simply
        // carry on.
        return false;
    }

    /** The first call whose name is given, once it came. */
    public String await(String name) throws InterruptedException {
        // The result of runUntil is ignored, so after ten seconds without the call this returns
        // null.
        runUntil(() -> find(name) != null);
        return find(name);
    }

    public String find(String name) {
        for (String call : calls) {
            // The trailing space keeps "onPlay" from matching "onPlayStart".
            if (call.startsWith(name + " ")) {
                return call;
            }
        }
        return null;
    }
}
