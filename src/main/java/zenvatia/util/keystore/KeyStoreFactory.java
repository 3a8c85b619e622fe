package zenvatia.util.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Map;

import zenvatia.util.crypt.SecurityProviderLoader;
import zenvatia.util.debug.Debug;

/**
 * The KeyStoreFactory is a convenient way to get access to a java.security.Keystore.
 * The parameters to the factory method are the Keystore Type [e.g. PKCS12], the
 * Keystore provider [e.g. RSA_PKCS12] and the name of the file containing the Keystore [e.g. server.p12].
 */
public class KeyStoreFactory {
    static {
        // Providers must be registered before KeyStore.getInstance asks for one by name, or it
        // throws NoSuchProviderException; this block runs once, when the class loads.
        SecurityProviderLoader.loadCryptoProviders();
        SecurityProviderLoader.loadCertificateProviders();
    } // end static block

    /**
     * Take a String value, convert it to a char[] and put it into the Map under the given key.
     */
    public static void putCharArrayInMap(Map aMap, String key, String value) {
        aMap.put(key, value.toCharArray());
    } // end putCharArrayInMap

    /**
     * Loads a keystore without a password.
     *
     * @see #getKeyStore(String, String, String, String)
     **/
    public static KeyStore getKeyStore(String type, String provider, String keyStoreFileName) {
	return getKeyStore(type, provider, keyStoreFileName, null);
    } // end getKeyStore
    /**
     * Loads a keystore of the given type from the named file. If no provider is given,
     * RSA_PKCS12 is used. A relative file name is first looked up under CT_HOME/conf
     * (or CT_ROOT/conf if CT_HOME is not set); if it is not found there, it is
     * resolved against the working directory.
     * 
     * @return KeyStore a java.security.KeyStore initialized with the contents of the named file.
     * @throws Error if the keystore cannot be created or loaded.
     **/
    public static KeyStore getKeyStore(String type, String provider, String keyStoreFileName, String password) {
	KeyStore ks = null;
	String errorStr = null;
	
	try {
	    if(provider == null) {
		// A null provider falls back to "RSA_PKCS12", but the type still comes from the caller.
		ks = KeyStore.getInstance(type, "RSA_PKCS12");
	    }
	    else {
		ks = KeyStore.getInstance(type, provider);
	    }

	    //load the keystore
	    File keyStoreFile = new File(keyStoreFileName);
	    // Absolute paths skip the conf lookup and are used as given.
	    if(!keyStoreFile.isAbsolute()) {
		String ctHome = System.getProperty("CT_HOME");
		// These are system properties, not environment variables; CT_ROOT is read only when
		// CT_HOME is unset.
		if(ctHome == null) {
		    ctHome = System.getProperty("CT_ROOT");
		}
		String keyStoreDirectory = null;
		String fullKeyStoreFileName = null; 
		File fullKeyStoreFile = null;
		if(ctHome != null) {
		    // Example: CT_HOME=/opt/ct and "server.p12" give /opt/ct/conf/server.p12.
		    keyStoreDirectory =
			ctHome + File.separator + "conf" + File.separator;
		    fullKeyStoreFileName = keyStoreDirectory + keyStoreFileName;
		    fullKeyStoreFile = new File(fullKeyStoreFileName);
		    
		    if(Debug.isActive()) Debug.println(
			new StringBuffer()
			.append("KeyStoreFactory.getKeystore: looking for ")
			.append(fullKeyStoreFile)
			.toString()
		    );
		    // If the conf copy is missing, keyStoreFile keeps the relative name and resolves
		    // against the working directory. If it is missing there too, FileInputStream throws
		    // IOException.
		    if(fullKeyStoreFile.exists()) {
			keyStoreFile = fullKeyStoreFile;
		    } else if(keyStoreFile.exists() && Debug.isActive()) {
			Debug.println
			    (new StringBuffer()
			     .append("KeyStoreFactory.getKeyStore: CT_HOME defined, but found")
			     .append(keyStoreFileName)
			     .append(" not found in CT_HOME/conf. Found in pwd instead. Will try to use that.")
			     .toString()
			     );
		    } // end this file exists
		} // end ctHome != null
	    } // end !keyStoreFile.isAbsolute
	    
	    if(Debug.isActive()) Debug.println(
		new StringBuffer()
		.append("Loading keyStore from ")
		.append(keyStoreFile.getAbsolutePath())
		.toString()
	    );

	    //now we can load it
	    char[] passArr = null;
	    // With no password, load receives null rather than an empty array.
	    if(password != null) {
		passArr = password.toCharArray();
	    }
	    // Try-with-resources closes the stream even when load throws.
	    try (FileInputStream keyStoreStream = new FileInputStream(keyStoreFile)) {
		ks.load(keyStoreStream, passArr);
	    }
	} catch(IOException ioe) {
	    errorStr = new String("Could not load KeyStore from "+keyStoreFileName+": "+ioe);
	} catch(NoSuchAlgorithmException nsae) {
	    errorStr = new String("Could not find KeyStore Algorithm: "+nsae);
	} catch(CertificateException ce) {
	    errorStr = new String("Could not load Certificate: "+ce);
	} catch(KeyStoreException kse) {
	    errorStr = new String("Could not initialize KeyStore: "+kse);
	} catch(NoSuchProviderException nspe) {
	    errorStr = new String("Could not find KeyStore Provider:"+nspe);
	}
	
	// Every checked failure is turned into an Error. Callers are not forced to catch it, and
	// catch(Exception) will not catch it.
	if(errorStr != null) {
	    if(Debug.isActive())
		Debug.println(errorStr);

	    throw new Error(errorStr);
	}

	return ks;
    } // end getKeyStore
}
