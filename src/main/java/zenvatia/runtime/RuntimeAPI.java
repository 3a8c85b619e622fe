/*
 * Declares every call a client makes on an Auth Server connection. Users, resources, options and
 * most results are raw Maps, which RuntimeAPIDomainMapper carries as Map and Set nodes.
 * RuntimeAPIDecorator forwards each method unchanged, and RetryRuntimeAPI repeats any of them that
 * throws ConnectionException.
 */
package zenvatia.runtime;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The runtime API of the Auth Servers: authentication, authorization,
 * tokens, user properties and groups, identity mapping and administration.
 * Objects implementing it are created by <code>APIFactory</code>.
 */
public interface RuntimeAPI
{
  Map checkResourceStatus(Map resource) throws RuntimeAPIException;

  Map authenticate(Map user) throws RuntimeAPIException;

  Map authorize(Map user, Map resource) throws RuntimeAPIException;

  /**
   * The token calls may also throw TokenException, which ResultChecker.checkTokenResult raises
   * when the server's result map names a TokenException.
   */
  String createToken(Map user) throws RuntimeAPIException, TokenException;

  String setTokenValue(String token, String key, String value)
    throws RuntimeAPIException, TokenException;

  String getTokenValue(String token, String key)
    throws RuntimeAPIException, TokenException;

  String setTokenValues(String token, Map values)
    throws RuntimeAPIException, TokenException;

  Map getTokenValues(String token) throws RuntimeAPIException, TokenException;

  String validateToken(String token) throws RuntimeAPIException, TokenException;

  String getUserProperty(Map user, String propertyName) throws RuntimeAPIException;

  Map getUserProperties(Map user) throws RuntimeAPIException;

  Map getUserProperties(Map user, Set propertyNames) throws RuntimeAPIException;

  boolean isUserInGroup(Map user, String groupName) throws RuntimeAPIException;

  List getGroupsForUser(Map user) throws RuntimeAPIException;

  Map clearServerCaches(Map options) throws RuntimeAPIException;

  /**
   * testServer, close and getConnectionStatus declare no checked exception, so callers need no
   * RuntimeAPIException handling for them.
   */
  Map testServer(Map options);

  void refresh() throws RuntimeAPIException;

  void close();

  AuthServerStatus [] getConnectionStatus();

  LibertyIDMapping getLibertyIDMappingAPI() throws RuntimeAPIException;

  IdentityMapping getIdentityMappingAPI() throws RuntimeAPIException;
}
// EOF
