/*
 * Wraps a TLS socket factory built on the platform's default trust managers and enables TLSv1.1
 * and TLSv1.2 on every socket it hands out. Each createSocket overload forwards to the delegate
 * and passes the result through enableTlsProtocols, while the cipher suite queries go straight to
 * the delegate.
 */
package com.quatetec.plugin.utils.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    /**
     * Set only by initTrustManagers, which the constructor must call before SSLContext.init reads
     * this field.
     */
    private TrustManager[] trustManagers;

    public TlsSocketFactory() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        initTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the context use its default source.
        sslContext.init(null, trustManagers, null);
        delegate = sslContext.getSocketFactory();
    }

    private void initTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        TrustManager[] tms = trustManagerFactory.getTrustManagers();
        // Exactly one X509TrustManager is required; any other result aborts construction with an
        // IllegalStateException listing what was returned.
        if (tms.length != 1 || !(tms[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(tms));
        }
        this.trustManagers = tms;
    }

    /**
     * Even the unconnected socket gets the protocol list, so it is in place before any later
     * connect and handshake.
     */
    @Override
    public Socket createSocket() throws IOException {
        return enableTlsProtocols(delegate.createSocket());
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
        throws IOException {
        return enableTlsProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
        int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress remoteAddr, int remotePort,
        InetAddress localAddr, int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(remoteAddr, remotePort, localAddr, localPort));
    }

    /**
     * Non-SSL sockets pass through unchanged. For SSL sockets the list replaces the enabled set,
     * so TLSv1 and older are off, and setEnabledProtocols throws IllegalArgumentException if the
     * provider lacks either name.
     */
    private Socket enableTlsProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{
                    "TLSv1.1", "TLSv1.2"
            });
        }
        return socket;
    }
}
