package zenvatia.runtime;

/**
 * Option names and values for configuring the runtime.
 */
public interface OptionConstants {
  String PROPERTIES_OPTION = "PROPERTIES_OPTION";

  String GROUPS_OPTION = "GROUPS_OPTION";

  String TOKENS_OPTION = "TOKENS_OPTION";

  String ON = "ON";

  String OFF = "OFF";

  String APPLICATION_PROPERTIES_ONLY = "APPLICATION_PROPERTIES_ONLY";

  String TCP_DELAY_OPTION = "TCP_DELAY";

  String MAX_CONNECTIONS = "MAX_CONNECTIONS";

  String MIN_REFRESH_INTERVAL = "MIN_REFRESH_INTERVAL";

/**
 * Option to allow the RuntimeAPI object to continue initializing even
 * if there are no connections to the server.  The value is a String
 * object whose content can be <code>TRUE</code> or <code>FALSE</code>.
 *
 */
  String EMPTY_POOL_OK = "EMPTY_POOL_OK";


/**
 * Time in milliseconds which a server instance will persist.
 * The value is a String object with an ASCII decimal representation.
 *
 */
  String REFRESH_PERSIST_TIME = "REFRESH_PERSIST_TIME";

 /**
   * Determines the behavior of the server pool with respect to 
   * sending requests, for example ADAPTIVE or ROUNDROBIN.
   */
  String SUBMODE = "SUBMODE";

  /**
   * A value for the SUBMODE option.
   */
  String ADAPTIVE = "ADAPTIVE";

  /**
    * An alternate value for the SUBMODE option.
   */
  String ROUNDROBIN = "ROUNDROBIN";
}
//EOF
