/*
 * Stand-in for the plug-in's backend server, which can't be had here. It serves on 127.0.0.1,
 * from a channel file, what the plug-in asks its backend for:
 *   /streams?id=ID            the channel's source list (Respone with a SourceList; code 1 when
 *                             the file has no such channel)
 *   /live?stream_id=vaci://ID the live redirect: a Location header naming the spider link
 *   /vod?stream_id=vaci://ID  the time-shift answer (Respone with an ESource)
 *   any path ending adJson.txt the promotion config
 * It also answers as an HTTP proxy (requests whose target is a full URL), so that hosts the code
 * names reach it through http.proxyHost.
 *
 * The channel file is JSON: {"channels": {ID: {"list": [SOURCE...], "ts": [SOURCE...]}},
 * "live": {ID: LINK}, "timeshift": {ID: {"url", "start", "end"}}, "adJson": {...}}, where a
 * SOURCE is {"id", "url", "name", "rate", "definition"}.
 */
package backend;

import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import api.Common;
import api.live.Stream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
    private final JSONObject data;
    private final HttpServer server;

    public BackendServer(String channelFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(channelFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the plug-in's server settings point at, e.g. http://127.0.0.1:PORT */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        try {
            if (path.endsWith("adJson.txt")) {
                send(ex, 200, data.optJSONObject("adJson") == null ? new byte[0]
                        : data.getJSONObject("adJson").toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/streams")) {
                JSONObject channel = data.optJSONObject("channels").optJSONObject(param(query, "id"));
                if (channel == null) {
                    send(ex, 200, Common.Respone.newBuilder().setCode(1).build().toByteArray());
                    return;
                }
                Stream.SourceList list = Stream.SourceList.newBuilder()
                        .addAllList(sources(channel.optJSONArray("list")))
                        .addAllTs(sources(channel.optJSONArray("ts")))
                        .build();
                send(ex, 200, respone(list));
            } else if (path.endsWith("/live")) {
                String link = data.optJSONObject("live").optString(streamId("live", query), null);
                if (link == null) {
                    send(ex, 404, new byte[0]);
                    return;
                }
                ex.getResponseHeaders().add("Location", link);
                send(ex, 302, new byte[0]);
            } else if (path.endsWith("/vod")) {
                JSONObject ts = data.optJSONObject("timeshift").optJSONObject(streamId("timeshift", query));
                if (ts == null) {
                    send(ex, 200, Common.Respone.newBuilder().setCode(1).build().toByteArray());
                    return;
                }
                send(ex, 200, respone(Stream.ESource.newBuilder()
                        .setUrl(ts.getString("url"))
                        .setStart(ts.optLong("start"))
                        .setEnd(ts.optLong("end"))
                        .build()));
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The id of a vaci:// link, which the plug-in sends whole: a time-shift link carries its
     * position after the id, so the longest id of the section that starts the link is taken.
     */
    private String streamId(String section, String query) {
        String link = param(query, "stream_id").replaceFirst("^vaci://", "");
        String found = "";
        for (java.util.Iterator<String> it = data.optJSONObject(section).keys(); it.hasNext(); ) {
            String id = it.next();
            if (link.startsWith(id) && id.length() > found.length()) {
                found = id;
            }
        }
        return found;
    }

    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static byte[] respone(Message message) {
        return Common.Respone.newBuilder().setCode(0).setData(Any.pack(message)).build().toByteArray();
    }

    private static java.util.List<Stream.Source> sources(JSONArray arr) {
        java.util.List<Stream.Source> out = new java.util.ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            out.add(Stream.Source.newBuilder()
                    .setSourceId(o.optString("id"))
                    .setUrl(o.optString("url"))
                    .setName(o.optString("name"))
                    .setRate((float) o.optDouble("rate", 0))
                    .setDefinition(o.optLong("definition"))
                    .build());
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
