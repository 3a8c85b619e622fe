package zenvatia.runtime;

import java.util.Map;

/**
 * Provides a mapping of federated identities.
 */
public interface LibertyIDMapping {
  /**
   * Returns the federated identity mapping for the given user.
   * 
   * @param user user credentials map
   * @return the mapping result
   */
  Map getFedIdentityMapping(Map user)
    throws RuntimeAPIException;
}
//EOF
