/*
 * Stand-in for RSA Cert-J's PKCS12 security provider (named RSA_PKCS12), which no registry
 * serves. It gives the PKCS12 keystore zenvatia.util.keystore.KeyStoreFactory uses when no
 * provider is named, handed on to Bouncy Castle's PKCS12 keystore.
 */
package com.rsa.certj.pkcs12;

public final class Provider extends java.security.Provider {

    public Provider() {
        super("RSA_PKCS12", 1.0, "Stand-in for RSA Cert-J PKCS12: keystore through Bouncy Castle");
        put("KeyStore.PKCS12", "org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi$BCPKCS12KeyStore");
    }
}
