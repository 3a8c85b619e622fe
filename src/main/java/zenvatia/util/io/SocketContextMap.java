/*
 * Records where a socket's connection comes from as entries of a HashMap keyed by the string
 * constants below, and for SSL sockets also the peer's certificate chain and its subject. The
 * constructor fills the map once. getClientIP and getClientPort read the address entries back.
 * When an SSL session is already present, its details go to the "ssl" debug facility first.
 */
package zenvatia.util.io;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

import zenvatia.util.debug.Debug;

/**
 * A map of connection details taken from a socket.
 */
public class SocketContextMap extends HashMap {

    /**
     * Map keys; the certificate and principal entries exist only when an SSL peer presented
     * verified certificates.
     */
    static public final String CLIENT_IP = "CLIENT_IP";
    static public final String CLIENT_PORT = "CLIENT_PORT";
    static public final String SERVER_IP = "SERVER_IP";
    static public final String SERVER_PORT = "SERVER_PORT";
    static public final String CLIENT_CERTIFICATE = "CLIENT_CERTIFICATE";
    static public final String CLIENT_PRINCIPAL = "CLIENT_PRINCIPAL";

    /**
     * Create a context map out of a socket.
     */
    SocketContextMap(Socket socket) {
        put(CLIENT_IP, socket.getInetAddress().getHostAddress());
        // Stored boxed because the map holds objects; getClientPort casts and unboxes it.
        put(CLIENT_PORT, new Integer(socket.getPort()));
        if (socket instanceof SSLSocket) {
            try {
                SSLSocket ss = (SSLSocket)socket;
                SSLSession session = ss.getSession();
                // With no session yet, a handshake is forced and the session re-read; if the
                // handshake fails, the IOException branch leaves only client IP and port in the
                // map.
                if (session == null) {
                    System.err.println("Null session: initiating handshake");
                    ss.startHandshake();
                    session = ss.getSession();
                } else {
                    printSSLSessionInfo(session);
                }
                // Throws SSLPeerUnverifiedException when the peer sent no verified certificates,
                // so neither certificate entry is stored.
                java.security.cert.Certificate[] certs = session.getPeerCertificates();
                put(CLIENT_CERTIFICATE, certs);
                // Entry 0 of a peer chain is the peer's own certificate, so its subject names the
                // client.
                put(CLIENT_PRINCIPAL, ((java.security.cert.X509Certificate) certs[0]).getSubjectDN());
            }
            catch(SSLPeerUnverifiedException e) {
                // No client certificate; the map holds no certificate entries
            }
            catch(IOException ie) {
                System.out.println("SSL Handshake failed");
                System.out.println(ie);
            }
        }
    }
    
    public String getClientIP() {
        return (String)get(CLIENT_IP);
    }
    
    public int getClientPort() {
        // The constructor always stores CLIENT_PORT, so this cast finds an Integer unless the
        // entry was later replaced or removed through HashMap methods.
        return ((Integer)get(CLIENT_PORT)).intValue();
    }
    
    /**
     * Helper method to show the results of an SSL session.
     */
    private void printSSLSessionInfo(SSLSession ses) {
        if (ses == null) {
            Debug.println("ssl", "SocketContextMap: SSL Session was null.");
            return;
        }
        // All session queries are skipped unless the "ssl" facility is on, so logging costs
        // nothing otherwise.
        if (Debug.isFacilityActive("ssl")) {
            try {
                Debug.println("ssl", "SSL Session info for: "+ses);
                Debug.println("ssl", "\tCipher "+ses.getCipherSuite());
                Debug.println("ssl", "\tCreate: "+ses.getCreationTime());
                Debug.println("ssl", "\tID: "+ses.getId());
                Debug.println("ssl", "\tLast: "+ses.getLastAccessedTime());
                Debug.println("ssl", "\tContext: "+ses.getSessionContext());

                // Get the peerCertificteChain from the X509 info object available through the SSL session.
                X509Certificate[] certs = ses.getPeerCertificateChain();
                // This chain uses the javax.security.cert types; an unverified peer throws instead
                // and is reported by the first catch.
                if(null != certs) {
                    Debug.println("ssl", "SSL client certificates are present.");

                    if(certs.length > 0 && certs[0] != null) {
                        Principal subjectDN = certs[0].getSubjectDN();
                        Debug.println("ssl", "Subject DN is "+subjectDN.toString());
                    }
                    else {
                        Debug.println("ssl", "Subject DN is null.");										
                    }
                }
                else {
                    Debug.println("ssl", "no SSL client certificates.");
                }
            }
            catch(SSLPeerUnverifiedException e) {
                Debug.println("ssl","\tSSLPeerUnverifiedException encountered.");
                Debug.println("ssl","\t"+e.toString());
            }
            catch(Exception e) {
                // Any other failure logs only this generic line, without the exception text.
                Debug.println("ssl","\tEncountered exception getting SSL session info.");
            }
            // A blank line separates one session's report from the next.
            Debug.println("ssl","");
        }
    }


}
