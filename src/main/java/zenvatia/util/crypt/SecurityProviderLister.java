package zenvatia.util.crypt;

import java.security.Provider;
import java.security.Security;

import zenvatia.util.debug.Debug;

/**
 * This class will output the security provider list
 * obtained with the JDK calls to the "ssl" debug facility.
 *
 */
public class SecurityProviderLister {


  /**
   * Output a list of all of the providers installed in this JVM
   *
   */
  public static void listProviders() {

    if (Debug.isFacilityActive(Debug.SSL)) {
      
      Provider[] theProviders = Security.getProviders();

      Debug.println(Debug.SSL, "There are a total of " + theProviders.length + " security providers installed.");
      Debug.println(Debug.SSL, "");
  
      // print out of total vs. list of all providers installed
      for (int i = 0; i < theProviders.length; i++) {

        // for each provider, print out the info
        printProviderInfo(theProviders[i]);
      }
    }
  }


  public static void printProviderInfo(Provider theProvider) {

    // if user has passed in a non-null Provider reference
    if (theProvider != null && Debug.isFacilityActive(Debug.SSL)) {

      // print the name and short info
      Debug.println(Debug.SSL, theProvider.getName() + " " + theProvider.getVersion() + ":");
      Debug.println(Debug.SSL, "\t" + theProvider.getInfo());
      Debug.println(Debug.SSL, "");
    }
  }
}
