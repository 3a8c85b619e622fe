/*
 * Wraps a RuntimeAPI delegate and answers calls from caches where it can. Each cacheable call
 * builds a Call, which derives a key through the CacheManager and searches every cache already
 * used for that call name. On a miss the delegate is called, the CacheManager decides whether the
 * result may be kept, and cacheResult stores a copy and registers the cache. authenticate and
 * authorize also ask the server for token contents, groups and properties, and spread them into
 * dedicated caches that the token, group and property methods read first. The server protocol
 * version, fetched once in the constructor, chooses how token data is defaulted and read.
 */
package zenvatia.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import zenvatia.util.debug.Debug;
import zenvatia.util.version.ProtocolVersion;

/**
 * Package-exposed decorator class that provides support for a
 * caching mechanism.  Requires the <code>Cache</code>,
 * <code>APICall</code>, and <code>RuntimeAPI</code> interfaces.
 *
 */
class CachingRuntimeAPI extends RuntimeAPIDecorator
  implements LibertyIDMapping, IdentityMapping
{
  /**
   * Supplies keys, default caches and TTLs, and decides per call whether a fresh result may be
   * cached.
   */
  CacheManager cm;
  /**
   * Each of these may be null, which turns that kind of implicit caching off; every use checks for
   * null first.
   */
  Cache tokenCache, groupsCache, propsCache;


  /**
   * Fetched once from the delegate, because this object returns itself from the mapping getters
   * and must forward to the real implementations.
   */
  LibertyIDMapping libAPI;
  IdentityMapping idAPI;
  /**
   * Maps each cacheable call name to the list of caches that have stored a result for it;
   * cacheLookup searches only these lists.
   */
  Map cacheMap;
  static final String[] cacheableCallNames = {
    "authenticate",
    "authorize",
    "getUserProperties",
    "checkResourceStatus",
    "isUserInGroup",
    "getGroupsForUser",
    "getUserMapping",
    "getFedIdentityMapping",
  };

  /**
   * Auth-type token keys: defaulted to "false" on older protocols and reported as "false" when
   * absent on newer ones.
   */
  static final String[] knownAuthBits = {
    "SC_BASIC",
    "SC_NT",
    "SC_LDAP",
    "SC_SECURID",
    "SC_CERT",
    "SC_CUSTOM",
    "SC_NTLM",
    "SC_MOBILE",
    "SC_LIBERTY",
    "SC_SAML",
    "SC_MS_PASSPORT",
    "SC_IWA"
  };

  /**
   * Stays 0 if the constructor's server query fails or returns something that is not a number.
   */
  private int protocolVersion = 0;


  /**
   * Marker keys placed in request maps to ask the server for extra data alongside a call's normal
   * result.
   */
  static final String _PROTOCOL = "_proto";
  static final String _TOKEN = "_token";
  static final String _OPTIONS = "_opts";
  static final String _IP = "_ip";

  /**
   * Internal class for creating APICall objects.
   */
  class Call implements APICall {
    String name;
    Object key;
    Object [] args;
    /**
     * Holds the cache hit or, after a miss, the delegate's answer that the public method returns.
     */
    Object result;
    Cache cache;
    /**
     * True when the constructor found a result, in which case the delegate is skipped and cache
     * and ttl stay unset.
     */
    boolean cached;
    int ttl;
    
    /**
     * The call name is put first in the argument array, so for example isUserInGroup(u, "a")
     * yields {"isUserInGroup", u, "a"} and the key can differ from other calls taking the same
     * arguments.
     */
    Call(String name, Object arg)  { init(name, new Object[] { name,arg }); }
    Call(String name, Object arg0, Object arg1) {
      init(name, new Object[] { name,arg0,arg1 });
    }
    Call(String name, Object arg0, Object arg1, Object arg2) {
      init(name, new Object[] { name,arg0,arg1,arg2 });
    }
    /**
     * Building a Call performs the lookup itself; on a miss the default cache and TTL are preset,
     * and the CacheManager may replace them through setCache before cacheResult runs.
     */
    private void init(String name, Object [] args) {
      this.name=name;
      this.args=args;
      key=cm.createKey(this);
      result=cacheLookup(this.name, key);
      if (result == null) {
	cached=false;
	ttl = cm.getDefaultTTL();
	cache = cm.getDefaultCache();
      }
      else {
	if (Debug.isActive()) {
	  Debug.println("Cache hit: "+name);
	}
	cached=true;
      }
    }
    /**
     * Setting a null cache stops the result from being stored, since cacheResult checks call.cache
     * first.
     */
    public void setCache(Cache cache, int ttl) {
      this.cache=cache; this.ttl=ttl;
    }
    public void setCache(Cache cache) {
      this.cache=cache; this.ttl=Cache.USE_DEFAULT_TTL;
    }
    public String getName() { return name; }
    public Object [] getArgList() { return args; }
    public Object getKey() { return key; }
  }

  /**
   * The delegate is handed to the superclass before the null checks run.
   */
  CachingRuntimeAPI(RuntimeAPI delegate, CacheManager cacheMgr)
    throws RuntimeAPIException
  {
    super(delegate);
    if (delegate == null) {
      throw new IllegalArgumentException("delegate == null");
    }
    if (cacheMgr == null) {
      throw new IllegalArgumentException("cacheMgr == null");
    }
    cm=cacheMgr;

    libAPI=getDelegate().getLibertyIDMappingAPI();
    idAPI=getDelegate().getIdentityMappingAPI();

    /**
     * Dedicated caches for tokens, groups and properties. They are
     * filled from the results of authenticate and authorize so that
     * later lookups can be answered without another remote call.
     */
    tokenCache=cm.getTokenCache();
    groupsCache=cm.getGroupsCache();
    propsCache=cm.getPropertiesCache();

    // One list per cacheable call name, filled lazily by cacheResult.
    cacheMap=new HashMap(cacheableCallNames.length);
    for (int i=cacheableCallNames.length; i-- > 0; ) {
      cacheMap.put(cacheableCallNames[i], new ArrayList(3));
    }

    // Failure here is only logged, so construction still succeeds with protocolVersion at 0.
    try {
      // ask the server for its protocol version
      Map m = new HashMap(1);
      m.put(CachingRuntimeAPI._PROTOCOL, "get");
      m = delegate.testServer(m);
      String s=String.valueOf(m.get(CachingRuntimeAPI._PROTOCOL));
      protocolVersion = Integer.parseInt(s);
    }
    catch (Exception e) {
      Debug.println("CachingRuntimeAPI.testServer: "+e);
    }
  }

  /**
   * Same pattern as the other cacheable calls: lookup, delegate on a miss, then let the
   * CacheManager decide whether to store.
   */
  public Map checkResourceStatus(Map resource)
    throws RuntimeAPIException
  {
    Call call = new Call("checkResourceStatus", resource);
    if (!call.cached) {
      call.result=getDelegate().checkResourceStatus(resource);
      if (cm.checkResourceStatus(call, (Map)call.result)) {
	cacheResult(call);
      }
    }
    return (Map)call.result;
  }
  

  public Map authenticate(Map user)
    throws RuntimeAPIException
  {
    Call call = new Call("authenticate", user);
    if (!call.cached) {
      // Must run before the delegate call so the request carries the markers asking for token,
      // group and property data; the caller's user map is modified until cacheImplicitResults
      // removes them.
      requestImplicitResults(user);
      call.result=getDelegate().authenticate(user);
      // Runs before the CacheManager sees the result, so the options entry has already been
      // stripped from it.
      cacheImplicitResults(call, user);
      if (cm.authenticate(call, (Map)call.result)) {
	cacheResult(call);
      }
    }
    return (Map)call.result;
  }

  public Map authorize(Map user, Map resource)
    throws RuntimeAPIException
  {
    Call call = new Call("authorize", user, resource);
    if (!call.cached) {
      requestImplicitResults(user);
      call.result=getDelegate().authorize(user, resource);
      cacheImplicitResults(call, user);
      if (cm.authorize(call, (Map)call.result)) {
	cacheResult(call);
      }
    }
    return (Map)call.result;
  }

  /**
   * The properties cache holds a user's full property map, so a request for named properties is
   * served by trimming a copy of it.
   */
  public Map getUserProperties(Map user, Set propertyNames)
    throws RuntimeAPIException
  {
    /**
     * if the propertyNames set is null or empty, the call is
     * looking for all of them. We can cache them as such below.
     */
    boolean allProps = (propertyNames == null || propertyNames.isEmpty());
    String udn = getUserOrDN(user);
    if (propsCache != null) {
      Map m = getCachedProps(udn);
      if (m != null) {
	if (allProps) return m;

	// ok, someone is only looking for specific properties
	m=new HashMap(m);
	m.keySet().retainAll(propertyNames);
	return m;
      }
    }
    Call call = new Call("getUserProperties", user, propertyNames);
    if (!call.cached) {
      call.result=getDelegate().getUserProperties(user, propertyNames);
      // Full property sets go to the properties cache instead of the generic per-call cache;
      // subsets still go through the CacheManager.
      if (propsCache != null && allProps) {
	cacheProps(udn, (Map)call.result);
      }
      else {
	if (cm.getUserProperties(call, (Map)call.result)) {
	  cacheResult(call);
	}
      }
    }
    return (Map)call.result;
  }

  /**
   * Reduces each value to its first element in iteration order; entries whose Set is empty are
   * dropped.
   */
  public Map getUserProperties(Map user)
    throws RuntimeAPIException
  {
    Map m = getUserProperties(user, null);

    /* convert Map<String,Set<String>> to Map<String,String> */
    if (!m.isEmpty()) {
      Map strMap = new HashMap();
      Iterator it = m.entrySet().iterator();
      while (it.hasNext()) {
	Map.Entry e = (Map.Entry)it.next();
	// a String value, such as the "(cached)" marker, is kept as it is
	Object [] values = (e.getValue() instanceof Set) ? ((Set)e.getValue()).toArray() : new Object[] {e.getValue()};
	if (values.length > 0) {
	  strMap.put(e.getKey(), values[0]);
	}
      }
      m=strMap;
    }
    return m;
  }
			      
  /**
   * Wraps the single name in a Set so the subset path of getUserProperties applies.
   */
  public String getUserProperty(Map user, String propertyName)
    throws RuntimeAPIException
  {
    Set s = new HashSet();
    s.add(propertyName);
    Map m = getUserProperties(user, s);
    String value = null;
    if (m != null) {
      s = (Set)m.get(propertyName);
      if (s != null && !s.isEmpty()) {
	value=(String)s.toArray()[0];
      }
    }
    return value;
  }

  public boolean isUserInGroup(Map user, String groupName)
    throws RuntimeAPIException
  {
    // A cached group list answers membership with contains, with no remote call at all.
    if (groupsCache != null) {
      List glist = this.getCachedGroups(getUserOrDN(user));
      if (glist != null) {
	return glist.contains(groupName);
      }
    }
    Call call = new Call("isUserInGroup", user, groupName);
    if (!call.cached) {
      boolean b = getDelegate().isUserInGroup(user, groupName);
      // Boxed so the answer can be stored and returned from a cache like other results.
      call.result = b ? Boolean.TRUE : Boolean.FALSE;
      if (cm.isUserInGroup(call, b)) {
	cacheResult(call);
      }
    }
    return ((Boolean)call.result).booleanValue();
  }

  public List getGroupsForUser(Map user)
    throws RuntimeAPIException
  {
    String udn = getUserOrDN(user);
    // A null user ID and DN makes getCachedGroups return null, so the delegate is asked instead.
    if (groupsCache != null) {
      List glist = getCachedGroups(udn);
      if (glist != null)
	return glist;
    }
    Call call = new Call("getGroupsForUser", user);
    if (!call.cached) {
      call.result=getDelegate().getGroupsForUser(user);
      // When a groups cache exists, the list goes there instead of the generic cache, which also
      // serves isUserInGroup later.
      if (groupsCache != null) {
	cacheGroups(udn, (List)call.result);
      }
      else if (cm.getGroupsForUser(call, (List)call.result)) {
	cacheResult(call);
      }
    }
    return (List)call.result;
  }

  public LibertyIDMapping getLibertyIDMappingAPI()
  {
    // Returning this sends federated mapping calls through the caching getFedIdentityMapping
    // below.
    return this;
  }

  public Map getFedIdentityMapping(Map user)
    throws RuntimeAPIException
  {
    Call call = new Call("getFedIdentityMapping", user);
    if (!call.cached) {
      call.result=libAPI.getFedIdentityMapping(user);
      if (cm.getFedIdentityMapping(call, (Map)call.result)) {
	cacheResult(call);
      }
    }
    return (Map)call.result;
  }

  public IdentityMapping getIdentityMappingAPI()
  {
    // Returning this sends identity mapping calls through the caching getUserMapping below.
    return this;
  }

  public Map getUserMapping(Map user)
    throws RuntimeAPIException
  {
    Call call = new Call("getUserMapping", user);
    if (!call.cached) {
      call.result=idAPI.getUserMapping(user);
      if (cm.getUserMapping(call, (Map)call.result)) {
	cacheResult(call);
      }
    }
    return (Map)call.result;
  }

  public String createToken(Map user)
    throws RuntimeAPIException, TokenException
  {
    Map m;
    
    if (this.tokenCache==null) {
      m = user;
    }
    else {
      // work on a copy so the caller's map is not extended
      m = new HashMap(user);
      addTokenDefaults(m);
    }
    String t = getDelegate().createToken(m);

    if (this.tokenCache != null) {
      addTokenAuthTypes(m);
      cacheToken(t, m);
    }
    return t;
  }

  public String setTokenValue(String token, String key, String value)
    throws RuntimeAPIException, TokenException
  {
    Map m = new HashMap(1);
    m.put(key, value);
    // Wraps the pair in a map so setTokenValues handles the caching.
    return setTokenValues(token, m);
  }

  public String getTokenValue(String token, String key)
    throws RuntimeAPIException, TokenException
  {
    String value;
    if (tokenCache == null) {
      value = getDelegate().getTokenValue(token, key);
    }
    else {
      // Reads the whole token map, from the cache or via the delegate, and then picks the key out
      // of it.
      Map m = getTokenValues(token);
      value = (String)m.get(key);
      if (value == null) {
	// protocol 7 and later leave unset auth bits out of the
	// token contents, so treat them as "false"
	if (protocolVersion >= ProtocolVersion.RT_553 && isKnownAuthBit(key)) {
	  return "false";
	}
	throw new TokenException("invalid token key \""+key+"\"");
      }
    }
    return value;
  }

  public String setTokenValues(String token, Map values)
    throws RuntimeAPIException, TokenException
  {
    boolean getValues = false;

    // On newer protocols the caller's map gets a marker asking the server to return the updated
    // token contents in that slot.
    if (tokenCache!=null && protocolVersion >= ProtocolVersion.RT_553) {
      values.put(CachingRuntimeAPI._TOKEN, "true");
      getValues = true;
    }

    String newToken=getDelegate().setTokenValues(token, values);

    // Cache entries are only rewritten when the server issued a different token string.
    if (newToken != null && !newToken.equals(token)) {
      if (getValues) {
	Map m = (Map)values.remove(CachingRuntimeAPI._TOKEN);
	if (m != null) {
	    this.cacheToken(newToken, m);
	}
      }
      else {
	// Without server-returned contents, the old cached entry is merged with the new values and its
	// times are reset.
	Map m = getCachedToken(token);
	if (m != null) {
	  Map newValues = new HashMap(m);
	  newValues.putAll(values);
	  touchToken(newValues);
	  cacheToken(newToken, newValues);
	}
      }
    }
    return newToken;
  }

  public Map getTokenValues(String token)
    throws RuntimeAPIException, TokenException
  {
    // A miss stores the delegate's answer under the same token, so the next read is local.
    Map m = getCachedToken(token);
    if (m==null) {
      m = getDelegate().getTokenValues(token);
      cacheToken(token,m);
    }
    return m;
  }

  public String validateToken(String token)
    throws RuntimeAPIException, TokenException
  {
    String newToken = getDelegate().validateToken(token);
    // A reissued token inherits the old cached contents with fresh creation and touch times.
    if (newToken != null && !newToken.equals(token)) {
      Map m = this.getCachedToken(token);
      if (m != null) {
	Map newValues = new HashMap(m);
	touchToken(newValues);
	cacheToken(newToken,newValues);
      }
    }
    return newToken;
  }

  /**
   * Prefers SC_USER_ID over SC_USER_DN; returns null if neither is present.
   */
  private String getUserOrDN(Map user) {
    String udn = (String)user.get("SC_USER_ID");
    if (udn == null) {
      udn=(String)user.get("SC_USER_DN");
    }
    return udn;
  }

  private void requestImplicitResults(Map user) {
    // The options marker is sent whenever token or property caching is on; the token marker only
    // with a token cache.
    if (tokenCache != null || propsCache != null) {
      user.put(_OPTIONS, "get");
      if (tokenCache != null) {
	user.put(_TOKEN, "get");
      }
    }
  }

  private void cacheImplicitResults(Call call, Map user) {
    // Markers are removed from the caller's map and the options entry from the result, so neither
    // leaks back to the caller.
    user.remove(_OPTIONS); user.remove(_TOKEN);
    Map m = (Map)call.result;
    Map opts = (Map)m.remove(_OPTIONS);
    String s = null;

    if (this.tokenCache != null) {
      String token = (String)m.get("SC_TOKEN");
      // The full result map is passed; cacheToken strips the per-call entries because SC_TOKEN is
      // present.
      cacheToken(token, m);
    }
    if (this.groupsCache != null) {
      String groups = (String)m.get("CT_USER_GROUPS");
      this.cacheGroups(user, groups);
    }
    if (opts!=null) {
      s = (String)opts.get("props");
    }
    // Properties are cached only when the server's options report "props" as "true".
    if (propsCache!=null && s!=null && s.equals("true")) {
      Map props = (Map)m.get("CT_USER_PROPERTIES");
      this.cacheProps(getUserOrDN(user), props);
    }
  }

  private void cacheProps(String user, Map props) {
    if (propsCache!=null && props!=null) {
      // The "p:" prefix keeps property keys separate from other keys in a shared cache.
      propsCache.put("p:"+user, props);
    }
  }

  private Map getCachedProps(String user) {
    if (propsCache != null && user!=null) {
      return (Map)propsCache.get("p:"+user);
    }
    return null;
  }


  /**
   * Splits a comma list without trimming, so "admins,staff" becomes ["admins", "staff"] but "a, b"
   * keeps " b" with its space.
   */
  private void cacheGroups(Map user, String groups) {
    if (groupsCache != null && groups != null) {
      String udn = getUserOrDN(user);
      StringTokenizer tokens = new StringTokenizer(groups, ",");
      List glist = new ArrayList();
      while (tokens.hasMoreTokens()) {
	glist.add(tokens.nextToken());
      }
      cacheGroups(udn, glist);
    }
  }
  
  private void cacheGroups(String user, List groups) {
    if (groupsCache != null && user != null) {
      // The "g:" prefix keeps group keys separate from property keys if both caches are the same
      // object.
      groupsCache.put("g:"+user, groups);
    }
  }

  private List getCachedGroups(String user) {
    if (groupsCache != null && user != null) {
      return (List)groupsCache.get("g:"+user);
    }
    return null;
  }

  private void cacheToken(String token, Map values) {
    if (tokenCache != null && token != null && values != null) {
      // Works on a copy so callers' maps are never altered.
      Map m = new HashMap(values);

      // a map carrying the token is a call result: strip the
      // per-call result entries so only token data is cached
      if (m.remove("SC_TOKEN") != null) {
	m.remove("RETURN_CODE");
	m.remove("AUTHORIZATION_RESULT");
	m.remove("AUTHENTICATION_RESULT");
	m.remove("SC_USER_PROPERTIES");
	m.remove("CT_USER_PROPERTIES");
	m.remove("CT_USER_GROUPS");
	m.remove("AUTHENTICATION_TYPE");
      }
      m.remove("RESULT");
      // Marks the entry so a map read back from the cache can be told apart from a fresh server
      // answer.
      m.put("(cached)","true");
      tokenCache.put(token, m, Cache.USE_DEFAULT_TTL);
    }
  }

  private Map getCachedToken(String token) {
    if (tokenCache != null) {
      return (Map)tokenCache.get(token);
    }
    return null;
  }

  private void touchToken(Map m) {
    // Both timestamps get the same current time.
    String now = Long.toString(System.currentTimeMillis());
    m.put("SC_CREATION_TIME", now);
    m.put("SC_TOUCH_TIME", now);
  }

  private void addTokenDefaults(Map m) {
    // Older protocols get defaults filled locally, keeping any values the caller supplied; newer
    // ones ask the server for the token contents instead.
    if (this.protocolVersion < ProtocolVersion.RT_553) {
      String now = Long.toString(System.currentTimeMillis());
      maybeSet(m, "SC_CREATION_TIME", now);
      maybeSet(m, "SC_TOUCH_TIME", now);
      maybeSet(m, "SC_SECURID_STATUS", "0");
      maybeSet(m, "SC_CUSTOM_DATA", "");
      maybeSet(m, "SC_IS_VALID", "true");
      maybeSet(m, "SC_SECURID_PROVIDED_PIN", "");
      maybeSet(m, "SC_NT_PASSWORD", "");
      maybeSet(m, "SC_NT_DOMAIN", "");
      m.put(CachingRuntimeAPI._IP, "set");
    }
    else {
      m.put("SC_GET_TOKEN_CONTENTS", "true");
    }
  }

  private void addTokenAuthTypes(Map m) {
    // Missing auth bits default to "false" only on older protocols; newer ones rely on
    // getTokenValue to report them as "false".
    if (this.protocolVersion < ProtocolVersion.RT_553) {
      for (int i=0; i < knownAuthBits.length; i++) {
	maybeSet(m, knownAuthBits[i], "false");
      }
    }
  }

  private void maybeSet(Map m, String key, String value) {
    if (!m.containsKey(key)) {
      m.put(key, value);
    }
  }

  private Object cacheLookup(String callName, Object key) {
    // A call name with no list yields a null result, which counts as a miss.
    List caches = (ArrayList)cacheMap.get(callName);
    Object result = null;

    /**
     * Lock on the ArrayList of caches instead of the Cache itself.
     * The list only changes when a cache is first used for a call.
     */
    if (caches != null) {
      synchronized (caches) {
	// Searches the most recently registered cache first and stops at the first non-null hit.
	for (int i=caches.size(); result == null && i-- > 0; ) {
	  Cache cache = (Cache)caches.get(i);
	  result = cache.get(key);
	}
      }
    }
    return result;
  }

  private void cacheResult(Call call)
    throws RuntimeAPIException
  {
    if (call.cache != null) {
      ArrayList caches = (ArrayList)cacheMap.get(call.name);

      if (call.result instanceof Map) {
	// The caller keeps the unmarked result, while later cache hits get a copy with the "(cached)"
	// marker.
	Map m = new HashMap((Map)call.result);
	m.put("(cached)", "true");
	call.cache.put(call.key, m, call.ttl);
      }
      else {
	call.cache.put(call.key, call.result, call.ttl);
      }
      // The cache is registered after the put, so later lookups for this call name search it.
      synchronized (caches) {
	if (!caches.contains(call.cache)) {
	  caches.add(call.cache);
	}
      }
    }
  }

  private boolean isKnownAuthBit(String name) {
    // Exact, case-sensitive match against the known auth-type names.
    for (int i=0; i < knownAuthBits.length; i++) {
      if (name.equals(knownAuthBits[i]))
	return true;
    }
    return false;
  }
}

// EOF
