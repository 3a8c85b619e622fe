package zenvatia.runtime;

import java.util.Map;

/**
 * Provides a mapping of user identities.
 */
public interface IdentityMapping {
  /**
   * Returns the identity mapping for the given user.
   * 
   * @param user user credentials map
   * @return the mapping result
   */
  Map getUserMapping(Map user)
    throws RuntimeAPIException;
}
//EOF
