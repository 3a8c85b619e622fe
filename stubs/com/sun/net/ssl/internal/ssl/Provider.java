/*
 * Plain stand-in for the old JSSE provider class com.sun.net.ssl.internal.ssl.Provider, which
 * JDK 17 no longer has. JDK 17 already installs SunJSSE, so this provider, under the same name,
 * is not added again and changes nothing.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", 1.0, "Stand-in for the old JSSE provider class; SunJSSE is built in");
    }
}
