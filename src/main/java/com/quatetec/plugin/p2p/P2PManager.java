package com.quatetec.plugin.p2p;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.PluginLogger;

import java.io.BufferedReader;
import java.io.FileReader;

public class P2PManager implements ServiceConnection, IP2PManager {
    private static final String logTag = P2PManager.class.getSimpleName();
    private static final P2PManager INSTANCE = new P2PManager();

    private Context context;
    private IP2PSpider spider;
    private final Object lock = new Object();
    private int restartCount = 0;
    private boolean startPending;

    private P2PManager() {
    }

    private void connectToService(boolean needRestart) {
        if (spider == null && context != null) {
            try {
                Intent intent = new Intent();
                // 判断是否应该使用兼容服务，如果包含兼容服务就用兼容服务，否则用原来的P2P服务
                if (shouldUseCompatService()) {
                    intent.setClassName(context.getPackageName(), "com.quatetec.tvsdk.p2p.P2PServiceCompat");
                } else {
                    intent.setClassName(context.getPackageName(), "com.quatetec.tvsdk.p2p.P2PService");
                }
                intent.putExtra("restart", needRestart);
                context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            } catch (Throwable e) {
                PluginLogger.e(logTag, "connectToService", e);
            }
        }
    }

    public static P2PManager getInstance() {
        return INSTANCE;
    }

    @Override
    public String crawl(String url) {
        if (!isConnected()) {
            PluginLogger.e(logTag, "P2PService is not connected on crawl");
            return "";
        }

        try {
            return spider.crawl(url);
        } catch (RemoteException e) {
            PluginLogger.e(logTag, "crawl", e);
        }

        return "";
    }

    @Override
    public boolean isConnected() {
        return spider != null;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        spider = IP2PSpider.Stub.asInterface(iBinder);
        PluginLogger.i(logTag, "onServiceConnected connected OK!");
        // A startUp that gave up waiting for the connection starts the service now.
        if (startPending) {
            startPending = false;
            try {
                spider.startUp();
            } catch (RemoteException e) {
                PluginLogger.e(logTag, "startUp", e);
            }
        }
        try {
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Throwable th) {
            PluginLogger.i(logTag, "P2PManager notifyAll:" + th.getMessage());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        PluginLogger.i(logTag, "onServiceDisconnected");
        spider = null;
        restartCount++;
        if (restartCount <= 5) {
            PluginLogger.i(logTag, "Service restart times: " + restartCount);
            connectToService(true);
        }
    }

    @Override
    public void setTimeout(long timeout) {
        if (!isConnected()) {
            PluginLogger.e(logTag, "P2PService is not connected on setTimeout");
            return;
        }

        try {
            spider.setTimeout(timeout);
        } catch (RemoteException e) {
            PluginLogger.e(logTag, "setTimeout", e);
        }
    }

    @Override
    public void shutDown() {
        if (spider != null && context != null) {
            try {
                spider.shutDown();
                context.unbindService(this);
                spider = null;
            } catch (Throwable e) {
                PluginLogger.e(logTag, "shutDown", e);
            }
        }
    }

    @Override
    public void startUp(Context context) {
        this.context = context;

        connectToService(false);
        if (!isConnected()) {
            try {
                synchronized (lock) {
                    lock.wait(1000);
                }
            } catch (InterruptedException e) {
                PluginLogger.i(logTag, "waitForConnected:" + e.getMessage());
            }
            PluginLogger.i(logTag, "waitForConnected finish");
        }

        if (spider != null) {
            try {
                spider.startUp();
            } catch (RemoteException e) {
                PluginLogger.e(logTag, "startUp", e);
            }
        }
        startPending = spider == null;
    }

    @Override
    public void stopPlay(String key) {
        if (!isConnected()) {
            PluginLogger.e(logTag, "P2PService is not connected on stopPlay");
            return;
        }

        try {
            spider.stopPlay(key);
        } catch (RemoteException e) {
            PluginLogger.e(logTag, "stopPlay", e);
        }
    }

    private boolean shouldUseCompatService() {
        // 如果不包含兼容服务，就直接使用原生P2P服务
        boolean result = false;
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (ServiceInfo service : services) {
                    if ("com.quatetec.tvsdk.p2p.P2PServiceCompat".equals(service.name)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (result) {
            // 如果包含了兼容服务，但又和原进程不一致，就使用原生P2P服务
            boolean isMainProcess = true;
            BufferedReader cmdlineReader = null;
            try {
                cmdlineReader = new BufferedReader(new FileReader("/proc/" + Process.myPid() + "/cmdline"));
                String cmdline = cmdlineReader.readLine().trim();
                isMainProcess = context.getPackageName().equals(cmdline);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                CryptoUtils.closeQuietly(cmdlineReader);
            }
            if (isMainProcess) {
                String model = Build.MODEL;
                if ("长虹智能电视".equals(model) || "C3000i".equals(model)) {
                    // 如果是长虹的，一律返回false用原生p2p服务
                    result = false;
                } else {
                    // 如果是其他的，一律返回true用P2PCompat
                    result = true;
                }
            } else {
                result = false;
            }

        }
        return result;
    }
}
