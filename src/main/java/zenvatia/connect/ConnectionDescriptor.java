package zenvatia.connect;

import java.security.KeyStore;
import java.util.Map;

/**
 * Describes how to connect to a server: host, port, SSL mode with its
 * keystores and private key credentials, and the timeout.
 */
public class ConnectionDescriptor
{
  /** the SSL modes by number: 0 clear text, 1 anonymous SSL, 2 mutually authenticated SSL */
  public static final String[] SSL_MODES = { "clear", "anon", "auth" };

  /** default number of retries of a call that failed on its connection */
  public static final int DEF_RETRY = 1;

  /** default timeout in milliseconds; 0 means no timeout */
  public static final int DEFAULT_AUTH_SERVER_TIMEOUT = 0;

  /** default alias of the private key in the keystore */
  public static final String DEF_KEY_ALIAS = "mykey";

  /**
   * Stores every value as given, except the timeout, which goes through setTimeout so that a
   * negative value becomes 0.
   */
  public void initialize(String host, int port, int sslMode,
                         KeyStore caKeyStore, KeyStore keyStore,
                         String privateKeyAlias, String privateKeyPass,
                         int timeout)
  {
    myHost = host;
    myPort = port;
    this.sslMode = sslMode;
    myCAKeyStore = caKeyStore;
    myKeyStore = keyStore;
    myPrivateKeyAlias = privateKeyAlias;
    myPrivateKeyPass = privateKeyPass;
    setTimeout(timeout);
  }

  public String getHost()
  {
    return myHost;
  }

  public int getPort()
  {
    return myPort;
  }

  public int getSSLMode()
  {
    return sslMode;
  }

  public KeyStore getCAKeyStore()
  {
    return myCAKeyStore;
  }

  public KeyStore getKeyStore()
  {
    return myKeyStore;
  }

  public void setKeyStore(KeyStore keyStore)
  {
    myKeyStore = keyStore;
  }

  public String getPrivateKeyAlias()
  {
    return myPrivateKeyAlias;
  }

  public String getPrivateKeyPass()
  {
    return myPrivateKeyPass;
  }

  public void setPrivateKeyPass(String privateKeyPass)
  {
    myPrivateKeyPass = privateKeyPass;
  }

  public int getTimeout()
  {
    return myTimeout;
  }

  public void setTimeout(int timeout)
  {
    // Negative values clamp to 0, which means no timeout; for example -5 becomes 0, and 300 stays
    // 300.
    myTimeout = Math.max(0, timeout);
  }

  /**
   * Takes the keystore (SC_KEYSTORE) and the private key passphrase
   * (SC_PASSPHRASE, a String or a char[]) from the options; a keystore
   * turns an SSL connection into a mutually authenticated one.
   */
  public void addCredentials(Map credentials)
  {
    if (credentials == null) {
      return;
    }
    KeyStore keyStore = (KeyStore) credentials.get("SC_KEYSTORE");
    Object pass = credentials.get("SC_PASSPHRASE");
    if (keyStore != null) {
      setKeyStore(keyStore);
      // A keystore raises only an SSL connection (mode 1 or 2) to mode 2, mutually authenticated
      // SSL; a clear text connection (mode 0) stays clear text.
      if (sslMode > 0) {
        sslMode = 2;
      }
    }
    if (pass != null) {
      // The passphrase must be a String or a char[]; any other type fails the cast with a
      // ClassCastException.
      setPrivateKeyPass((pass instanceof String) ? (String) pass : new String((char[]) pass));
    }
  }

  /**
   * Only port, SSL mode and host count, so descriptors that differ only in keystores, key alias,
   * passphrase or timeout are equal.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof ConnectionDescriptor)) {
      return false;
    }
    ConnectionDescriptor cd = (ConnectionDescriptor) o;
    return myPort == cd.myPort && sslMode == cd.sslMode &&
      (myHost == null ? cd.myHost == null : myHost.equals(cd.myHost));
  }

  public int hashCode()
  {
    // This uses the same three fields as equals, so equal descriptors hash alike.
    return ((myHost == null) ? 0 : myHost.hashCode()) ^ (myPort * 31) ^ sslMode;
  }

  public String toString()
  {
    return myHost + ":" + myPort + ":" + sslMode;
  }

  protected int sslMode;

  // private members

  private String myHost;
  private int myPort;
  private KeyStore myCAKeyStore;
  private KeyStore myKeyStore;
  private String myPrivateKeyAlias;
  private String myPrivateKeyPass;
  private int myTimeout = DEFAULT_AUTH_SERVER_TIMEOUT;
}
// EOF
