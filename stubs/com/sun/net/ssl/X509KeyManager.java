/*
 * Stand-in for the JDK 1.3 JSSE API com.sun.net.ssl, which JDK 17 no longer has and no
 * registry serves. Only the members zenvatia.util.net.SSLContextFactory calls; the work is
 * handed on to javax.net.ssl.
 */
package com.sun.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface X509KeyManager extends KeyManager {
    String chooseClientAlias(String keyType, Principal[] issuers);
    String chooseServerAlias(String keyType, Principal[] issuers);
    X509Certificate[] getCertificateChain(String alias);
    String[] getClientAliases(String keyType, Principal[] issuers);
    PrivateKey getPrivateKey(String alias);
    String[] getServerAliases(String keyType, Principal[] issuers);
}
