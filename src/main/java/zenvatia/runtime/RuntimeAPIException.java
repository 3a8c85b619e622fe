package zenvatia.runtime;

/**
 * A <code>RuntimeAPIException</code> is thrown when a runtime API call
 * cannot be completed.
 */
public class RuntimeAPIException extends Exception {

  /**
   * @param message error message
   */
  public RuntimeAPIException(String message) {
    super(message);
  }

  /**
   * @param message error message
   * @param details underlying details of the problem
   */
  public RuntimeAPIException(String message, Throwable details) {
    super(message, details);
  }
}
// EOF
