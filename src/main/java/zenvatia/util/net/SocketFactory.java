package zenvatia.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import zenvatia.connect.ConnectionDescriptor;
import zenvatia.util.conf.ConfigurationException;
import zenvatia.util.conf.Configurator;
import zenvatia.util.debug.Debug;
import zenvatia.util.keystore.KeyStoreFactory;

public abstract class SocketFactory {


  
  	/**
 	 * Create a cleartext factory
 	 */
    public static final SocketFactory createCleartextFactory() {
       // Every call returns a new TCPSocketFactory.
       return new TCPSocketFactory();
    }
       
    
    /**
     * 
	 * Creates a socket factory based on the information in the descriptor that is passed in.
	 * @return A Socket Factory created from the values in ConnectionDescriptor. 	     
     */
    public static final SocketFactory createFromDescriptor(ConnectionDescriptor descriptor) {
		SocketFactory factory = null;

		// Get the SSL Mode of communication
		int sslMode = descriptor.getSSLMode(); 

		// For a descriptor, 0 is cleartext and 1 is anonymous with no CA keystore. Every other
		// value, including 3, requires client authentication, so this path has no keystore mode
		// without client authentication.
		if (sslMode == 0){
			// No SSL
			factory = createCleartextFactory();
		}
		else {

			try {
				validateJavaVM(sslMode);
			}
			catch (GeneralSecurityException gse) {
				// Wrapped unchecked because this method declares no checked exceptions.
				throw new RuntimeException (gse.getMessage());
			}
					
			// We should be able to create an SSL Factory at this point
			SSLSocketFactory socketFactory = new SSLSocketFactory();

			// Check for authentication mode
			if (sslMode == 1) {
				socketFactory.setNeedClientAuth(false);
				socketFactory.setCAKeystore(null);
				socketFactory.setAnonCiphers();
			}
			else {
				socketFactory.setNeedClientAuth(true);	// Turn on authentication

				// Get the alias
				String keyAlias = descriptor.getPrivateKeyAlias();
				
				// A missing alias fails here, whereas the configuration path falls back to
				// ConnectionDescriptor.DEF_KEY_ALIAS.
				if (keyAlias == null) throw new RuntimeException("key_alias parameter not set on ConnectionDescriptor");			

				// Get the passphrase
				char[] passphrase = descriptor.getPrivateKeyPass().toCharArray();
					
				// Set the private keystore
				socketFactory.setPrivateKeystore(descriptor.getKeyStore(), keyAlias, passphrase);

				// Get the CA Keystore
				if (descriptor.getCAKeyStore() == null) {
					// Without a separate CA keystore, the private keystore also serves as the CA
					// keystore.
					socketFactory.setCAKeystore(descriptor.getKeyStore());
				}
				else {
					socketFactory.setCAKeystore(descriptor.getCAKeyStore());
				}
								// Set the factory to use the highest-strength ciphers					
				socketFactory.setHighCiphers();
			}	
			// Set the return factory
			factory = socketFactory;

		}

		return factory;
    }


	/**
	 * Creates a socket factory from the SSL settings in the configuration,
	 * reading the SSL mode from the cleartrust.net.ssl.use property.
	 * 
	 * @param configurator
	 */
    public static final SocketFactory createFromConfigurator(Configurator configurator)
	    throws GeneralSecurityException, IOException {
		return createFromConfigurator(configurator, "cleartrust.net.ssl.use", false);	
    }


	/**
	 * Creates a socket factory from the SSL settings in the configuration,
	 * reading the SSL mode from the cleartrust.net.ssl.use property.
	 * @param configurator
	 */
    public static final SocketFactory createFromConfigurator(Configurator configurator,
    		boolean forceAnon) throws GeneralSecurityException, IOException {
		return createFromConfigurator(configurator, "cleartrust.net.ssl.use", forceAnon);	
    }


	/**
	 * Creates a socket factory from the SSL settings in the configuration.
	 * @param configurator The Configurator object
	 * @param propertyName the name of the property holding the SSL mode
  	 * @param forceAllowAnonymous Set to true to turn SSL mode 2 into mode 3, which does not require client authentication
	 */
    public static final SocketFactory createFromConfigurator(Configurator configurator,
    		String propertyName, boolean forceAllowAnonymous) throws GeneralSecurityException, IOException {

		return createFromConfigurator (configurator, propertyName, forceAllowAnonymous, false); 		   
    }


	/**
	 * Creates a socket factory from the SSL settings in the configuration.
	 * @param configurator The Configurator object
	 * @param propertyName the name of the property holding the SSL mode
  	 * @param forceAllowAnonymous Set to true to turn SSL mode 2 into mode 3, which does not require client authentication
  	 * @param ignoreUserCiphers Set to true if you want to ignore the user's defined cipher suites in SSL mode 1
	 */
    public static final SocketFactory createFromConfigurator(Configurator configurator,
    		String propertyName, boolean forceAllowAnonymous,
    		boolean ignoreUserCiphers) throws GeneralSecurityException, IOException {

		// Get the sslMode
		int sslMode = configurator.getSSLProperty(propertyName, 1);

		// Forcing anonymous access only changes mode 2; every other value passes through
		// unchanged.
		if (2 == sslMode && forceAllowAnonymous) {
			sslMode = 3;
		}

		// Mode 0 is cleartext. Mode 1 is SSL without client authentication. Mode 3 loads both
		// keystores but does not require client authentication. Every other value, including 2,
		// loads both keystores and requires it. 1 is passed as the default mode.
		if (sslMode == 0) {
	    	return createCleartextFactory();
		}

		// Java SSL support requires the 1.3.1 JVM or greater.
		validateJavaVM(sslMode);
		SSLSocketFactory sslSocketFactory = new SSLSocketFactory();
		// Null means the cipher_suites property is absent. A configured set replaces the per-mode
		// default ciphers. ignoreUserCiphers only takes effect in mode 1, and in the keystore
		// modes configured suites are always applied.
		String[] userCipherSuites = getCipherSuites(configurator);
			
		 // Check for authentication mode
		if (1 == sslMode) {
			// Just set any user-defined cipher suites
			if (userCipherSuites != null && !ignoreUserCiphers) {
				sslSocketFactory.setEnabledCipherSuites(
						userCipherSuites, "Using cipher suites from configuration file.");
			} else {
				sslSocketFactory.setAnonCiphers();
			}
		} else {
			// The CA keystore is loaded first, so when both file properties are missing, the CA
			// one is the one reported.
			loadCAKeystore(sslSocketFactory, configurator);

			loadPrivateKeystore(sslSocketFactory, configurator);

			// Load the user cipher suites, if specified
			if (userCipherSuites != null) {
				sslSocketFactory.setEnabledCipherSuites(userCipherSuites, "Using cipher suites "
																			+ "from configuration file.");
				
			}

			// See if the user requires client authentication
			if (3 == sslMode) {
				sslSocketFactory.setNeedClientAuth(false);

				// Default ciphers are picked only when no suites were configured, so suites set
				// above are never overwritten.
				if ( userCipherSuites == null ){
					sslSocketFactory.setAuthCompatCiphers();
				}
			}
			else {
				sslSocketFactory.setNeedClientAuth(true);

				if ( userCipherSuites == null ){
					// Set the factory to use the highest-strength ciphers				
					sslSocketFactory.setHighCiphers();

				}
			}
		}
		return sslSocketFactory;
    }


	/**
	 * Gets the CA keystore from the configuration object, loads it, and
	 * makes it available to the SSLSocketFactory object.
	 *
	 * @param sslSocketFactory
	 * @param configurator
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	private static void loadCAKeystore(SSLSocketFactory sslSocketFactory, Configurator configurator) throws GeneralSecurityException,
			IOException {
		String caKeystore = configurator.getStringProperty (
					"cleartrust.net.ssl.ca.keystore_file", (String) null);

		// A missing file name is printed to standard output and then raised as IOException. The
		// keystore type defaults to JKS and the provider to null.
		if (caKeystore == null) {
			System.out.println("A required parameter is missing: "+
			   "cleartrust.net.ssl.ca.keystore_file");
			System.out.println("Please correct this and restart");
			throw new IOException("A required parameter is missing: cleartrust.net.ssl.ca.keystore_file");
		}

		String caKeystoreType = configurator.getStringProperty(
					"cleartrust.net.ssl.ca.keystore_type", "JKS");
		String caKeystoreProvider = configurator.getStringProperty(
					"cleartrust.net.ssl.ca.keystore_provider", (String) null);
		String caKeystorePassphrase = configurator.getStringProperty(
					"cleartrust.net.ssl.ca.keystore_passphrase", "");
		KeyStore keyStore = KeyStoreFactory.getKeyStore(
					caKeystoreType, caKeystoreProvider,
					caKeystore, caKeystorePassphrase);
		sslSocketFactory.setCAKeystore(keyStore);
    }


	/**
	 * Gets the private keystore from the configuration object, loads it, and
	 * makes it available to the SSLSocketFactory object.
	 *
	 * @param sslSocketFactory
	 * @param configurator
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	private static void loadPrivateKeystore(SSLSocketFactory sslSocketFactory, Configurator configurator) throws GeneralSecurityException,
			IOException {
		String privateKeystore = configurator.getStringProperty(
					"cleartrust.net.ssl.private.keystore_file", (String) null);
		// A missing file name is printed to standard output and then raised as IOException.
		if (privateKeystore == null ) {
			System.out.println("A required parameter is missing: "+
							   "cleartrust.net.ssl.private.keystore_file");
			System.out.println("Please correct this and restart");
			throw new IOException("A required parameter is missing: cleartrust.net.ssl.private.keystore_file");
		}

		String privateKeystoreType = configurator.getStringProperty(
					"cleartrust.net.ssl.private.keystore_type", "JKS");
		String privateKeystoreProvider = configurator.getStringProperty(
					"cleartrust.net.ssl.private.keystore_provider", (String) null);
		String privateKeystorePassphrase = configurator.getStringProperty(
					"cleartrust.net.ssl.private.keystore_passphrase", "");
		// Unlike the descriptor path, a missing alias never fails here; DEF_KEY_ALIAS is used.
		String privateKeyAlias = configurator.getStringProperty(
					"cleartrust.net.ssl.private.key_alias", ConnectionDescriptor.DEF_KEY_ALIAS);
		String privateKeyPassphrase = configurator.getStringProperty(
					"cleartrust.net.ssl.private.key_passphrase", "");

		KeyStore keyStore = KeyStoreFactory.getKeyStore(
					privateKeystoreType, privateKeystoreProvider,
					privateKeystore, privateKeystorePassphrase);

		// Set the keystore with the alias and key passphrase
		sslSocketFactory.setPrivateKeystore(keyStore,
					privateKeyAlias, privateKeyPassphrase.toCharArray());
	}



	/**
	 * Checks if our configuration specifies that a server requires client
	 * authentication.
	 *
	 * @param configurator
	 */
	private static boolean getRequireClientAuth(Configurator configurator) {
			String propValue = configurator.getStringProperty("cleartrust.net.ssl.require_authentication","false");
			boolean requireAuth = propValue.equalsIgnoreCase("true") ||
												propValue.equalsIgnoreCase("yes");
			return requireAuth;
    }

	/**
	 * Returns the cipher suites specified in the configuration, or null if
	 * none are configured.
	 *
	 * @param configurator
	 */
	private static String[] getCipherSuites(Configurator configurator) {
		List suites = null;
		try {
			// An absent property is signalled by ConfigurationException and mapped to null. An
			// empty list still gives a non-null, empty array.
			suites = configurator.getListProperty("cleartrust.net.ssl.cipher_suites");
			String[] temp = new String [suites.size()];
			return (String[])suites.toArray(temp);
		} catch ( ConfigurationException ce ) {
			return null;
		}

    }

    // -------------------------------------------------------------------------
    // ------------------ Interface Methods ------------------------------------
    // -------------------------------------------------------------------------


	/**
	 * Create a socket from an address/port specification.
	 */
	public abstract Socket createSocket(String host, int port)
					throws IOException;


	/**
	 * Create a socket from an address/port specification.
	 */
	public abstract Socket createSocket(String host, int port,
				InetAddress localAddr, int localPort) throws IOException;

	/**
	 * Create a socket from an address/port specification.
	 */
	public abstract Socket createSocket(InetAddress address, int port)
					throws IOException;


	/**
	 * Create a socket from an address/port specification.
	 */
	public abstract Socket createSocket(InetAddress address, int port,
			InetAddress localAddr, int localPort) throws IOException;

	/**
	 * Create a server socket on a specified port.
	 */
	public abstract ServerSocket createServerSocket(int port)
							  throws IOException;


	/**
	 * Create a server socket on a specified port and backlog.
	 */
	public abstract ServerSocket createServerSocket(int port, int backlog)
							  throws IOException;


	/**
	 * Create a server socket on a specified port and bind address.
	 */
	public abstract ServerSocket createServerSocket(int port, int backlog,
					InetAddress bindAddr) throws IOException;


	// -------------------------------------------------------------------------
	// ------------------ extra methods for timeouts ---------------------------
	// -------------------------------------------------------------------------
	public Socket createSocket(final String host, final int port, long timeout)
			throws IOException, NotConnectedYetException{

		// Each timed overload wraps the matching untimed overload in a SocketConnector, so the
		// subclass's own socket creation runs on the helper thread.
		SocketConnector sc = new SocketConnector() {
			protected Socket connect() throws IOException {
				return createSocket(host, port);
			}};

		return timedCreateSocket (sc, timeout);
   }
	/**
	 * Create a socket from an address/port specification.
	 */
	public Socket createSocket(final String host, final int port,
				final InetAddress localAddr, final int localPort, long timeout)
			throws IOException{

		SocketConnector sc = new SocketConnector() {
			protected Socket connect() throws IOException {
				return createSocket(host, port, localAddr, localPort);
			}};

		return timedCreateSocket (sc, timeout);
	}

	/**
	 * Create a socket from an address/port specification.
	 */
	public Socket createSocket(final InetAddress address, final int port,
						long timeout) throws IOException{

		SocketConnector sc = new SocketConnector() {
			protected Socket connect() throws IOException {
				return createSocket(address, port);
			}};

		return timedCreateSocket (sc, timeout);
	}

	public Socket createSocket(final InetAddress address, final int port,
			final InetAddress localAddr, final int localPort, long timeout)
			throws IOException {
		SocketConnector sc = new SocketConnector() {
			protected Socket connect() throws IOException {
				return createSocket(address, port, localAddr, localPort);
			}};

		return timedCreateSocket (sc, timeout);
	}

	/**
	 * Runs the connector on its own thread and waits on the connector's monitor for at most
	 * timeout milliseconds. A timeout of 0 waits with no limit, as Object.wait(0) does. If no
	 * socket is ready afterwards, the connect is aborted and NotConnectedYetException reports the
	 * timeout value.
	 */
	protected Socket timedCreateSocket(final SocketConnector sc, long timeout)
			throws IOException {
		Socket s;
		new Thread (sc).start();

		synchronized (sc) {
			// Both flags are read while holding the monitor that wait releases, so a result
			// already present skips the wait entirely.
			if (! sc.isException() && !sc.isConnected()){
				// wait for a connection
				Debug.println ("waiting for connect");

				try {
					sc.wait (timeout);
				}
				catch (InterruptedException ie)
				{
					// An interrupt ends the wait early, and the socket is then read as if the
					// timeout had run out.
					Debug.println ("Interrupted while waiting for connect. Ignoring.");
				}
			}

			try {
				s = sc.getConnectedSocket();
			}
			catch (NotConnectedYetException ncye) {
				sc.abortConnect();
				throw new NotConnectedYetException ("Timeout expired on socket connect."
					+" timeout value: "+timeout);
			}
		}

		return s;
	}


	// -------------------------------------------------------------------------
	// ---------------- Private Methods ----------------------------------------
	// -------------------------------------------------------------------------

    /**
    * Check for feature support in the version of the Java VM being used
    * @param sslMode the SSL mode
    * @exception GeneralSecurityException if we are missing important features.
    */
    private static final void  validateJavaVM(int sslMode) throws GeneralSecurityException {
    
		String failed = null;
		
		// Java VM Verification
    
		String vmVersion = System.getProperty("java.version", "1.0");
    
		// A missing java.version property reads as "1.0", which sorts below "1.3.1" and fails.
		if ( vmVersion.compareTo("1.3.1") < 0)
			failed = "ClearTrust requires Java 1.3.1 or greater.";
			
    
		// If anything failed, throw an exception
    
		if (failed != null) {
			throw new GeneralSecurityException (failed);
		}

    }

}
