package zenvatia.runtime;

/**
 * Thrown when a requested property cannot be found.
 */
public class PropertyNotFoundException extends RuntimeAPIException {

  /**
   * @param message error message
   */
  public PropertyNotFoundException(String message) {
    super(message);
  }
}
//EOF
