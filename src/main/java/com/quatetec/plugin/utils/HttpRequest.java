/*
 * Wraps one HttpURLConnection call in a chainable request. The static factories fix the method and
 * the redirect policy. The header, send, timeout, query and charset calls only record settings,
 * and nothing goes out until bytes(), which body() and execute() use, runs connect() and reads the
 * answer. Each such call opens and sends a new connection, and getHeader reads the answer of the
 * latest one.
 */
package com.quatetec.plugin.utils;

import com.quatetec.plugin.utils.tls.SslUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * A request over HttpURLConnection, built up in a chain and sent by execute(), body() or bytes().
 * A request that fails gives "" from execute() and body().
 */
public class HttpRequest {

    private String url;
    private final String method;
    private final boolean followRedirects;
    private String requestBody;
    /**
     * Insertion order is kept, and setting a name again replaces its value in place.
     */
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    /**
     * Zero, the default, leaves HttpURLConnection waiting without a time limit.
     */
    private int connectTimeout;
    private int readTimeout;
    private String charset = "UTF-8";
    private HttpURLConnection connection;

    public HttpRequest(String url, String method, boolean followRedirects, String requestBody) {
        this.url = url;
        this.method = method;
        this.followRedirects = followRedirects;
        this.requestBody = requestBody;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(url, "GET", true, null);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(url, "POST", true, null);
    }

    public static HttpRequest open(String url, boolean followRedirects) {
        return new HttpRequest(url, "GET", followRedirects, null);
    }

    /**
     * Appends each pair URL-encoded, starting with '&' when the url already has a '?'; e.g. "p"
     * with {a=1, b=2} gives "p?a=1&b=2". An empty map leaves the url as it is.
     */
    public static String appendQuery(String url, Map<String, String> params) {
        StringBuilder builder = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(separator)
                    .append(CryptoUtils.urlEncode(entry.getKey()))
                    .append('=')
                    .append(CryptoUtils.urlEncode(entry.getValue()));
            separator = '&';
        }
        return builder.toString();
    }

    public HttpRequest header(String name, String value) {
        requestHeaders.put(name, value);
        return this;
    }

    public HttpRequest headers(Map<String, String> headers) {
        requestHeaders.putAll(headers);
        return this;
    }

    public HttpRequest userAgent(String userAgent) {
        return header("User-Agent", userAgent);
    }

    public HttpRequest referer(String referer) {
        return header("Referer", referer);
    }

    public HttpRequest contentType(String contentType, String charset) {
        // E.g. ("text/plain", "UTF-8") sends "text/plain; charset=UTF-8"; a null charset sends the
        // type alone.
        return header("Content-Type", charset == null ? contentType : contentType + "; charset=" + charset);
    }

    public HttpRequest acceptJson() {
        return header("Accept", "application/json");
    }

    public HttpRequest acceptGzipEncoding() {
        return header("Accept-Encoding", "gzip");
    }

    public HttpRequest keepAlive() {
        return header("Connection", "keep-alive");
    }

    /**
     * A non-null body makes connect() turn output on and write the body, encoded in charset.
     */
    public HttpRequest send(String body) {
        requestBody = body;
        return this;
    }

    public HttpRequest connectTimeout(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public HttpRequest readTimeout(int timeout) {
        readTimeout = timeout;
        return this;
    }

    public HttpRequest query(String name, Object value) {
        // Each call adds one pair to the url at once; query("n", null) sends "n=null", since the
        // value goes through String.valueOf.
        url = appendQuery(url, Collections.singletonMap(name, String.valueOf(value)));
        return this;
    }

    /**
     * The charset of the request body and, unless body(String) names another, of the answer.
     */
    public HttpRequest charset(String charset) {
        this.charset = charset;
        return this;
    }

    public String execute() {
        return body();
    }

    public String body() {
        return body(charset);
    }

    /**
     * Any failure, including an HTTP error status (which makes getInputStream throw) or an unknown
     * charset, is printed and turns into "", so an empty answer and a failure look the same.
     */
    public String body(String charset) {
        try {
            return new String(bytes(), charset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public byte[] bytes() throws IOException, GeneralSecurityException {
        connect();
        InputStream input = connection.getInputStream();
        // Only a Content-Encoding of exactly "gzip" is unpacked; other encodings come back as
        // received.
        if ("gzip".equals(connection.getContentEncoding())) {
            input = new GZIPInputStream(input);
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            CryptoUtils.closeQuietly(input);
        }
    }

    /**
     * A header of the answer, or null when no answer came.
     */
    public String getHeader(String name) {
        return connection == null ? null : connection.getHeaderField(name);
    }

    private void connect() throws IOException, GeneralSecurityException {
        // A fresh connection replaces the stored one on every call.
        connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            // HTTPS connections get their TLS settings from SslUtils before anything is sent.
            SslUtils.configureSsl((HttpsURLConnection) connection);
        }
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // Headers must be set before the body is written, since getOutputStream starts the request
        // and later property changes are rejected.
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
        if (requestBody != null) {
            connection.setDoOutput(true);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(requestBody.getBytes(charset));
            } finally {
                CryptoUtils.closeQuietly(output);
            }
        }
    }
}
