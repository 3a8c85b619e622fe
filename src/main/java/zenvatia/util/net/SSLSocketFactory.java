package zenvatia.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.LinkedList;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import zenvatia.util.crypt.SecurityProviderLoader;
import zenvatia.util.debug.Debug;
import zenvatia.util.keystore.KeyStoreFactory;

/**
 * SSLSocketFactory returns sockets created from interning a
 * supported JSSE socket provider.  You can get sockets out of this
 * factory everywhere you can get ordinary sockets.  Since
 * SSLSocketFactory is host-neutral, you can't set any but global SSL
 * parameters with it.
 * <P>
 * This class is required to support creation of both client and server
 * sockets, meaning it should be initialized with a KeyStore, a
 * TrustStore, or both. A KeyStore contains private keys (for mutually
 * authenticated mode) while a TrustStore is a KeyStore that only
 * contains CA certificates.  You can load either of these by calling
 * setPrivateKeystore() and setCAKeystore(). If you are in server-only
 * mode, you need only load the private key. If you are in a mutually
 * authenticated mode, you should load both a private key and a trusted
 * CA list.
 * <P>
 * You can set a set of supported JSSE cipher suites using
 * setEnabledCipherSuites(). Included are methods to setHighCiphers()
 * and setAnonCiphers(). setHighCiphers() uses a subset of the JSSE
 * defaults that are "reasonably" fast and secure.
 * <P>
 * The JDK 1.4 SSL interfaces are used when running on Java 1.4.1 or
 * later; older versions fall back to the deprecated JDK 1.3 interfaces.
 * <P>
 * @see javax.net.ssl.SSLSocketFactory
 * @see zenvatia.util.keystore.KeyStoreFactory
 */

public final class SSLSocketFactory extends SocketFactory {

	/**
	 * The default protocol name passed to the SSL context on non-IBM JVMs.
	 */
	private static final String SUN_SSL_PROTOCOL = "SSL";
	private static final String IBM_SSL_PROTOCOL = "SSL_TLS";	
	public static String enabledProtocol = null;

	private static boolean useDefaultCiphers = false;
	/**
	 * Assumed true until the static initializer finds a java.version below 1.4.1.
	 */
	private static boolean using14JSSE = true;

	/** This is a set of "fast" JSSE cipher suites. It does not
	 *  include NULL ciphers, anonymous authentication, or the broken
	 *  RC4, DES and export-grade suites. The cipher
	 *  suites are chosen to be in some vaguely logical order from
	 *  most secure to least secure. */
	public static final String[] FAST_CIPHERS = {
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA",
		"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"
	};

	/** This is the full set of <em>anonymous</em> cipher suites from
	 *  most desirable to least. Please remember that anonymous
	 *  cipher suites do not authenticate the peer. They are
	 *  inherently insecure and undesirable. */
	public static final String[] ANON_CIPHERS = {
		"SSL_DH_anon_WITH_RC4_128_MD5",
		"SSL_DH_anon_WITH_3DES_EDE_CBC_SHA"
	};

	private javax.net.ssl.SSLSocketFactory mySocketFactory = null;
	private SSLServerSocketFactory myServerSocketFactory = null;

	private boolean initializedPrivateKeystore = false;
	private boolean initializedCAKeystore = false;

	/** The list of enabled cipher suits. Null means the socket
	 *  factory default list. */
	private String[] enabledCipherSuites = null;

	private boolean requireClientAuth = false;
        private SSLContextFactory ctxFactory = new SSLContextFactory();

	static {
		// Providers are registered in the static initializer, before any SSL context is requested.
		SecurityProviderLoader.loadCryptoProviders();
		SecurityProviderLoader.loadSSLProviders();
		// work out our default protocol for the JVM
		if (SecurityProviderLoader.isIBMJVM() ) {
			// IBM can only handle SSL_TLS
			enabledProtocol = IBM_SSL_PROTOCOL;
			useDefaultCiphers = true;
		} else {
			enabledProtocol = SUN_SSL_PROTOCOL;
		}
		String version = System.getProperty("java.version", "1.0");
		// The versions are compared as strings, character by character, so "1.3.1" sorts below
		// "1.4.1" and "1.4.2" above it. Only the JDK 1.3 path is used below 1.4.1.
		if (version.compareTo("1.4.1") < 0) {
			using14JSSE = false;
		}
	}
	
	public SSLSocketFactory() {
		this(null);
	}

	
	/** 
	 * Create an SSLSocketFactory. 
	 * 
	 * @param options - A Map instance containing all the option parameters for the SSLSocketFactory.
	 */
	public SSLSocketFactory(Map options) {

		// With a null map no keystore is loaded, and the keystores must be set through the
		// setters.
		if(options != null) {
		    // The CA keystore path is required. Without it, construction fails with
		    // IllegalArgumentException after a message is printed to stdout.
		    String path = (String)options.get("cleartrust.net.ssl.ca.keystore_file");
		    if(path == null) {
			    System.out.println("A required parameter is missing: cleartrust.net.ssl.ca.keystore_file");
			    System.out.println("Please correct this and restart");
			    throw new IllegalArgumentException("A required parameter is missing: cleartrust.net.ssl.ca.keystore_file");
		    }
		    // The keystore type defaults to "JKS". The provider may be null and is passed on as
		    // is.
		    String type = (String)options.get("cleartrust.net.ssl.ca.keystore_type");
		    if(type == null)
			    type = "JKS";
		    String provider = (String)options.get("cleartrust.net.ssl.ca.keystore_provider");
		    String passphrase = (String)options.get("cleartrust.net.ssl.ca.keystore_passphrase");
		    if(passphrase == null)
			passphrase = "";
				                                                
		    KeyStore ks = KeyStoreFactory.getKeyStore(type,provider,path,passphrase);
		    this.setCAKeystore(ks);
		}
	}
        
    /** 
     * Sets the CA certificate keystore from which the socket validates peer's certificates.
     * 
     * @param ks the CA certificate keystore
     */
	public void setCAKeystore(KeyStore ks) {
        ctxFactory.setCAKeystore(ks);
        initializedCAKeystore = true;
	}

	/** 
	 * Sets the private key keystore from which the socket get its identity during the SSL handshake.
	 * 
	 * @param ks - the private key keystore.
	 * @param privateKeyAlias - The alias of the private key for the socket to use.
	 * @param passphrase - The password for the private key.
	 */
	public void setPrivateKeystore(KeyStore ks, String privateKeyAlias, char[] passphrase) {
        // The same alias selects our identity in both client and server roles.
        ctxFactory.setPrivateKeystore(ks, passphrase);
        ctxFactory.setClientAlias(privateKeyAlias);
        ctxFactory.setServerAlias(privateKeyAlias);
        // These flags are checked only by configureServerSocket when client authentication is
        // required.
        initializedPrivateKeystore = true;
	}
	
	/**
	 * The available and chosen lists are printed only when debugging is active, before the list is
	 * stored.
	 */
	public void setEnabledCipherSuites(String[] new_list, String msg) {
		if (Debug.isActive()) {
			Debug.println("ssl", "Available Ciphers:");
			printCiphers(getSupportedCipherSuites());
			Debug.println(msg);
			printCiphers(new_list);
		}
		setEnabledCipherSuites(new_list);
	}

	/** Set the cipher suites that JSSE sockets will use. The
	 *  strings supplied here are forwarded to the supplied
	 *  SSLSocketFactory out internally held in this class. You can
	 *  pass null to reset the default to the SSLSocketFactory
	 *  defaults.
	 *
	 * @param enabled_cipher_suites the list of enabled cipher
	 * suites. The contents of this list can be obtained from the
	 * return value of getSupportedCipherSuites(), from
	 * getDefaultCipherSuites(), or by setting it to a list of
	 * cipher suites supported by the underlying JDK. If you do pass
	 * a list of cipher suites, the calling method is responsible
	 * that all names are correct and formatted as specified by the
	 * javax.net.ssl.SSLSocketFactory methods.
	 *
	 * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites
	 * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites
	 */
	public void setEnabledCipherSuites(String[] enabled_cipher_suites){
		// Null resets to the factory defaults, which are resolved when each socket is configured.
		if (enabled_cipher_suites == null) {
		    this.enabledCipherSuites = null;
		} else {
		    // The array is copied, so later changes to the caller's array do not affect sockets
		    // created afterwards.
		    this.enabledCipherSuites = new String[enabled_cipher_suites.length];
		    System.arraycopy(enabled_cipher_suites, 0,
				     this.enabledCipherSuites, 0,
				     enabled_cipher_suites.length);
		}
	}
	
	/** Returns an array of Strings for each cipher suite enabled for
	 *  use on SSL connections created by this SSLSocketFactory. */
	public String[] getEnabledCipherSuites(){
		// When no list has been set, this falls back to the server factory defaults. A failure
		// exits the JVM with status 1, so the method never returns null.
		if (this.enabledCipherSuites == null) {
			try {
				return getServerSocketFactory().getDefaultCipherSuites();
			} catch (Exception e) {
				System.err.println("Failed to obtain available cipher suites:");
				e.printStackTrace(System.err);
				System.err.println("Can't continue, exiting...");
				System.exit(1);
			}
		}
		return this.enabledCipherSuites;
	}
	
	/** Returns the default (enabled) cipher suites of the `real'
	 *  SSLSocketFactory logically contained by this object, or null
	 *  if a cipher suite list has already been set. The list you
	 *  get back is <em>extremely unlikely</em> to be
	 *  what you want to have your crypto be conducted
	 *  with... especially if you've already called some higher-level
	 *  cipher setting method. See that JavaDocs comments for other
	 *  methods or for more details.
	 *
	 * @return a String[] of enabled cipher suit names.
	 * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites() */
	public String[] getDefaultCipherSuites(){
		// This returns the JSSE defaults only while no list has been set. Once a list is set, it
		// returns null, as it also does on failure.
		if (this.enabledCipherSuites == null) {
			try {
				return getServerSocketFactory().getDefaultCipherSuites();
			} catch (Exception e) {
				if (Debug.isActive()) {
					Debug.println(e);
				}
				return null;
			}
		} else return null;
	}
	
	/** Returns an array of Strings for each cipher suite supported
	 *  by this SSLSocketFactory. 
	 * @return an array of Strings for each cipher suite supported
	 *  by this SSLSocketfactory, or null if a cipher suite list has
	 *  already been set or the list cannot be obtained. 
	 * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites 
	 */
	public String[] getSupportedCipherSuites(){
		// Like getDefaultCipherSuites, this returns null once a list has been set or when the
		// factory cannot be built.
		if (this.enabledCipherSuites == null) {
			try {
				return getServerSocketFactory().getSupportedCipherSuites();
			} catch (Exception e) {
				if (Debug.isActive()) {
					e.printStackTrace(System.err);
					Debug.println(e);
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * @see zenvatia.util.net.SocketFactory#createSocket(java.lang.String, int)
	 */
	public Socket createSocket(String server, int port)
			throws IOException {

		// Every failure, including key loading and the handshake in configureSocket, is rethrown
		// as a SocketException that carries only the original message text.
		try {
            SSLSocket s = (SSLSocket)getSocketFactory().createSocket(server, port);
            configureSocket(s);
            return s;
		} catch (Exception e) {
			throw new SocketException("Error creating socket: " + e);
		}
	}

	/**
	 * @see zenvatia.util.net.SocketFactory#createSocket(java.lang.String, int, InetAddress, int)
	 */
	public Socket createSocket(String server, int port,
				   InetAddress localAddress,
				   int localPort) throws IOException {
		
		try {
			SSLSocket soc = (SSLSocket) getSocketFactory().createSocket(server, port, 
									  localAddress, localPort);
			configureSocket(soc);
			return soc;
		} catch (Exception e) {
			throw new SocketException("Error creating socket: " + e);
		}
	}

	/**
	 * @see zenvatia.util.net.SocketFactory#createSocket(java.net.InetAddress, int)
	 */
	public Socket createSocket(InetAddress address, int port)
			throws IOException {

		try {
			SSLSocket soc = (SSLSocket) getSocketFactory().createSocket(address, port);
			configureSocket(soc);
			return soc;
		} catch (Exception e) {
			throw new SocketException("Error creating socket: " + e);
		}
	}

	/**
	 * @see zenvatia.util.net.SocketFactory#createSocket(java.net.InetAddress, int, InetAddress, int)
	 */
	public Socket createSocket(InetAddress address, int port,
				   InetAddress localAddress,
				   int localPort) throws IOException {

		try {
			SSLSocket soc = (SSLSocket) getSocketFactory().createSocket(address, port,
									  localAddress, localPort);
			configureSocket(soc);
			return soc;
		} catch (Exception e) {
			throw new SocketException("Error creating socket: " + e);
		}
	}


	/**
	 * @see zenvatia.util.net.SocketFactory#createServerSocket(int)
	 */
	public ServerSocket createServerSocket (int localport) throws IOException {

		// Server sockets are not handshaken here. Handshakes happen on the accepted sockets.
		try {
            SSLServerSocket soc = (SSLServerSocket)getServerSocketFactory().
                                    createServerSocket(localport);
            configureServerSocket(soc);
            return soc;
		} catch (Exception e) {
			throw new SocketException("Error creating socket: " + e);
		}
	}

	/**
	 * @see zenvatia.util.net.SocketFactory#createServerSocket(int, int)
	 */
	public ServerSocket createServerSocket (int localport, int backlog) throws IOException {
		try {
			SSLServerSocket soc = (SSLServerSocket)getServerSocketFactory().
				createServerSocket(localport, backlog);
			configureServerSocket(soc);
			return soc;
		} catch (Exception e) {
			throw new SocketException("Error creating socket: " + e);
		}
	}

	/**
	 * @see zenvatia.util.net.SocketFactory#createServerSocket(int, int, java.net.InetAddress)
	 */ 
	public ServerSocket createServerSocket (int localport, int backlog, 
						InetAddress bindAddr) throws IOException {

		try {
			SSLServerSocket soc = (SSLServerSocket)getServerSocketFactory().
				createServerSocket(localport, backlog, bindAddr);
			configureServerSocket(soc);
			return soc;
		} catch (Exception e) {
			throw new SocketException("Error creating socket: " + e);
		}
	}

	private void configureSocket(SSLSocket s) throws IOException{
	    try{
            // Client mode is set first because every socket from the client factory starts the
            // handshake itself. JSSE rejects a mode change once handshaking has begun, which is
            // reported here as an IOException.
            s.setUseClientMode(true);
        } catch (IllegalArgumentException iae){
            throw new IOException("The client mode for this SSL socket has already been set.");
        }
	    s.setNeedClientAuth(requireClientAuth);
	    
	    s.setKeepAlive(true);

	    // A null list means the current defaults, read through getEnabledCipherSuites.
	    if (enabledCipherSuites != null) 
		s.setEnabledCipherSuites(enabledCipherSuites);
	    else
		s.setEnabledCipherSuites(getEnabledCipherSuites());

	    // print enabled protocols
	    if (Debug.isFacilityActive("ssl") && using14JSSE) {
		Debug.println("ssl", "Enabled protocols for socket: ");
		String[] protocols = s.getEnabledProtocols();
		StringBuffer buff = new StringBuffer(32);
		for (int i = 0; i < protocols.length; i++) {
		    // Every entry is followed by a comma, e.g. "SSLv3,TLSv1,".
		    buff.append(protocols[i]);
		    buff.append(",");
		}
		Debug.println("ssl", "    "+buff.toString());
	    }
	    if (Debug.isFacilityActive("ssl")) {
		// The listener is added before startHandshake() so that it sees the completion of this
		// first handshake.
		s.addHandshakeCompletedListener(new HandshakeCompletedHandler());
	    }
	    // The handshake starts only after mode, client-auth and cipher suites are applied, because
	    // they cannot change what an already negotiated session uses. Any handshake failure
	    // propagates to the createSocket callers.
	    s.startHandshake();
	}
	
	
	private void configureServerSocket(SSLServerSocket ss) throws IOException {
            
	    // The server socket's setting is what makes the peer present a certificate. It applies to
	    // the sockets it accepts.
	    ss.setNeedClientAuth(requireClientAuth);
            try{
                ss.setUseClientMode(false);
            } catch (IllegalArgumentException iae){
                throw new IOException("The client mode for this SSL socket has already been set.");
            }
	    if (this.enabledCipherSuites != null) {
	    	ss.setEnabledCipherSuites(this.enabledCipherSuites);
	    }
		else {
			ss.setEnabledCipherSuites(this.getEnabledCipherSuites());
		}
		// Mutual authentication needs both our own key and the CA list. This is checked only when
		// a server socket is created, after its ciphers are set, and it throws an Error rather
		// than an IOException.
		if (requireClientAuth && 
                ((initializedPrivateKeystore == false) || (initializedCAKeystore == false)) ) {
			throw new Error("SSL Socket factory is not properly initialized for mutually authenticated mode");
		}

	    // print enabled protocols
	    if (Debug.isFacilityActive("ssl") && using14JSSE) {
		Debug.println("ssl", "Enabled protocols for socket: ");
			String[] protocols = ss.getEnabledProtocols();
			StringBuffer buff = new StringBuffer(32);
			for (int i = 0; i < protocols.length; i++) {
				buff.append(protocols[i]);
				buff.append(",");
			}
			Debug.println("ssl", "    "+buff.toString());
		}
	}


	/** True means that we force the other end to authenticate
	 *  itself. This may not be what the user expects but a server
	 *  end that is connecting to this client may have a
	 *  user-configurable list of nodes that may actually connect to
	 *  it. Think of it as an encrypted TCP tcp wrapper. False means
	 *  <em>we</em> verify the remote certificate, but <em>it</em> is
	 *  anonymous to <em>us</em>.
	 *
	 * @param need_client_auth - true to force the other end to authenticate
	 *  itself, false (the default) to leave the other end anonymous to us.
	 */
	public void setNeedClientAuth(boolean need_client_auth){
		// This only records the flag. It takes effect on sockets created afterwards.
		requireClientAuth = need_client_auth;
	}

	/** Returns the enabled SSLSocketFactory singleton from the
	 *  supported JSSE implementations for this VM/JRE combo. If it
	 *  does not yet exist, attempt to create it. Throw if it cannot
	 *  be created. If a socket factory was previously created,
     *  returns that instance. 
	 * @throws UnrecoverableKeyException Could not retrieve a key
	 * from the local keystore.
	 * @throws KeyManagementException Thrown if the key used to initialize the factory
	 * is of the wrong type   
	 * @throws KeyStoreException Could not load key stores.
	 * @throws NoSuchAlgorithmException SSL protocol is not supported
	 * @return An SSLSocketFactory instance
     */
	private javax.net.ssl.SSLSocketFactory getSocketFactory() 
	    throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
                
		// The factory is built once from ctxFactory's state at that moment and then reused.
		// Keystore setters called after the first socket is created do not rebuild it.
		if (this.mySocketFactory == null) {
                    if (using14JSSE) {
                        Debug.println("Using JDK 1.4 SSL interfaces.");
                        mySocketFactory = ctxFactory.getSSLContext(enabledProtocol).getSocketFactory();
                    } 
                    else {
                        Debug.println("Using deprecated JDK 1.3 SSL interfaces.");
                        mySocketFactory = ctxFactory.getSSLContext13(enabledProtocol).getSocketFactory();
                    }
                }
		return this.mySocketFactory;
	}

	private SSLServerSocketFactory getServerSocketFactory() 
	    throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
	    // This factory is cached in the same way as the client one but built from its own
	    // getSSLContext call. It is also what getEnabledCipherSuites and the cipher queries read
	    // from.
	    if (this.myServerSocketFactory == null) {
                    if (using14JSSE) {
                        Debug.println("Using JDK 1.4 SSL interfaces.");
                        myServerSocketFactory = 
                            ctxFactory.getSSLContext(enabledProtocol).getServerSocketFactory();
                    } 
                    else {
                        Debug.println("Using deprecated JDK 1.3 SSL interfaces.");
                        myServerSocketFactory =
                            ctxFactory.getSSLContext13(enabledProtocol).getServerSocketFactory();
                    }
                }
	    return this.myServerSocketFactory;
	}

	
	/** Force this SSLSocketFactory to use authenticated ciphers. Uses a
     *  subset of JSSE that is "reasonably" secure and "reasonably"
     *  fast. Be warned that you will not be able to initiate a
     *  connection without the remote side having something in common
     *  with this subset.
     */
    public void setHighCiphers()
    {
        if (useDefaultCiphers)
        {
            // Starts from the JSSE defaults and removes anonymous and NULL suites.
            String[] defaultCiphers = getDefaultCipherSuites();
            setEnabledCipherSuites(stripReallyInsecureCiphers(defaultCiphers), 
                            "Using default JSSE authenticated cipher suites.");
        }
        else
        {
            setEnabledCipherSuites(FAST_CIPHERS,
                    "Using authenticated cipher suites.");
        }
    }
	
    /** Force this SSLSocketFactory to use the moderatly
     *  "cryptographically-strong" set of anonymous ciphers
     *  available in SSL/TLS. Please remember that this is an
     *  insecure mode and should <em>not</em> be enabled unless
     *  there's a good reason to do so (or so you know what you are
     *  doing).
     */
    public void setAnonCiphers()
    {
        // This replaces any previous list with anonymous suites only, so the peer is not
        // authenticated.
        setEnabledCipherSuites(ANON_CIPHERS,
                "Using anonymous cipher suites.");
    }
	
    /** Force this SSLSocketFactory to use the most compatable set of
     *  authenticated <em>and</em> anonymous ciphers available. You
     *  should be familiar with the strengths and weaknesses of each
     *  before turning on such a compatability mode.
     *
     */
    public void setAuthCompatCiphers()
    {
        if (useDefaultCiphers)
        {
            // Unlike setHighCiphers, anonymous and NULL suites from the defaults are not removed.
            setEnabledCipherSuites(getDefaultCipherSuites(),
                    "Using default JSSE authenticated and anonymous cipher suites.");
        }
        else
        {
            // The combined list keeps FAST_CIPHERS first and then ANON_CIPHERS, so with 2 + 2
            // entries the authenticated suites occupy indexes 0 and 1.
            String[] compat = new String[FAST_CIPHERS.length + ANON_CIPHERS.length];
            System.arraycopy(FAST_CIPHERS, 0, compat, 0, FAST_CIPHERS.length);
            System.arraycopy(ANON_CIPHERS, 0, compat, FAST_CIPHERS.length, ANON_CIPHERS.length);
            setEnabledCipherSuites(compat,
                    "Using both authenticated and anonymous cipher suites.");
        }
    }

    /** 
     * Returns a <code>String[]</code> with all anonymous and
     * NULL ciphers removed. If the result ends up
     * having a length of zero, you'll get a zero-length array back.
     *
     * @param list the original list of ciphers
     * @return a String[] list with all anon ciphers removed
     */
    protected static String[] stripReallyInsecureCiphers(String[] list)
    {
        LinkedList authCiphers = new LinkedList();
        if (list != null)
        {
            for (int i = 0; i < list.length; i++)
            {
                // Suites are matched by substring. For example, "SSL_DH_anon_WITH_RC4_128_MD5" is
                // dropped for "_anon_" and "SSL_RSA_WITH_NULL_MD5" for "_WITH_NULL_". A null list
                // gives a zero-length array.
                if (list[i].indexOf("_anon_") == -1 && list[i].indexOf("_WITH_NULL_") == -1)
                {
                    authCiphers.add(list[i]);
                }
            }
        }

        // The array is sized exactly to the kept suites, so the result may be zero-length.
        String[] retVal = new String[authCiphers.size()];
        authCiphers.toArray(retVal);
        return retVal;
    }	

    protected static void printCiphers(String[] list)
    {
        if (Debug.isFacilityActive("ssl"))
        {
            // A null list prints nothing.
            if (list != null)
            {
                for (int count = 0; count < list.length; count++)
                {
                    Debug.println("ssl", "\tCipher[" + count + "]: " + list[count]);
                }
            }
        }
    }	
}
