package zenvatia.runtime;

import java.util.Map;

/**
 * An <code>InvalidMapException</code> is thrown if a support class
 * receives an invalid Map object.
 *
 */
class InvalidMapException extends InvalidArgumentException {
  public static final String ct_file_version =
    "$Id: //release/ct-server-5.5.3/java/zenvatia/runtime/InvalidMapException.java#3 $";

  /**
   * Create an exception related to the handling of a Map argument to
   * an API call.
   * @param keyName name of the map key this problem is associated with
   * @param badValue value in map which caused the problem
   */
  InvalidMapException(String keyName, String badValue) {
    super((badValue == null) 
      ? "Missing value for key \""+keyName+"\""
      : "Bad value \""+badValue+"\" for key \""+keyName+"\"");
  }

  /**
   * Create an exception related to the handling of a Map argument to
   * an API call.
   * @param map the map which caused the problem
   * @param keyName name of the map key this problem is associated with
   * @param expectedType expected type of the map key value
   */
  InvalidMapException(Map map, String keyName, Class expectedType) {
    super("value for key \""+keyName+"\" has type "+
      map.get(keyName).getClass().getName()+" (should be "+
      expectedType.getName()+")");
  }
}

// EOF
