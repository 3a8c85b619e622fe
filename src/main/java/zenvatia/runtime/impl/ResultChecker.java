package zenvatia.runtime.impl;

import java.util.Map;

import zenvatia.runtime.PropertyNotFoundException;
import zenvatia.runtime.RuntimeAPIException;
import zenvatia.runtime.TokenException;

/**
 * Checks the result maps of the Auth Server for errors. A result map
 * carrying EXCEPTION_TYPE is an error with EXCEPTION_MESSAGE as its text.
 */
public class ResultChecker {

  /**
   * Throws SecurityException for a server SecurityException and
   * AuthServerException for any other reported error.
   */
  public static void checkResult(Map result) throws RuntimeAPIException {
    String type = (String) result.get("EXCEPTION_TYPE");
    if (type != null) {
      String msg = (String) result.get("EXCEPTION_MESSAGE");
      if (type.equals("SecurityException")) {
        throw new SecurityException(msg);
      }
      throw new AuthServerException(msg);
    }
  }

  /**
   * As checkResult, but a server TokenException throws TokenException.
   */
  public static void checkTokenResult(Map result) throws RuntimeAPIException, TokenException {
    if ("TokenException".equals(result.get("EXCEPTION_TYPE"))) {
      throw new TokenException((String) result.get("EXCEPTION_MESSAGE"));
    }
    checkResult(result);
  }

  /**
   * As checkResult, and reads the property RETURN_CODEs SECURITY_ERROR,
   * INVALID_USER and PROPERTY_NOT_FOUND as errors.
   */
  public static void checkPropertyResult(Map result) throws RuntimeAPIException {
    String code = (String) result.get("RETURN_CODE");
    if ("SECURITY_ERROR".equals(code)) {
      throw new SecurityException((String) result.get("EXCEPTION_MESSAGE"));
    } else if ("INVALID_USER".equals(code)) {
      throw new PropertyNotFoundException((String) result.get("AUTHENTICATION_RESULT"));
    } else if ("PROPERTY_NOT_FOUND".equals(code)) {
      throw new PropertyNotFoundException((String) result.get("EXCEPTION_MESSAGE"));
    }
    checkResult(result);
  }
}
// EOF
