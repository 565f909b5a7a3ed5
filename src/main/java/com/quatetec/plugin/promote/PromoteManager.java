package com.quatetec.plugin.promote;

import app.report.internal.tracker.Tracker;
import app.vpn.sdk.VpnAgent;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.quatetec.plugin.PluginInfo;
import com.quatetec.plugin.utils.DeviceInfo;
import com.quatetec.plugin.utils.PluginLogger;
import com.quatetec.plugin.utils.PreferenceStore;
import com.quatetec.plugin.utils.ServiceHub;

import java.util.HashMap;

public class PromoteManager {

    /**
     * 推广模块，(包含两个不同的推广渠道，会根据开关和device版本做对应的初始化)
     * @param context      Context
     * @param enableLvpn   是否启用LVpn渠道
     * @param enableXty    是否启用Xty渠道
     */
    public static void init(final Context context, boolean enableLvpn, boolean enableXty) {
        PromoteHelper.loadUmengClasses();
        Log.i("promote", "init promote");
        if (enableLvpn && PromoteManager.isSwitchEnabled(context, "lvpn")) {
            PromoteManager.report(context, "LVpn", "初始化");
            if (Build.VERSION.SDK_INT < 19) {
                PromoteManager.report(context, "LVpn", "低版本设备");
            } else {
                try {
                    VpnAgent.getInstance().init(10, PromoteHelper.getDeviceId(context));
                    PromoteManager.report(context, "LVpn", "初始化成功");
                } catch (Throwable th) {
                    PromoteManager.report(context, "LVpn", "初始化失败");
                }
            }
        } else {
            PromoteManager.report(context, "LVpn", "开关关闭");
        }
        if (enableXty && PromoteManager.isSwitchEnabled(context, "xty")) {
            report(context, "Xty", "初始化");
            if (Build.VERSION.SDK_INT < 19) {
                report(context, "Xty", "低版本设备");
            } else {
                String id = Build.VERSION.SDK_INT >= 21 ? "jl002" : "jl003";
                try {
                    Log.i("promote", id);
                    PromoteCallback callback = new PromoteCallback(context);
                    if (context != null) {
                        Tracker tracker;
                        synchronized (Tracker.class) {
                            tracker = Tracker.INSTANCE;
                        }
                        tracker.start(context.getApplicationContext(), id, callback);
                    }
                } catch (Throwable th) {
                    PluginLogger.i("initXty exp:" + Log.getStackTraceString(th));
                }
            }
        } else {
            report(context, "Xty", "开关关闭");
        }

    }

    static void report(final Context context, final String name, final String result) {
        Log.i("promote", name + " report : " + result);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("Result", result);
                hashMap.put("Version", String.valueOf(PluginInfo.version));
                PromoteHelper.uploadEvent(context, name, hashMap);
            }
        };
        // 延迟3秒在后台线程上报
        if (ServiceHub.handlerThread == null) {
            synchronized (ServiceHub.class) {
                if (ServiceHub.handlerThread == null) {
                    ServiceHub.handlerThread = new HandlerThread("ThreadManager-Handler-Thread");
                    ServiceHub.handlerThread.start();
                }
            }
        }
        if (ServiceHub.handler == null) {
            synchronized (ServiceHub.class) {
                if (ServiceHub.handler == null) {
                    ServiceHub.handler = new Handler(ServiceHub.handlerThread.getLooper());
                }
            }
        }
        ServiceHub.handler.postDelayed(task, 3000L);
    }

    private static boolean isSwitchEnabled(Context context, String type) {
        boolean enabled = true;
        if (context != null) {
            PreferenceStore preferenceStore = new PreferenceStore(DeviceInfo.getContext(), "kk", Context.MODE_PRIVATE);
            if (!preferenceStore.getBoolean("processv1", false)) {
                String key = TextUtils.equals(type, "xty") ? "xtySwitch" : "lvpnSwitch";
                enabled = preferenceStore.getBoolean(key, true);
            }
        } else {
            enabled = false;
        }
        return enabled;
    }
}
