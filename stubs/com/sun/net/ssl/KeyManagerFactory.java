/*
 * Stand-in for the JDK 1.3 JSSE API com.sun.net.ssl, which JDK 17 no longer has and no
 * registry serves. Only the members zenvatia.util.net.SSLContextFactory calls; the work is
 * handed on to javax.net.ssl.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

public class KeyManagerFactory {
    private final javax.net.ssl.KeyManagerFactory factory;

    private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
        this.factory = factory;
    }

    public static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore ks, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        factory.init(ks, password);
    }

    public KeyManager[] getKeyManagers() {
        javax.net.ssl.KeyManager[] kms = factory.getKeyManagers();
        KeyManager[] result = new KeyManager[kms.length];
        for (int i = 0; i < kms.length; i++) {
            // Each key manager from the javax factory is cast to X509KeyManager, so a factory that
            // hands out any other kind throws ClassCastException here. The wrapper offers a single
            // key type and a null socket, both of which javax.net.ssl allows.
            final javax.net.ssl.X509KeyManager km = (javax.net.ssl.X509KeyManager) kms[i];
            result[i] = new X509KeyManager() {
                public String chooseClientAlias(String keyType, Principal[] issuers) {
                    return km.chooseClientAlias(new String[] { keyType }, issuers, null);
                }
                public String chooseServerAlias(String keyType, Principal[] issuers) {
                    return km.chooseServerAlias(keyType, issuers, null);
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
        return result;
    }
}
