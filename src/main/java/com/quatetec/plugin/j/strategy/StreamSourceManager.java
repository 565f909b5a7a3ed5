/*
 * Supplies stream source lists for a channel id from three places: comma-separated URLs saved for
 * self-built channels, a local response cache, and a remote SourceListTask run on the shared
 * executor. The constructor also starts a background load of a bundled streams resource into an
 * id-to-JSON map that getStreamJson reads later. For the default mode, cached sources are
 * delivered first and a remote fetch follows whose result is written back to the cache, so the
 * callback can fire twice for one request.
 */
package com.quatetec.plugin.j.strategy;

import android.content.Context;
import android.text.TextUtils;

import api.Common;
import api.live.Stream;

import com.google.protobuf.InvalidProtocolBufferException;
import com.quatetec.plugin.cache.SourceCache;
import com.quatetec.plugin.stream.SourceListCallback;
import com.quatetec.plugin.stream.SourceListTask;
import com.quatetec.plugin.utils.CryptoUtils;
import com.quatetec.plugin.utils.PluginLogger;
import com.quatetec.plugin.utils.PreferenceStore;
import com.quatetec.plugin.utils.ServiceHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理播放源信息的类
 */
public class StreamSourceManager {
    private static final String TAG = "f";
    private final SourceCache sourceCache;
    /**
     * Synchronized because the background loader writes entries while callers may read them
     * through getStreamJson on other threads.
     */
    private final Map<String, String/*StreamJson*/> streamJsonMap = Collections.synchronizedMap(new HashMap<>());
    private PreferenceStore selfBuildStore = null;
    public StreamSourceManager(Context context){
        sourceCache = new SourceCache(context);
        selfBuildStore = new PreferenceStore(context, "Sb_Cn");
        // The load is asynchronous, so getStreamJson can return null for a valid id until it
        // finishes.
        loadStreamsFile();
    }

    private void loadStreamsFile(){
        ServiceHub.Holder.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When the resource text is empty the map stays empty and only a warning is
                    // logged.
                    String streamText = CryptoUtils.readResource("streams.gz", true);
                    if(TextUtils.isEmpty(streamText)) {
                        PluginLogger.w(TAG, "streams file not exists");
                        return;
                    }
                    String jsonText = CryptoUtils.decodeBase64(streamText);
                    JSONArray array = new JSONArray(jsonText);
                    for(int i=0;i<array.length();i++){
                        JSONObject ele = array.optJSONObject(i);
                        if(ele == null)
                            continue;
                        // Elements without an id are skipped. When an id repeats, the later
                        // element overwrites the earlier one.
                        String id = ele.optString("id");
                        if(TextUtils.isEmpty(id))
                            continue;
                        String jsonStr = ele.toString();
                        // Each element is stored as its own JSON text rather than as a parsed
                        // object.
                        streamJsonMap.put(id, jsonStr);
                    }
                } catch (Throwable ex) {
                    // ignore.
                }
            }
        });
    }

    /**
     * 获取源数据
     *
     * @param channelId  频道 key
     * @param callback 数据回调
     * @param mode     获取模式
     */
    public void fetchSources(String channelId, SourceListCallback callback, int mode) {
        // A null callback makes the whole call a no-op, with no remote fetch and no cache read.
        if(callback == null) {
            return;
        }
        if(TextUtils.isEmpty(channelId)) {
            callback.onError(channelId, new Exception("Channel id is null."));
            return;
        }
        // Channels with this prefix are served from the saved URL list when one exists. If the
        // saved value is empty, control falls through to the normal cache and remote path.
        if(channelId.startsWith("ss_selfbuild_")) {
            if(selfBuildStore != null) {
                String urlText = selfBuildStore.getString(channelId, "");
                if(!TextUtils.isEmpty(urlText)) {
                    // 生成源
                    List<Stream.Source> list = new ArrayList<>();
                    // Example: the text "a,,b" splits into "a", "" and "b". The empty part is
                    // skipped, giving two sources that share the channel id as both id and name.
                    String[] parts = urlText.split(",");
                    if(parts != null && parts.length > 0) {
                        for(String ele: parts) {
                            if(TextUtils.isEmpty(ele)) {
                                continue;
                            }
                            Stream.Source src = null;
                            if(!TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(ele)) {
                                Stream.Source.Builder builder = Stream.Source.newBuilder();
                                builder.setSourceId(channelId);
                                builder.setName(channelId);
                                builder.setUrl(ele);
                                src = builder.build();
                            }
                            list.add(src);
                        }
                    }
                    // 调用回调
                    callback.onSourcesLoaded(channelId, null, list, new ArrayList<Stream.Source>(), mode, 1);
                    return;
                }
            }
        }

        // Modes 1 and 3 go straight to the network with the caller's own callback, so their
        // results are not cached here.
        if(mode == 1 || mode == 3) {
            // 直接获取远程源
            SourceListTask task = new SourceListTask(channelId, callback, mode);
            ServiceHub.Holder.INSTANCE.execute(task);
            return;
        }

        // 获取缓存的源数据
        Stream.SourceList sourceList = null;
        Common.Respone respone = sourceCache.get(channelId);
        if(respone != null) {
            // 取出源数据
            try {
                // If unpacking fails, sourceList stays null and the cached step delivers nothing,
                // but the remote fetch below still runs.
                sourceList = respone.getData().unpack(Stream.SourceList.class);
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
            if(sourceList != null) {
                // Cached results are reported with code 2 and site type 0, which lets them be told
                // apart from the remote result that follows.
                callback.onSourcesLoaded(channelId, respone, sourceList.getListList(), sourceList.getTsList(), 2, 0);
            }
        }
        // 获取远程源，获取成功后同时缓存到本地
        SourceListTask task = new SourceListTask(channelId, new ChainedResultCallback(this, callback), 1);
        ServiceHub.Holder.INSTANCE.execute(task);
    }

    public void cacheResponse(String channelId, Common.Respone respone) {
        // A null response or an empty channel id is not stored.
        if(sourceCache != null && !TextUtils.isEmpty(channelId) && respone != null) {
            sourceCache.put(channelId, respone);
        }
    }

    public String getStreamJson(String channelId) {
        if(TextUtils.isEmpty(channelId)) {
            return null;
        }
        return this.streamJsonMap.get(channelId);
    }

    /**
     * Empties both the bundled stream map and the response cache. The map is not reloaded
     * afterwards, so getStreamJson returns null until a new manager is built.
     */
    public void clear(Context context) {
        if(this.streamJsonMap != null) {
            this.streamJsonMap.clear();
        }
        this.sourceCache.clear(context);
    }
}
