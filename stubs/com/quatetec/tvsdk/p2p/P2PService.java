/*
 * Stand-in for the host app's P2P service, which the plug-in binds to by this class name. It
 * answers crawl with a local address computed from the link and keeps the links it is playing,
 * and whether it was started, so a run can see a play start and stop.
 */
package com.quatetec.tvsdk.p2p;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.quatetec.plugin.p2p.IP2PSpider;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class P2PService extends Service {
    public static final Set<String> playing = ConcurrentHashMap.newKeySet();
    public static volatile boolean started;

    private final IP2PSpider.Stub binder = new IP2PSpider.Stub() {
        @Override
        public String crawl(String url) {
            playing.add(url);
            return "http://127.0.0.1:8906/p2p/" + Integer.toHexString(url.hashCode()) + ".m3u8";
        }

        @Override
        public void setTimeout(long timeout) {
        }

        @Override
        public void shutDown() {
            started = false;
            playing.clear();
        }

        @Override
        public void startUp() {
            started = true;
        }

        @Override
        public void stopPlay(String key) {
            playing.remove(key);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
