/*
 * Writes details of each completed SSL handshake to the "ssl" debug facility: the event's cipher
 * suite, the socket's class and the session's cipher, creation time, ID, last-access time and
 * context.
 */
package zenvatia.util.net;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import zenvatia.util.debug.Debug;

/**
 * A utility class, using the HandshakeCompletedListener Java object, to output
 * debug information about the keys and terms used in an SSL connection.
 *
 */
class HandshakeCompletedHandler implements HandshakeCompletedListener {
	
	public void handshakeCompleted(HandshakeCompletedEvent e) {
		Debug.println("ssl","SSLSocketFactory: SSL handshake completed.");
		
		// The completion message above is emitted first; the detailed getters run only when the
		// event is non-null and the "ssl" facility is active.
		if(e != null && Debug.isFacilityActive("ssl")) {
			Debug.println("ssl","SSL cipher suite: " + e.getCipherSuite());
			SSLSocket s = e.getSocket();
			if(s != null) {
				Debug.println("ssl","SSL socket: " + s.getClass());
			} else {
				Debug.println("ssl","SSL socket was null.");
			}
			SSLSession ses = e.getSession();
			if(ses != null) {
				Debug.println("ssl","SSL Session info for: " + ses);
				Debug.println("ssl","\tCipher " + ses.getCipherSuite());
				// Creation and last-access times are printed as raw millisecond counts.
				Debug.println("ssl","\tCreated: " + ses.getCreationTime());
				Debug.println("ssl","\tID: " + ses.getId());
				Debug.println("ssl","\tLast: " + ses.getLastAccessedTime());
				Debug.println("ssl","\tContext: " + ses.getSessionContext());
			} else {
				Debug.println("ssl","SSL session was null.");
			}
			// A blank line closes this handshake's block of output.
			Debug.println("ssl","");
		}
	}
}
