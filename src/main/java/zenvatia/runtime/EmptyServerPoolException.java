package zenvatia.runtime;

/**
 * An <code>EmptyServerPoolException</code> is thrown when a support
 * class attempts to get a connection from an empty connection pool.
 */
class EmptyServerPoolException extends RuntimeAPIException {
  public static final String ct_file_version =
    "$Id: //release/ct-server-5.5.3/java/zenvatia/runtime/EmptyServerPoolException.java#3 $";

  /**
   * Create a connection exception for an empty connection 
   * pool.
   * 
   * @param serverPool empty connection pool
   */
  public EmptyServerPoolException(AuthServerPool serverPool) {
    super("no connections available in "+serverPool);
  }  
}
// EOF
