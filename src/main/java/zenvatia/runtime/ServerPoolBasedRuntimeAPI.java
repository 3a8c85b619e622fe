/*
 * Implements the runtime interface by drawing a connection from an AuthServerPool for each call
 * and invoking the same-named method on it, returning its result as is. Most methods ask the pool
 * for a connection with no argument; authenticate instead passes the user's SC_AUTH_STATE value to
 * the pool's getConnection. Cache clearing, refresh, close and connection status act on the pool
 * itself rather than on one connection. Exceptions from getConnection or from the connection call
 * reach the caller unchanged. The one exception to that is testServer, which turns a failure to
 * obtain a connection into a result map.
 */
package zenvatia.runtime;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is a wrapper for a server pool that implements all of the
 * methods of the RunTimeAPI interface.
 * <br>
 * Every method call uses a connection from the pool and forwards
 * the call on that connection. If it fails, then the Exception is thrown
 * but no retry will happen.
 */
class ServerPoolBasedRuntimeAPI implements zenvatia.runtime.RuntimeAPI
{
  public static final String ct_file_version =
      "$Id: //release/ct-server-5.5.3/java/zenvatia/runtime/ServerPoolBasedRuntimeAPI.java#2 $";
  
  /**
   * Keeps the pool for the life of this object; every method reads it, so a null pool makes the
   * first call fail with a NullPointerException.
   */
  ServerPoolBasedRuntimeAPI(AuthServerPool serverPool)
  {
    myServerPool = serverPool;
  }

  public Map checkResourceStatus(Map resource) throws RuntimeAPIException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.checkResourceStatus(resource);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }

  public Map authenticate(Map user) throws RuntimeAPIException
  {
    // Map.get yields null when the user map has no SC_AUTH_STATE entry, so the pool may receive
    // null here; the value is handed over without being checked or converted.
    AuthServerConnection server = myServerPool.getConnection(
      user.get("SC_AUTH_STATE") );

    try
    {
      // The whole user map, including the SC_AUTH_STATE entry used to pick the connection, is
      // forwarded unchanged.
      return server.authenticate(user);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }
  
  public Map authorize(Map user, Map resource) throws RuntimeAPIException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.authorize(user, resource);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }

  public String createToken(Map user) throws RuntimeAPIException, TokenException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.createToken(user);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }

  public String setTokenValue(String token, String key, String value) throws RuntimeAPIException, TokenException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.setTokenValue(token, key, value);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }

  public String getTokenValue(String token, String key) throws RuntimeAPIException, TokenException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.getTokenValue(token, key);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }

  public String setTokenValues(String token, Map values) throws RuntimeAPIException, TokenException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.setTokenValues(token, values);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }
  
  public Map getTokenValues(String token) throws RuntimeAPIException, TokenException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.getTokenValues(token);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }

  public String validateToken(String token) throws RuntimeAPIException, TokenException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.validateToken(token);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }

  public String getUserProperty(Map user, String propertyName) throws RuntimeAPIException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.getUserProperty(user, propertyName);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }

  public Map getUserProperties(Map user) throws RuntimeAPIException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.getUserProperties(user);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }
  
  /**
   * Differs from the single-argument overload only in passing the requested property names
   * through; filtering by that set is left to the connection.
   */
  public Map getUserProperties(Map user, Set propertyNames) 
      throws RuntimeAPIException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try
    {
      return server.getUserProperties(user, propertyNames);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }
  }
  
  public boolean isUserInGroup(Map user, String groupName)
      throws RuntimeAPIException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try 
    {
      return server.isUserInGroup(user, groupName);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }    
  }
  
  public List getGroupsForUser(Map user) throws RuntimeAPIException
  {
    AuthServerConnection server = myServerPool.getConnection();

    try 
    {
      return server.getGroupsForUser(user);
    }
    catch (RuntimeAPIException apie)
    {
      throw apie;
    }    
  }

  /**
   * Unlike the other calls, no connection is drawn here; the pool's clearAllCaches receives the
   * options, and any RuntimeAPIException it throws reaches the caller.
   */
  public Map clearServerCaches(Map options) throws RuntimeAPIException 
  {
    // This goes to every server
    
    myServerPool.clearAllCaches(options);
  
    // The pool call returns nothing to pass back, so callers always receive MapUtil.EMPTY_MAP,
    // whatever the options and however many servers the pool holds.
    return MapUtil.EMPTY_MAP;
  }

  public Map testServer(Map options)
  {
    // Initialised to null only so the variable is declared outside the try; the catch returns
    // early, so it is never dereferenced while still null.
    AuthServerConnection connection = null;
    
    try
    {
      connection = myServerPool.getConnection();
    }
    catch (RuntimeAPIException apie)
    {
      // A pool with no usable connection is reported as a failed-test map rather than an
      // exception, which is why this method declares no throws clause.
      return MapUtil.makeServerTestFailedMap();
    }
    
    // Runs outside the try, so anything thrown by the connection's own testServer propagates to
    // the caller.
    return connection.testServer(options);
  }

  public void refresh() throws RuntimeAPIException
  {
    // Delegates to the pool, so any RuntimeAPIException from refreshing the pool reaches the
    // caller.
    myServerPool.refreshServerPool();
  }

  public void close()
  {
    myServerPool.closeAllConnections();
  }

  public AuthServerStatus [] getConnectionStatus()
  {
    return myServerPool.getConnectionStatus();
  }

  public LibertyIDMapping getLibertyIDMappingAPI()
      throws RuntimeAPIException
  {
    // The mapping object comes from whichever connection the pool returns; this class keeps no
    // reference to it, so a later call may yield one from a different connection.
    AuthServerConnection server = myServerPool.getConnection();
    return server.getLibertyIDMappingAPI();
  }

  public IdentityMapping getIdentityMappingAPI()
      throws RuntimeAPIException
  {
    AuthServerConnection server = myServerPool.getConnection();
    return server.getIdentityMappingAPI();
  }

  // private members

  private AuthServerPool myServerPool;
}
