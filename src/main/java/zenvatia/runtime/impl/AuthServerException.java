package zenvatia.runtime.impl;

import zenvatia.runtime.RuntimeAPIException;

/**
 * An <code>AuthServerException</code> is thrown when the Auth Server
 * reports an error or answers with something the client cannot use.
 */
public class AuthServerException extends RuntimeAPIException {

  /**
   * @param message error message
   */
  public AuthServerException(String message) {
    super(message);
  }
}
// EOF
