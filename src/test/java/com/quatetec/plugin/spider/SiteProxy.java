/*
 * Runs a thread-per-connection HTTP proxy for tests. The constructor makes a key pair with keytool
 * and sets up a server-side TLS context. It then points the proxy and trust-store system
 * properties and the HttpsURLConnection default factory at this proxy and starts a daemon
 * acceptor. accept hands each socket to serve, which reads one request. For CONNECT, serve opens a
 * TLS tunnel and calls itself on the decrypted socket with an https base; otherwise it logs the
 * request and answers from pages. close undoes the properties and the factory and stops the
 * acceptor.
 */
package com.quatetec.plugin.spider;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the sites the spiders read, which can't be had here: an HTTP proxy on 127.0.0.1
 * that the JVM's proxy settings point at until close(). Each request gets the page registered
 * under the longest prefix of its URL, or 404. CONNECT is answered by ending TLS here under a
 * self-signed certificate (made with keytool) for the hosts given, which the JVM trusts through
 * javax.net.ssl.trustStore.
 */
public class SiteProxy implements Closeable {
    private static final String PASS = "changeit";
    /**
     * Each property pairs by index with the values array in the constructor; close clears all of
     * them rather than restoring earlier values.
     */
    private static final String[] PROPS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};
    /** URL prefix to page */
    public final Map<String, String> pages = new ConcurrentHashMap<>();
    /** "METHOD URL[ BODY]" of each request that came */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Port 0 takes any free port, and the constructor reads the chosen port back for the proxy
     * properties; binding to loopback keeps the proxy local.
     */
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    /**
     * Captured before the constructor replaces it, so close can restore it.
     */
    private final SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");

    public SiteProxy(String... hosts) throws Exception {
        File store = File.createTempFile("sites", ".p12");
        // The empty temp file is deleted so keytool creates the keystore itself at that path, and
        // deleteOnExit removes what keytool writes.
        store.delete();
        store.deleteOnExit();
        // SAN lists each host as dns:host, so hosts a and b give SAN=dns:a,dns:b, and the
        // certificate is valid only for the names passed in.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-alias", "site",
                "-keyalg", "EC", "-dname", "CN=sites", "-ext", "SAN=dns:" + String.join(",dns:", hosts))
                .inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASS.toCharArray());
        // Server side only: null trust managers and a null random take the provider defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        String port = String.valueOf(server.getLocalPort());
        String[] values = {"127.0.0.1", port, "127.0.0.1", port, store.getPath(), PASS, "PKCS12"};
        for (int i = 0; i < PROPS.length; i++) {
            System.setProperty(PROPS[i], values[i]);
        }
        // SslUtils replaces the default factory only after a connection has taken it: the first
        // connection takes this one.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        // The keystore doubles as the trust store, so this client context trusts the proxy's own
        // certificate.
        tmf.init(keys);
        SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
        client.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        Thread acceptor = new Thread(this::accept);
        // Daemon threads keep the acceptor and the workers from holding the JVM open.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() throws IOException {
        for (String prop : PROPS) {
            System.clearProperty(prop);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        server.close();
    }

    private void accept() {
        while (true) {
            try {
                // close makes accept throw, which ends this loop.
                Socket socket = server.accept();
                // A client that sends nothing ends its worker after 10 s, with the exception
                // swallowed in serve.
                socket.setSoTimeout(10000);
                // A plain proxy request carries the absolute URL in its request line, so no base
                // is needed.
                Thread worker = new Thread(() -> serve(socket, ""));
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket, String base) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] first = line(in).split(" ");
            int length = 0;
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    // 15 is the length of "content-length:", so the rest of the header is the
                    // number; without the header the body is empty.
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            String body = new String(in.readNBytes(length), UTF_8);
            OutputStream out = s.getOutputStream();
            if (first[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                out.flush();
                // Server-mode TLS over the same socket with autoClose set, so closing the SSL
                // socket also closes the raw one.
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, null, s.getPort(), true);
                ssl.setUseClientMode(false);
                // Inside the tunnel the request line holds only the path, so the base supplies the
                // scheme and host; a port other than 443 stays, as in host:21102.
                serve(ssl, "https://" + first[1].replaceFirst(":443$", ""));
                return;
            }
            String url = base + first[1];
            requests.add(first[0] + " " + url + (body.isEmpty() ? "" : " " + body));
            String key = pages.keySet().stream().filter(url::startsWith)
                    .max(Comparator.comparingInt(String::length)).orElse(null);
            byte[] page = key == null ? new byte[0] : pages.get(key).getBytes(UTF_8);
            // Connection: close with an exact Content-Length means each connection serves one
            // request.
            out.write(((key == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                    + page.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            out.write(page);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Bytes are read one at a time and cast to char, so only ASCII reads correctly; CR is
        // dropped, and EOF ends the line just as LF does.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
