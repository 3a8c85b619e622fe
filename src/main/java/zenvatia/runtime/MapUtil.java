package zenvatia.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * A small utility class for creating empty and error Maps.
 *
 */
class MapUtil {
  
  static final Map EMPTY_MAP = new HashMap();

  static final String DUMMY_PASSWORD="*****";

  static Map makeServerTestFailedMap(){
    Map result = new HashMap();
    result.put("RETURN_CODE",
	       "SERVER_TEST_FAILED");
    return result;
  }

  // Some access security issues here.  We can't really return the Map
  // the user passed to us because it may contain passwords which a) we
  // shouldn't really be logging anyway, b) we shouldn't log in clear
  // text and c) the user shouldn't have instances of Map hanging around
  // that contain credentials.
  public static Map censorUserMap(Map user){
    /* Look for the following:
     *   "CREDENTIALS",
     *   "SC_PASSWORD",
     *   "LDAP_PASSWORD",
     *   "SC_SECURID_NEW_PIN",
     *   "SC_SECURID_NEXT_CODE",
     *   "SC_NT_PASSWORD",
     *   "SC_SECURID_PROVIDED_PIN"
     */
    boolean containsCredentials=false;
    for( int i = 0 ;
	 i < MapUtil.CREDENTIAL_KEYS.length;
	 ++i){
      if(user.containsKey(CREDENTIAL_KEYS[i])){
	containsCredentials=true;
	break;
      }
    }

    Map resultMap;
    
    if(containsCredentials){
      resultMap = new HashMap(user);
      // replace present credential entries with the dummy password
      for( int i = 0 ;
	   i < MapUtil.CREDENTIAL_KEYS.length;
	   ++i){
	if(resultMap.containsKey(CREDENTIAL_KEYS[i]))
	  resultMap.put(CREDENTIAL_KEYS[i], DUMMY_PASSWORD);
      }
    }else{
      resultMap=user;
    }

    return resultMap;
  }

  private static String[] CREDENTIAL_KEYS = {
    "CREDENTIALS", 
    "SC_PASSWORD",
    "LDAP_PASSWORD", 
    "SC_SECURID_NEW_PIN",
    "SC_SECURID_NEXT_CODE",
    "SC_NT_PASSWORD",
    "SC_SECURID_PROVIDED_PIN"
  };
}
// EOF
