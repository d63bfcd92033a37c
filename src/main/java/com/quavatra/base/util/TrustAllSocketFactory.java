/*
 * SSL socket factory for Apache HttpClient whose sockets come from a TLS context built on a trust
 * manager initialised with the given trust store. Layered sockets are checked against the host
 * name before they are returned. The constructor must finish initialising sslContext before either
 * createSocket method runs.
 */
package com.quavatra.base.util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {

    /**
     * Field initialisers run after the super constructor and before the constructor body, so the
     * context exists before its init call.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustAllSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        // The parent builds its own context from the trust store, but both createSocket overrides
        // use sslContext instead.
        super(truststore);

        // Verify server certificates against the given trust store (system default when null)
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);

        // Null key managers mean no client certificate is presented, and a null SecureRandom
        // selects the default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);
        // verify throws an IOException when the certificate does not match the host, so the socket
        // is returned only after the check passes.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket for the caller to connect later.
        return sslContext.getSocketFactory().createSocket();
    }
}
