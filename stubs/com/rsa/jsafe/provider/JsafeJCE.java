/*
 * Stand-in for RSA's JsafeJCE security provider, which no registry serves. It gives what
 * zenvatia.util.password.EncryptedProperties asks of it: the DESede/CBC/PKCS5Padding cipher
 * and the DESede IV parameters a SealedObject opens with, handed on to Bouncy Castle's classes.
 */
package com.rsa.jsafe.provider;

import java.security.Provider;

public final class JsafeJCE extends Provider {

    public JsafeJCE() {
        super("JsafeJCE", 1.0, "Stand-in for RSA JsafeJCE: DESede through Bouncy Castle");
        put("Cipher.DESede", "org.bouncycastle.jcajce.provider.symmetric.DESede$ECB");
        put("AlgorithmParameters.DESede", "org.bouncycastle.jcajce.provider.symmetric.util.IvAlgorithmParameters");
    }
}
