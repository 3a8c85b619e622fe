/*
 * Forwards each RuntimeAPI call unchanged to the wrapped instance, so a subclass overrides only
 * the calls it alters. All forwarding goes through getDelegate(), the one hook a subclass can
 * redirect. RetryRuntimeAPI returns a proxy there, so every method here, refresh and close
 * included, becomes retryable without being overridden. The class and its constructor are
 * package-private, so only code in zenvatia.runtime can build decorator chains.
 */
package zenvatia.runtime;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of the decorators (caching, retry): holds the decorated
 * RuntimeAPI and forwards every call to it. Subclasses override the
 * calls they change.
 */
class RuntimeAPIDecorator implements RuntimeAPI
{
  /**
   * The delegate is stored without a null check, so a null delegate shows up as a
   * NullPointerException on the first forwarded call.
   */
  RuntimeAPIDecorator(RuntimeAPI delegate)
  {
    myDelegate = delegate;
  }

  /**
   * Every forwarding method reaches its target through this method and never through myDelegate,
   * so one override redirects all calls at once. RetryRuntimeAPI returns its proxy here and
   * reaches the real target with super.getDelegate(), which keeps its invoke from calling itself.
   * With a retry count of 2, a call that keeps throwing ConnectionException is therefore tried 3
   * times.
   */
  RuntimeAPI getDelegate()
  {
    return myDelegate;
  }

  public Map checkResourceStatus(Map resource) throws RuntimeAPIException
  {
    return getDelegate().checkResourceStatus(resource);
  }

  public Map authenticate(Map user) throws RuntimeAPIException
  {
    return getDelegate().authenticate(user);
  }

  public Map authorize(Map user, Map resource) throws RuntimeAPIException
  {
    return getDelegate().authorize(user, resource);
  }

  public String createToken(Map user) throws RuntimeAPIException, TokenException
  {
    return getDelegate().createToken(user);
  }

  public String setTokenValue(String token, String key, String value)
    throws RuntimeAPIException, TokenException
  {
    return getDelegate().setTokenValue(token, key, value);
  }

  public String getTokenValue(String token, String key)
    throws RuntimeAPIException, TokenException
  {
    return getDelegate().getTokenValue(token, key);
  }

  public String setTokenValues(String token, Map values)
    throws RuntimeAPIException, TokenException
  {
    return getDelegate().setTokenValues(token, values);
  }

  public Map getTokenValues(String token) throws RuntimeAPIException, TokenException
  {
    return getDelegate().getTokenValues(token);
  }

  public String validateToken(String token) throws RuntimeAPIException, TokenException
  {
    return getDelegate().validateToken(token);
  }

  public String getUserProperty(Map user, String propertyName) throws RuntimeAPIException
  {
    return getDelegate().getUserProperty(user, propertyName);
  }

  public Map getUserProperties(Map user) throws RuntimeAPIException
  {
    return getDelegate().getUserProperties(user);
  }

  public Map getUserProperties(Map user, Set propertyNames) throws RuntimeAPIException
  {
    return getDelegate().getUserProperties(user, propertyNames);
  }

  public boolean isUserInGroup(Map user, String groupName) throws RuntimeAPIException
  {
    return getDelegate().isUserInGroup(user, groupName);
  }

  public List getGroupsForUser(Map user) throws RuntimeAPIException
  {
    return getDelegate().getGroupsForUser(user);
  }

  public Map clearServerCaches(Map options) throws RuntimeAPIException
  {
    return getDelegate().clearServerCaches(options);
  }

  public Map testServer(Map options)
  {
    return getDelegate().testServer(options);
  }

  public void refresh() throws RuntimeAPIException
  {
    getDelegate().refresh();
  }

  /**
   * close is forwarded like the other calls, so under RetryRuntimeAPI it too is repeated on
   * ConnectionException.
   */
  public void close()
  {
    getDelegate().close();
  }

  public AuthServerStatus [] getConnectionStatus()
  {
    return getDelegate().getConnectionStatus();
  }

  public LibertyIDMapping getLibertyIDMappingAPI() throws RuntimeAPIException
  {
    return getDelegate().getLibertyIDMappingAPI();
  }

  public IdentityMapping getIdentityMappingAPI() throws RuntimeAPIException
  {
    return getDelegate().getIdentityMappingAPI();
  }

  // private members

  private final RuntimeAPI myDelegate;
}
// EOF
