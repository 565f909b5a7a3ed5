/*
 * Stops the plugin through PluginAdmin.stopFromAct when an activity whose class name contains
 * "SSHomeActivity" pauses. The start, resume, pause and stop callbacks return early for activities
 * whose class name contains "PermissionActivity". The create, save-state and destroy callbacks do
 * nothing.
 */
package com.quatetec.plugin.utils.device;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quatetec.plugin.PluginAdmin;

/**
 * 页面生命周期监听
 */
public class ActivityWatcher implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        if (isPermissionActivity(activity)) {
            return;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (isPermissionActivity(activity)) {
            return;
        }

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        if (isPermissionActivity(activity)) {
            return;
        }
        String actName = activity.getClass().getName();
        // This is a substring test on the fully qualified class name, so any class whose name
        // includes SSHomeActivity triggers the stop.
        if (actName.contains("SSHomeActivity")){
            //首页暂停时停止插件
            PluginAdmin.stopFromAct();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        if (isPermissionActivity(activity)) {
            return;
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }


    /**
     * Matches any class whose full name contains PermissionActivity, including package segments. A
     * null activity gives false, so callers go on to their normal handling.
     */
    private boolean isPermissionActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        String name = activity.getClass().getName();
        return name.contains("PermissionActivity");
    }


}
