package zenvatia.runtime;

/**
 * An <code>ConnectionException</code> is thrown when a support class
 * encounters an error during its attempt to connect to a resource,
 * such as an authentication server.
 */
class ConnectionException extends RuntimeAPIException {
  public static final String ct_file_version =
    "$Id: //release/ct-server-5.5.3/java/zenvatia/runtime/ConnectionException.java#3 $";

  /**
   * Create a connection exception with the 
   * specified message.
   * 
   * @param message error message
   */
  public ConnectionException(String message) { this(message, null); }

  /**
   * Create a connection exception with the specified message
   * and the existing underlying exception.
   * @param message error message
   * @param details underlying details of the problem
   */
  public ConnectionException(String message, Throwable details) {
    super(message, details);
  }

}
// EOF
