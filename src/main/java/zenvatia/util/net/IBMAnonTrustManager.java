package zenvatia.util.net;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A Trust Manager implementation suitable for use when no known trusted
 * authorities are available and only anonymous SSL connections will be
 * attempted.
 * <p>
 * The intent of this class is to provide a solution which will disable
 * certificate verification if and only if the IBM JVM is being used.
 */
public class IBMAnonTrustManager implements X509TrustManager {

	public IBMAnonTrustManager() { super(); };
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		System.out.println("WARNING: checkClientTrusted() should not have been called");
	}

    /**
     * Only the key exchange names "UNKNOWN" and "DH_anon" are accepted and any other one throws,
     * so this manager never passes an authenticated exchange. A null authType throws
     * NullPointerException.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The "authType" would be the key exchange algorithm used during the anonymous TLS handshake.
		if ( authType.equals("UNKNOWN") || authType.equals("DH_anon") ) {
			// Accept, no validation required for anonymous connections.
		} else {
			throw new CertificateException("IBMAnonTrustManager can not be used for authenticated connections");
		}
	}

    /**
     * The array is empty rather than null, so callers can loop over it without a null check.
     */
    public X509Certificate[] getAcceptedIssuers() {
		// Have to return something...
		return new X509Certificate[0];
	}
}
