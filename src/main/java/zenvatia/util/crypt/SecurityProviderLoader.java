package zenvatia.util.crypt;

import java.security.Provider;
import java.security.Security;

import zenvatia.util.debug.Debug;

/**
 * This class will load the various security providers provided
 * by the toolkit into the JVM dynamically.
 */
public class SecurityProviderLoader {
  
  // all necessary security providers
  
  private static String[] certificateProviders = { "com.rsa.certj.pkcs12.Provider" };
  
  private static String[] sunJSSEProviders = { "com.sun.net.ssl.internal.ssl.Provider" };
  
  private static String[] jceProviders =  { "com.rsa.jsafe.provider.JsafeJCE" };
  
  /**
   * Internal flags so that any one group of providers is not loaded
   * more than once into the same JVM (each class loader)
   */
  private static boolean cryptoProvidersLoaded = false;
  private static boolean certProvidersLoaded = false;
  private static boolean sslProvidersLoaded = false;
  
  /**
   * @param   providers   list of class names of the security providers to load
   */
  private static synchronized void loadSecurityProviders(String[] providers) {
    
    if ( providers == null ) return;
    
    try {

      // load each provider into the JVM
      for (int x = 0; x < providers.length; x++) {
        
        // load the class
        Class providerClass = Class.forName(providers[x]);
        
        Provider providerInstance = (Provider)providerClass.newInstance();
        
        int rank = Security.addProvider(providerInstance);
        if (Debug.isActive()) {
          if (rank == -1)
            Debug.println("Provider " + providers[x] + " was already installed.");
          else
            Debug.println("Installed provider " + providers[x] + " at rank " + rank + ".");
        }
        
      }

    } catch (ClassNotFoundException cnf) {

    	System.err.println("Unable to load security provider: ");
    	cnf.printStackTrace(System.err);
    	System.err.println("Class cannot be found, exiting...");
      System.exit(1);

    } catch (InstantiationException ie) {

      System.err.println("Unable to load security provider: ");
      ie.printStackTrace(System.err);
      System.err.println("Class cannot be instantiated, exiting...");
      System.exit(1);

    } catch (IllegalAccessException iae) {
      
      System.err.println("Unable to load security provider: ");
      iae.printStackTrace(System.err);
      System.err.println("No permission to load this provider, exiting...");
      System.exit(1);
      
    } catch ( java.lang.Throwable t ) {
      
      t.printStackTrace();
      System.exit(1);
      
    }
  }


  /**
   * Special method to check if the VM in use is running IBM's JVM,
   * in which case Sun's JSSE provider is not loaded.
   * 
   * The check can be forced by setting the property
   * <code>ct.force-ibmjvm</code> to <code>true</code>. Otherwise the
   * VM vendor and version are checked.
   * @return    true if we are running an IBM VM of version 1.4.1 or later.
   */
  public static boolean isIBMJVM() {
    
    // first check to see if we must check no matter what
    String override = System.getProperty("ct.force-ibmjvm");

    if (override != null && override.equalsIgnoreCase("true")) {
      return true;
      
    } else {
      
      // if not, get the system properties that specify JVM vendor
      String vendor = System.getProperty("java.vendor");
      String version  = System.getProperty("java.version", "1.0"); 
      
      // IBM VMs prior to 1.4.1 still get Sun's JSSE
      boolean workingIBMJSSE = vendor.startsWith("IBM") && version.compareTo("1.4.1") >= 0;
    
      return workingIBMJSSE;
      
    }
  }


  /**
   * This method will load in the necessary cryptography providers.
   *
   */
  public static void loadCryptoProviders() {

    // if not already loaded
    if (!cryptoProvidersLoaded) {
      
      Debug.println("Loading crypto providers: ");
      
      // load crypto providers
      loadSecurityProviders(jceProviders);

      // set flag to show we have loaded them
      cryptoProvidersLoaded = true;
      SecurityProviderLister.listProviders();

      Debug.println("done.");
    } else {
      Debug.println("Crypto providers already loaded.");
    }
  }


  /**
   * This method will load any providers necessary for handling
   * PKCS12 files.
   *
   */
  public static void loadCertificateProviders() {
    
    // if not already loaded 
    if (!certProvidersLoaded) {
      
      Debug.println("Loading cert providers: ");
      
      // load the certificate handling providers
      loadSecurityProviders(certificateProviders);
      
      certProvidersLoaded = true;
      SecurityProviderLister.listProviders();

      Debug.println("done.");
      
    } else {
      Debug.println("Cert providers already loaded.");
    }
  }


  /**
   * This method will load SSL protocol provider if required
   * by the JVM hosting the toolkit.
   *
   */
  public static void loadSSLProviders() {

    // if not already loaded
    if (!sslProvidersLoaded) {

      Debug.println("Loading SSL providers: ");
      
      // only load JSSE if not running in IBM VM
      if (isIBMJVM())  {
        Debug.println("IBM JVM, JSSE already loaded.");
      } else {
        Debug.println("Loading Sun JSSE provider.");
        // need to load Sun's JSSE otherwise
        loadSecurityProviders(sunJSSEProviders);
      }

      sslProvidersLoaded = true;
      SecurityProviderLister.listProviders();

     Debug.println("done.");
     
    } else {
      Debug.println("SSL providers already loaded.");
    }
  }


  /**
   * Loads all providers
   */
  public static void loadAllProviders() {

    // load JCE providers
    loadCryptoProviders();

    // load cert handling providers
    loadCertificateProviders();

    // load SSL providers
    loadSSLProviders();
  }
}
