package com.quatetec.plugin.live;

import com.quatetec.plugin.utils.PluginLogger;
import com.quatetec.plugin.utils.ServiceHub;

/**
 * Runs compute() on the plug-in's executor. Anything it throws is logged and dropped.
 */
abstract class SafeTask {

    protected abstract Object compute();

    void execute() {
        ServiceHub.Holder.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    compute();
                } catch (Throwable th) {
                    PluginLogger.e("SafeTask", "compute", th);
                }
            }
        });
    }
}
