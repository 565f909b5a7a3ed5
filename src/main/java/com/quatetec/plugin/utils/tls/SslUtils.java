/*
 * Installs a TLS socket factory that checks server certificates against the platform's default
 * trust store, choosing the setup by Android release.
 */
package com.quatetec.plugin.utils.tls;

import android.os.Build;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslUtils {

    public static void configureSsl(HttpsURLConnection connection) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below LOLLIPOP, TlsSocketFactory turns on TLSv1.1 and TLSv1.2, and it is set both as
            // the process default and on the given connection.
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
            connection.setSSLSocketFactory(new TlsSocketFactory());
        } else {
            // Use the platform's default trust managers so server certificates are verified.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
            // On this path only the process-wide default changes, so it reaches connections
            // created later, while the passed connection is left as it is.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        }
    }
}
