package zenvatia.runtime;

import java.security.KeyStore;
import java.util.Map;

import zenvatia.connect.ConnectionDescriptor;

/**
 * Descriptor for one server: connection settings plus a location class and a flag marking entries
 * that came from a dispatcher reply.
 */
public class ServerDescriptor
    extends ConnectionDescriptor 
{
  public static String DEFAULT_LOCATION_CLASS = "_NO_AS_CLASS_";

  /** host + port */
  public ServerDescriptor(String hostNameOrIP, int port)
  {
    // Unlike the other variants, host + port alone selects SSL mode 1, so isSSLused() is true by
    // default.
    initialize(hostNameOrIP, port, 1, DEFAULT_LOCATION_CLASS);
  }

  /** host + port + sslMode */
  public ServerDescriptor(String hostNameOrIP, int port, int sslMode)
  {
    initialize(hostNameOrIP, port, sslMode);
  }

  /** host + port + sslMode + locationClass */
  public ServerDescriptor(String hostNameOrIP, int port, int sslMode, 
                          String locationClass)
  {
    initialize(hostNameOrIP, port, sslMode, locationClass);
  }

  /** host + port + sslMode + locationClass + timeout */
  public ServerDescriptor(String hostNameOrIP, int port, int sslMode, 
                          String locationClass, int timeout)
  {
    initialize(hostNameOrIP, port, sslMode, locationClass, timeout);
  }

  /** host + port + sslMode + keystores and credentials */
  public ServerDescriptor(String host, int port, int sslMode, 
                          KeyStore caKeyStore, KeyStore keyStore,
                          String privateKeyAlias, String privateKeyPass)
  {
    this(host, port, sslMode, 
         caKeyStore, keyStore, privateKeyAlias, privateKeyPass,
         DEFAULT_LOCATION_CLASS, 
         DEFAULT_AUTH_SERVER_TIMEOUT);
  }

  /** host + port + sslMode + keystores and credentials + locationClass */
  public ServerDescriptor(String host, int port, int sslMode, 
                          KeyStore caKeyStore, KeyStore keyStore,
                          String privateKeyAlias, String privateKeyPass,
                          String locationClass)
  {
    initialize(host, port, sslMode, 
               caKeyStore, keyStore, privateKeyAlias, privateKeyPass,
               locationClass,
               DEFAULT_AUTH_SERVER_TIMEOUT);
  }

  /** host + port + sslMode + keystores and credentials + locationClass + timeout */
  public ServerDescriptor(String host, int port, int sslMode, 
                          KeyStore caKeyStore, KeyStore keyStore,
                          String privateKeyAlias, String privateKeyPass,
                          String locationClass, int timeout)
  {
    initialize(host, port, sslMode, 
               caKeyStore, keyStore, privateKeyAlias, privateKeyPass,
               locationClass, timeout);
  }

  /**
   * Fields stay unset until an initialize variant is called; the location class starts as
   * DEFAULT_LOCATION_CLASS.
   */
  public ServerDescriptor()
  {
  }

  public void initialize(String hostNameOrIP, int port, int sslMode)
  {
    initialize(hostNameOrIP, port, sslMode, 
               null, null, null, null, 
               DEFAULT_LOCATION_CLASS, 
               DEFAULT_AUTH_SERVER_TIMEOUT);
  }

  public void initialize(String hostNameOrIP, int port, int sslMode,
                         String locationClass)
  {
    initialize(hostNameOrIP, port, sslMode,
               null, null, null, null, locationClass, 
               DEFAULT_AUTH_SERVER_TIMEOUT);
  }

  public void initialize(String hostNameOrIP, int port, int sslMode,
                         String locationClass, int timeout)
  {
    initialize(hostNameOrIP, port, sslMode,
               null, null, null, null,
               locationClass, timeout);
  }

  public void initialize(String host, int port, int sslMode,
                         KeyStore caKeyStore, KeyStore keyStore,
                         String privateKeyAlias, String privateKeyPass)
  {
    initialize(host, port, sslMode, caKeyStore, keyStore, privateKeyAlias, 
               privateKeyPass,  DEFAULT_LOCATION_CLASS, 
               DEFAULT_AUTH_SERVER_TIMEOUT); 
  }

  public void initialize(String host, int port, int sslMode, 
                         KeyStore caKeyStore, KeyStore keyStore,
                         String privateKeyAlias, String privateKeyPass,
                         String locationClass)
  {
    initialize(host, port, sslMode, caKeyStore, keyStore, privateKeyAlias, 
               privateKeyPass, locationClass, DEFAULT_AUTH_SERVER_TIMEOUT);
  }

  public void initialize(String host, int port, int sslMode, 
                         KeyStore caKeyStore, KeyStore keyStore,
                         String privateKeyAlias, String privateKeyPass,
                         String locationClass, int timeout)
  {
    // Every constructor and initialize variant ends here. A null location class is stored as is;
    // only setLocationClass maps null to the default.
    super.initialize(host, port, sslMode, caKeyStore, keyStore, 
                     privateKeyAlias, privateKeyPass, timeout);
    myLocationClass = locationClass;
  }

  public String getLocationClass()
  {
    return myLocationClass;
  }

  protected void setLocationClass(String name)
  {
    // Null falls back to DEFAULT_LOCATION_CLASS.
    myLocationClass = (name == null) ? DEFAULT_LOCATION_CLASS : name;
  }

  protected boolean isDynamic()
  {
    return dynamic;
  }

  protected void setDynamic(boolean dynState)
  {
    dynamic = dynState;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof ServerDescriptor)) {
      return false;
    }
    ServerDescriptor sd = (ServerDescriptor) o;
    // Base fields must match too. Location classes compare null-safely, so two null classes count
    // as equal.
    return super.equals(o) && 
        (getLocationClass() == sd.getLocationClass() ||
          (getLocationClass() != null &&
           getLocationClass().equals(sd.getLocationClass())));
  }

  public String toString()
  {
    // Appends ":<location class>:", trailing colon included; a null class prints as "null".
    return super.toString() + ":" + getLocationClass() + ":";
  }

  /**
   * Null map does nothing. Each key that is present overrides the current value; absent keys leave
   * it unchanged.
   */
  public void addCredentials(Map credentials)
  {
    if (credentials != null) {
      
      // Any non-KeyStore value here throws ClassCastException.
      final KeyStore allCreds = (KeyStore) credentials.get("SC_KEYSTORE");

      if (allCreds != null) {
        setKeyStore(allCreds);
      }

      String tmp = null;

      // the passphrase may be given as a String or as a char[]
      final Object oPrivateKeyPass = credentials.get("SC_PASSPHRASE");

      if (oPrivateKeyPass instanceof String) {
        tmp  = (String) oPrivateKeyPass;
      } else if (oPrivateKeyPass != null) {
        // Anything that is neither a String nor a char[] throws ClassCastException.
        tmp = new String( (char[]) oPrivateKeyPass);
      }

      if (tmp != null) {
        setPrivateKeyPass(tmp);
      }

      // Moves to mode 2 only when SSL is already on and a keystore was supplied. Mode 0 stays 0,
      // and a passphrase alone never changes the mode.
      if (isSSLused() && allCreds != null) {
        sslMode = 2;
      }

    }
  }

  /**
   * true -> 1, false -> 0; never yields 2.
   */
  public static int convertToMode(boolean useSSL)
  {
    return  useSSL ? 1 : 0;
  }

  // private members

  private String myLocationClass = DEFAULT_LOCATION_CLASS;  
  /**
   * Set true only by ServerDispatcherProxy for descriptors built from a dispatcher's list.
   */
  private boolean dynamic = false;

  // variants taking a boolean SSL flag
  
  /**
   *  @param hostNameOrIP hostname or IP address of server
   *  @param port port number of server
   *  @param useSSL true to use SSL for the connection to the server
   */
  public ServerDescriptor(String hostNameOrIP, int port, boolean useSSL)
  {
    initialize(hostNameOrIP, port, useSSL);
  }

  /**
   *  @param host hostname or IP address of server
   *  @param port port number of server
   *  @param useSSL true to use SSL for the connection to the server
   *  @param locationClass same as {@link #ServerDescriptor(String, int, int, String)}
   */
  public ServerDescriptor(String host, int port, boolean useSSL, String locationClass)
  {
    initialize(host, port,  useSSL , locationClass);
  }

  /**
   * see {@link #initialize(String, int, int, KeyStore, KeyStore, String, String, String, int)}
   * for details.
   */
  public void initialize(String hostNameOrIP, int port, boolean useSSL, String locationClass)
  {
    // The boolean variants pass DEF_KEY_ALIAS where the int variants pass a null alias.
    initialize(hostNameOrIP, port, convertToMode(useSSL), null, null, DEF_KEY_ALIAS, null,
               locationClass, DEFAULT_AUTH_SERVER_TIMEOUT); 
  }

  /**
   * see {@link #initialize(String, int, int, KeyStore, KeyStore, String, String, String, int)}
   * for details.
   */
  public void initialize(String hostNameOrIP, int port, boolean useSSL)
  {
    initialize(hostNameOrIP, port, convertToMode(useSSL), null, null, DEF_KEY_ALIAS, null, 
               DEFAULT_LOCATION_CLASS,  DEFAULT_AUTH_SERVER_TIMEOUT); 
  }

  public  boolean isSSLused()
  {
    // Modes 1 and 2 both count as SSL.
    return getSSLMode() > 0;
  }
}
