/*
 * Stand-in for the JDK 1.3 JSSE API com.sun.net.ssl, which JDK 17 no longer has and no
 * registry serves. Only the members zenvatia.util.net.SSLContextFactory calls; the work is
 * handed on to javax.net.ssl.
 */
package com.sun.net.ssl;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {
    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol, provider));
    }

    public void init(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        // A null km or tm array stays null, and javax.net.ssl.SSLContext.init then falls back to
        // its default managers. Any element that is not the X509 kind throws ClassCastException
        // here.
        javax.net.ssl.KeyManager[] keyManagers = null;
        if (km != null) {
            keyManagers = new javax.net.ssl.KeyManager[km.length];
            for (int i = 0; i < km.length; i++) {
                keyManagers[i] = toJavax((X509KeyManager) km[i]);
            }
        }
        javax.net.ssl.TrustManager[] trustManagers = null;
        if (tm != null) {
            trustManagers = new javax.net.ssl.TrustManager[tm.length];
            for (int i = 0; i < tm.length; i++) {
                trustManagers[i] = toJavax((X509TrustManager) tm[i]);
            }
        }
        context.init(keyManagers, trustManagers, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }

    public SSLServerSocketFactory getServerSocketFactory() {
        return context.getServerSocketFactory();
    }

    private static javax.net.ssl.X509KeyManager toJavax(final X509KeyManager km) {
        return new javax.net.ssl.X509KeyManager() {
            // Key types are tried in the given order, and the first one whose old-style lookup
            // yields an alias wins. The socket is ignored.
            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket s) {
                for (int i = 0; i < keyTypes.length; i++) {
                    String alias = km.chooseClientAlias(keyTypes[i], issuers);
                    if (alias != null) return alias;
                }
                return null;
            }
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket s) {
                return km.chooseServerAlias(keyType, issuers);
            }
            public X509Certificate[] getCertificateChain(String alias) {
                return km.getCertificateChain(alias);
            }
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return km.getClientAliases(keyType, issuers);
            }
            public PrivateKey getPrivateKey(String alias) {
                return km.getPrivateKey(alias);
            }
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return km.getServerAliases(keyType, issuers);
            }
        };
    }

    private static javax.net.ssl.X509TrustManager toJavax(final X509TrustManager tm) {
        return new javax.net.ssl.X509TrustManager() {
            // authType is dropped because the old trust manager takes only the chain. A false
            // answer becomes a CertificateException with a fixed message and no cause.
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!tm.isClientTrusted(chain)) throw new CertificateException("client not trusted");
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!tm.isServerTrusted(chain)) throw new CertificateException("server not trusted");
            }
            public X509Certificate[] getAcceptedIssuers() {
                return tm.getAcceptedIssuers();
            }
        };
    }
}
