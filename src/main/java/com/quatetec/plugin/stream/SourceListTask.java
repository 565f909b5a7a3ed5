package com.quatetec.plugin.stream;

import api.Common;
import api.live.Stream;

import app.report.internal.tracker.AgentUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class SourceListTask implements Runnable {
    private final WeakReference<SourceListCallback> callbackRef;
    private final String url;
    private final int sourceType;

    public SourceListTask(String url, SourceListCallback callback, int sourceType) {
        this.url = url;
        this.callbackRef = new WeakReference<>(callback);
        this.sourceType = sourceType;
    }


    @Override
    public void run() {
        SourceListCallback callback = callbackRef.get();
        try {
            byte[] bytes = AgentUtils.requestBytes(url);
            Common.Respone response = bytes != null ? Common.Respone.parseFrom(bytes) : null;
            Stream.SourceList sourceList = response != null ? response.getData().unpack(Stream.SourceList.class) : null;

            if (sourceList == null || sourceList.getListList().isEmpty()) {
                if (callback != null) {
                    callback.onError(url, new IllegalStateException("response data is null..."));
                }
                return;
            }

            List<Stream.Source> sources = sourceList.getListList();
            List<Stream.Source> tsSources = sourceList.getTsList();

            if (callback != null) {
                callback.onSourcesLoaded(url, response, sources, tsSources, sourceType, 1);
            }
        } catch (Throwable e) {
            if (callback != null) {
                callback.onError(url, e);
            }
        }
    }

}
