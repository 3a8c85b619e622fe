package zenvatia.runtime;

/**
 * An <code>InvalidArgumentException</code> is used as a base class
 * for any domain-specific <code>IllegalArgumentException</code>.
 *
 * <p><code>InvalidArgumentException</code> objects are thrown if
 * a support class receives an illegal argument.
 *
 */
public class InvalidArgumentException extends RuntimeException {
  /**
   * Create an InvalidArgumentException with the given string describing
   * the illegal argument.
   *
   * @param error error message
   */
  public InvalidArgumentException(String error) {
    super(error);
  }
}
// EOF
