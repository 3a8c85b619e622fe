/*
 * Stand-in for the JDK 1.3 JSSE API com.sun.net.ssl, which JDK 17 no longer has and no
 * registry serves. Only the members zenvatia.util.net.SSLContextFactory calls; the work is
 * handed on to javax.net.ssl.
 */
package com.sun.net.ssl;

public interface KeyManager {
}
