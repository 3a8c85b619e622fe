/*
 * Builds `SSLContext` objects from an optional CA keystore, which supplies trust, and an optional
 * private keystore, which supplies keys, choosing the JSSE provider and factory algorithm by JVM
 * vendor. Setters store the keystores, passphrase and aliases, and each `getSSLContext` or
 * `getSSLContext13` call reads them, so configuration must come before the context is built. Trust
 * managers made from the CA keystore are wrapped so that, after the delegate accepts a chain,
 * every certificate's validity dates are checked again. Key managers are wrapped so that a
 * configured alias overrides the delegate's choice. The constructor writes the provider and
 * algorithm names into static fields that all instances share.
 */
package zenvatia.util.net;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import zenvatia.util.crypt.SecurityProviderLoader;
import zenvatia.util.debug.Debug;

public class SSLContextFactory {

	/**
	 * Provider names are passed to `SSLContext.getInstance`, and the algorithm names go to
	 * `TrustManagerFactory` and `KeyManagerFactory`; the IBM algorithm name serves both factories.
	 */
	final static String SUN_JSSE_PROVIDER = "SunJSSE";
	final static String IBM_JSSE_PROVIDER = "IBMJSSE";
	final static String IBM_JSSE_PROVIDER2 = "IBMJSSE2";
	final static String SUN_TRUST_MANAGER_AL = "SunX509";
	final static String IBM_TRUST_MANAGER_AL = "IbmX509";

	/**
	 * `setSessionTimeout` takes seconds, so 3600 is one hour.
	 */
	final static int ONE_HOUR = 3600;

	/**
	 * Static, so each construction overwrites these and the most recently constructed factory
	 * decides the provider for every instance.
	 */
	private static String jsseProviderName;
	private static String trustManagerAlName;
	private static String keyManagerAlName;
	
	/**
	 * Created on the first context request and reused by every later context from this factory.
	 */
	SecureRandom prng = null;
	KeyStore caKeystore = null;
	KeyStore privateKeystore = null;
	char [] privateKeyPassphrase = null;


	/**
	 * A null alias lets the wrapped key manager pick one itself.
	 */
	String serverAlias = null;
	String clientAlias = null;

	SSLContextFactory() {

		// Now set the JSSE provider name.

		if (SecurityProviderLoader.isIBMJVM()) {
			// Starting at 1.5 the IBM JVM uses the JSSE version #2 provider.
			String version = System.getProperty("java.version", "1.0");
			// This is a plain string comparison: "1.4.2" sorts before "1.5" and selects IBMJSSE,
			// while "1.6.0" selects IBMJSSE2; a missing property defaults to "1.0", which selects
			// IBMJSSE.
			if (version.compareTo("1.5") >= 0) {
				jsseProviderName = IBM_JSSE_PROVIDER2;
			} else {
				jsseProviderName = IBM_JSSE_PROVIDER;
			}
			trustManagerAlName = IBM_TRUST_MANAGER_AL;
			keyManagerAlName = IBM_TRUST_MANAGER_AL;
		} else {
			jsseProviderName = SUN_JSSE_PROVIDER;
			trustManagerAlName = SUN_TRUST_MANAGER_AL;
			keyManagerAlName = SUN_TRUST_MANAGER_AL;
		}
		Debug.println("Using \"" + jsseProviderName + "\" provider");
	}

	/**
	 * Like the other setters, this only affects contexts built afterwards.
	 */
	public void setCAKeystore(KeyStore ks) {
		this.caKeystore = ks;
	}

	public KeyStore getCAKeystore() {
		return caKeystore;
	}

	/**
	 * The passphrase is handed to `KeyManagerFactory.init` to unlock the private keys.
	 */
	public void setPrivateKeystore(KeyStore ks, char [] passphrase) {
		this.privateKeystore = ks;
		this.privateKeyPassphrase = passphrase;
	}

	public KeyStore getPrivateKeystore() {
		return this.privateKeystore;
	}

	public void setServerAlias(String alias) {
		this.serverAlias = alias;
	}

	public String getServerAlias() {
		return serverAlias;
	}

	public void setClientAlias(String alias) {
		this.clientAlias = alias;
	}

	/**
	 * Returns the stored client alias whatever argument is passed.
	 */
	public String getClientAlias(String alias) {
		return clientAlias;
	}

	/**
	 * Assembles trust managers, then key managers, then initialises a context from the chosen
	 * provider with them and the shared random generator. A null trust or key array lets
	 * `SSLContext.init` fall back to the provider defaults.
	 */
	public SSLContext getSSLContext(String protocol) 
		throws  NoSuchAlgorithmException,
			KeyStoreException, 
			KeyManagementException, 
			UnrecoverableKeyException {
			
		if(prng == null) {
			prng = SecureRandom.getInstance("SHA1PRNG");
		}
		TrustManager [] tm = null;
		if(caKeystore != null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(trustManagerAlName);
			tmf.init(caKeystore);
			tm = tmf.getTrustManagers();
			// Each factory trust manager is replaced by a wrapper that casts it to
			// `X509TrustManager`.
			for(int i=0; i< tm.length; i++) {
				tm[i] = new ValidityTrustManager(tm[i]);
			}
		} else {
			// Without CA certificates, an IBM JVM gets a trust manager that accepts only the
			// "DH_anon" or "UNKNOWN" auth types; other JVMs keep `tm` null and so use the default
			// trust managers.
			if(SecurityProviderLoader.isIBMJVM()) {
				tm = new TrustManager [] { new IBMAnonTrustManager() };
			}
		}
		KeyManager [] km = null;
		if(privateKeystore != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerAlName);
			kmf.init(privateKeystore, privateKeyPassphrase);
			km = kmf.getKeyManagers();
			// Only X509 key managers are wrapped; any others stay as the factory returned them.
			for(int i=0; i < km.length; i++) {
				if(km[i] instanceof X509KeyManager) {
					km[i] = new JSSEKeyManager((X509KeyManager)km[i], serverAlias, clientAlias);
				}
			}
		}
		SSLContext ctx = null;

		try {
			// `protocol` is a JSSE protocol name such as "TLS".
			ctx = SSLContext.getInstance(protocol, jsseProviderName);
		} catch (NoSuchProviderException nspe) {
			// Report the missing provider as an unsupported algorithm.
			throw new NoSuchAlgorithmException("The JSSE provider was not available.");
		}

		ctx.init(km, tm, prng);
		// Only the server-side session cache gets the one-hour timeout; the client session context
		// keeps its default.
		ctx.getServerSessionContext().setSessionTimeout(ONE_HOUR);

		return ctx;
		
	}

	/**
	 * Returns the configured alias when one is set and delegates everything else. The aliases are
	 * copied in when the context is built, so later setter calls do not change existing contexts.
	 */
	private class JSSEKeyManager implements X509KeyManager {

		private X509KeyManager delegate;
		String clientAlias;
		String serverAlias;

		public JSSEKeyManager(X509KeyManager delegate, String serverAlias, String clientAlias) {
			this.delegate = delegate;
			this.serverAlias = serverAlias;
			this.clientAlias = clientAlias;
		}

		/**
		 * A fixed alias is returned without regard to the requested key types or issuers.
		 */
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket s) {
			if(clientAlias != null) {
				return clientAlias;
			}
			return delegate.chooseClientAlias(keyType, issuers, s); 
		}

		public String chooseServerAlias(String keyType, Principal[] issuers, Socket s) {
			if(serverAlias != null) {
				return serverAlias;
			}
			return delegate.chooseServerAlias(keyType, issuers, s);
		}

		public X509Certificate[] getCertificateChain(String alias) {
			return delegate.getCertificateChain(alias);
		}

		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return delegate.getClientAliases(keyType, issuers);
		}

		public PrivateKey getPrivateKey(String alias) {
			return delegate.getPrivateKey(alias);
		}

		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return delegate.getServerAliases(keyType, issuers);
		}
	}

	/**
	 * The same steps as `getSSLContext`, but on the `com.sun.net.ssl` API: it uses SunJSSE and
	 * SunX509 whatever the JVM, has no anonymous fallback when no CA keystore is set, and leaves
	 * the session timeout unchanged.
	 */
	public com.sun.net.ssl.SSLContext getSSLContext13(String protocol) 
		throws  NoSuchAlgorithmException,
			KeyStoreException, 
			KeyManagementException, 
			UnrecoverableKeyException {
			
		if(prng == null) {
			prng = SecureRandom.getInstance("SHA1PRNG");
		}
		com.sun.net.ssl.TrustManager [] tm = null;
		if(caKeystore != null) {
			com.sun.net.ssl.TrustManagerFactory tmf = com.sun.net.ssl.TrustManagerFactory.getInstance("SunX509");
			tmf.init(caKeystore);
			tm = tmf.getTrustManagers();
			for(int i=0; i< tm.length; i++) {
				tm[i] = new ValidityTrustManager13(tm[i]);
			}
		}
		com.sun.net.ssl.KeyManager [] km = null;
		if(privateKeystore != null) {
			com.sun.net.ssl.KeyManagerFactory kmf = com.sun.net.ssl.KeyManagerFactory.getInstance("SunX509");
			kmf.init(privateKeystore, privateKeyPassphrase);
			km = kmf.getKeyManagers();
			for(int i=0; i < km.length; i++) {
				if(km[i] instanceof com.sun.net.ssl.X509KeyManager) {
					km[i] = new JSSEKeyManager13((com.sun.net.ssl.X509KeyManager)km[i], serverAlias, clientAlias);
				}
			}
		}
		com.sun.net.ssl.SSLContext ctx = null;

		try {
			ctx = com.sun.net.ssl.SSLContext.getInstance(protocol, SUN_JSSE_PROVIDER);
		} catch (NoSuchProviderException nspe) {
			// Report the missing provider as an unsupported algorithm.
			throw new NoSuchAlgorithmException("The JSSE provider was not available.");
		}

		ctx.init(km, tm, prng);

		return ctx;
		
	}

	/**
	 * Alias-forcing wrapper for the `com.sun.net.ssl` key-manager interface, whose choose methods
	 * take no socket.
	 */
	private class JSSEKeyManager13 implements com.sun.net.ssl.X509KeyManager {

		private com.sun.net.ssl.X509KeyManager delegate;
		String clientAlias;
		String serverAlias;

		public JSSEKeyManager13(com.sun.net.ssl.X509KeyManager delegate, String serverAlias, String clientAlias) {
			this.delegate = delegate;
			this.serverAlias = serverAlias;
			this.clientAlias = clientAlias;
		}

		public String chooseClientAlias(String keyType, Principal[] issuers) {
			if(clientAlias != null) {
				return clientAlias;
			}
			return delegate.chooseClientAlias(keyType, issuers); 
		}

		public String chooseServerAlias(String keyType, Principal[] issuers) {
			if(serverAlias != null) {
				return serverAlias;
			}
			return delegate.chooseServerAlias(keyType, issuers);
		}

		public X509Certificate[] getCertificateChain(String alias) {
			return delegate.getCertificateChain(alias);
		}

		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return delegate.getClientAliases(keyType, issuers);
		}

		public PrivateKey getPrivateKey(String alias) {
			return delegate.getPrivateKey(alias);
		}

		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return delegate.getServerAliases(keyType, issuers);
		}
	}

	/**
	 * Boolean form of the validity check: the delegate's verdict is kept only if every certificate
	 * in the chain is currently within its dates.
	 */
	class ValidityTrustManager13 implements com.sun.net.ssl.X509TrustManager {

		com.sun.net.ssl.X509TrustManager delegate;
		ValidityTrustManager13(com.sun.net.ssl.TrustManager trustManager) {

			this.delegate = (com.sun.net.ssl.X509TrustManager)trustManager;
		}
		public boolean isClientTrusted(java.security.cert.X509Certificate[] chain) {
			return reCheckExpiration(chain, delegate.isClientTrusted(chain));
		}

		public boolean isServerTrusted(java.security.cert.X509Certificate[] chain) {
			return reCheckExpiration(chain, delegate.isServerTrusted(chain));
		}

		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}

        private boolean reCheckExpiration(X509Certificate[] chain, boolean ok) {
        	// A rejection by the delegate short-circuits, so no dates are checked.
        	if(!ok) return ok;
            for(int i=0; i<chain.length; i++) {
                try {
                    // `checkValidity` tests against the current time and throws for a certificate
                    // that is expired or not yet valid; the first failure returns false.
                    chain[i].checkValidity();
                }catch(Exception e) {
					Debug.println("Invalid cert in chain: " + e);
                    return false;
                }
            }
            return ok;
        }

	}

	/**
	 * Exception-based wrapper used by `getSSLContext`: the delegate's path checks come first, then
	 * every certificate's dates.
	 */
	public class ValidityTrustManager implements X509TrustManager {

		X509TrustManager delegate;
		ValidityTrustManager(TrustManager trustManager) {

			this.delegate = (X509TrustManager)trustManager;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// If the delegate throws, its `CertificateException` propagates and the date checks
			// are skipped.
			delegate.checkClientTrusted(chain, authType);
			reCheckExpiration(chain);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			delegate.checkServerTrusted(chain, authType);
			reCheckExpiration(chain);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}

        /**
         * Any validity failure becomes a `CertificateException` carrying only the original
         * message; the debug line is printed only when debugging is active.
         */
        private void reCheckExpiration(X509Certificate[] chain) throws CertificateException{
            for(int i=0; i<chain.length; i++) {
                try {
                    chain[i].checkValidity();
                }catch(Exception e) {
					if(Debug.isActive()) {
						Debug.println("Invalid cert in chain: " + e);
					}
                    throw new CertificateException(e.getMessage());
                }
            }
        }

	}

}
