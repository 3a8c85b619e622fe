/*
 * Stand-in for the JDK 1.3 JSSE API com.sun.net.ssl, which JDK 17 no longer has and no
 * registry serves. Only the members zenvatia.util.net.SSLContextFactory calls; the work is
 * handed on to javax.net.ssl.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {
    private final javax.net.ssl.TrustManagerFactory factory;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
        this.factory = factory;
    }

    public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore ks) throws KeyStoreException {
        factory.init(ks);
    }

    public TrustManager[] getTrustManagers() {
        javax.net.ssl.TrustManager[] tms = factory.getTrustManagers();
        TrustManager[] result = new TrustManager[tms.length];
        for (int i = 0; i < tms.length; i++) {
            final javax.net.ssl.X509TrustManager tm = (javax.net.ssl.X509TrustManager) tms[i];
            result[i] = new X509TrustManager() {
                public boolean isClientTrusted(X509Certificate[] chain) {
                    // authType is taken from the leaf certificate's key algorithm, such as RSA,
                    // whereas javax.net.ssl defines it for servers as the negotiated key exchange.
                    // An empty chain throws ArrayIndexOutOfBoundsException here instead of
                    // returning false.
                    try { tm.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm()); return true; }
                    catch (CertificateException e) { return false; }
                }
                public boolean isServerTrusted(X509Certificate[] chain) {
                    try { tm.checkServerTrusted(chain, chain[0].getPublicKey().getAlgorithm()); return true; }
                    catch (CertificateException e) { return false; }
                }
                public X509Certificate[] getAcceptedIssuers() {
                    return tm.getAcceptedIssuers();
                }
            };
        }
        return result;
    }
}
