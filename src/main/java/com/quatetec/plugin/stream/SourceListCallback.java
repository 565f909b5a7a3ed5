package com.quatetec.plugin.stream;

import api.Common;
import api.live.Stream;

import java.util.List;

public interface SourceListCallback {
    void onSourcesLoaded(String url, Common.Respone response, List<Stream.Source> sources, List<Stream.Source> tsSources, int sourceType, int sourceListType);

    void onError(String url, Throwable throwable);
}
