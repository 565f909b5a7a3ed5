/*
 * Wraps a caller's source-list callback so that each successful load is passed on unchanged and is
 * also written to the owning manager's response cache. Errors are only forwarded and are never
 * cached.
 */
package com.quatetec.plugin.j.strategy;

import api.Common;
import api.live.Stream;

import com.quatetec.plugin.stream.SourceListCallback;

import java.util.List;

class ChainedResultCallback implements SourceListCallback {
    final SourceListCallback delegate;
    final StreamSourceManager owner;
    ChainedResultCallback(StreamSourceManager owner, SourceListCallback delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public void onError(String liveKey, Throwable throwable) {
        if(delegate != null) {
            delegate.onError(liveKey, throwable);
        }
    }

    @Override
    public void onSourcesLoaded(String liveKey, Common.Respone respone, List<Stream.Source> urls, List<Stream.Source> heads, int code, int siteType) {
        // 回调
        if(delegate != null) {
            // The delegate is called before caching. Caching still runs when the delegate is null,
            // and cacheResponse skips the write when the response or key is null or empty.
            delegate.onSourcesLoaded(liveKey, respone, urls, heads, code, siteType);
        }
        // 同时缓存到本地
        owner.cacheResponse(liveKey, respone);
    }
}
