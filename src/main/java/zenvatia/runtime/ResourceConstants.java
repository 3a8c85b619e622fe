package zenvatia.runtime;

/**
 * This interface specifies the constants used in the creation of a
 * web <i>resource</i> description. Resources are passed to
 * <code>authorize()</code> and <code>checkResourceStatus</code>.
 *
 * @see zenvatia.runtime.RuntimeAPI
 * @see zenvatia.runtime.OptionConstants
 */
public interface ResourceConstants {
  /************************************************************
    Public Constants
    ************************************************************/
  /**
   * The type of resource being protected. Valid values for this field 
   * are
   * <ul>
   * <li> WEB_RESOURCE </li>
   * <li> APP_FUNCTION </li>
   * </ul>
   */
  String TYPE = "TYPE";
  /* Allowed value: WEB_RESOURCE */
  String WEB_RESOURCE = "WEB_RESOURCE";
  /* Allowed value: APP_FUNCTION */
  String APP_FUNCTION = "APP_FUNCTION";

  /* The Web server name. For example: www.company.example.
   *
   * Used if the type is WEB_RESOURCE  */
  String WEB_SERVER_NAME = "WEB_SERVER_NAME";

  /* The relative URI of the resource.  For example: /products/cs.  */
  String URI = "URI";

  /*
  Used if the type is APP_FUNCTION
  */

  /* The name of the application that contains the function being
   * protected.
   */
  String APPLICATION_NAME = "APPLICATION_NAME";
  /* The name of the function being protected. */
  String FUNCTION_NAME = "FUNCTION_NAME";
}
// EOF
