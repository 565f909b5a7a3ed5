package com.quatetec.plugin.utils;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared background work: a thread pool for one-off tasks, and a handler thread for delayed ones
 * that its users create on first need.
 */
public class ServiceHub {
    public static HandlerThread handlerThread;
    public static Handler handler;

    public static class Holder {
        public static final Executor INSTANCE = Executors.newCachedThreadPool();
    }
}
