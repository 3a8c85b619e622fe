/*
 * Keeps at most one shared cache and a default time-to-live, and hands that same cache out as the
 * token, groups and properties cache. It also turns an API call's argument list into a string
 * cache key. Only the two-argument constructor creates a cache. The no-argument constructor leaves
 * every cache null and the TTL at zero. Each hook method returns true only when a default cache
 * exists.
 */
package zenvatia.runtime;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zenvatia.util.debug.Debug;

public class CacheManager {


    protected Cache defaultCache = null;
    protected int defaultTTL = 0;
    protected Cache tokenCache = null;
    protected Cache groupsCache = null;
    protected Cache propertiesCache = null;

    /** Construct a cache manager without any cache */
    
    public CacheManager () {
    }

    /** Construct basic cache manager sharing one default cache */
    
    public CacheManager (int cacheSize, int cacheTTL) {
        // Negative TTLs are clamped to zero, so -5 becomes 0 before it is passed to the cache.
        defaultTTL = Math.max(0, cacheTTL);
        // A size of zero or less disables caching, so all four cache fields end up null.
        if (cacheSize > 0) {
            defaultCache = new Cache(cacheSize, defaultTTL);
        } else {
            defaultCache = null;
        }
        // The three specific caches alias the one default cache, so every kind of entry shares its
        // size limit and TTL.
        tokenCache = defaultCache;
        groupsCache = defaultCache;
        propertiesCache = defaultCache;
    }
    
    public Cache getTokenCache() {
        return tokenCache;
    }
    
    public Cache getGroupsCache() {
        return groupsCache;
    }
    
    public Cache getPropertiesCache() {
        return propertiesCache;
    }
    
    public Cache getDefaultCache() {
        return defaultCache;
    }
    
    public int getDefaultTTL() {
        return defaultTTL;
    }
    
    /**
     * Encodes each argument in order and joins them with "+", so the arguments ("ab", 7) give the
     * key "2:ab+#7".
     */
    public Object createKey(APICall call) {
        StringBuffer b = new StringBuffer(64);
        Object[] args = call.getArgList();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                b.append("+");
            }
            stringKey(b, args[i]);
        }
        return b.toString();
    }
    
    private void stringKey(StringBuffer b, Object o) {
        if (o == null) {
            b.append("(null)");
        } else if (o instanceof String) {
            String s = (String) o;
            // The hex length prefix marks where the string ends, so a string like "a+b" becomes
            // "3:a+b".
            b.append(Integer.toHexString(s.length()));
            b.append(":");
            b.append(s);
        } else if (o instanceof Map) {
            Map map = (Map) o;
            // Entries are written in the map's own iteration order, each as key=value, recursing
            // into nested values.
            Iterator it = map.keySet().iterator();
            b.append("{");
            while (it.hasNext()) {
                Object key = it.next();
                stringKey(b, key);
                b.append("=");
                stringKey(b, map.get(key));
                if (it.hasNext()) {
                    b.append(",");
                }
            }
            b.append("}");
        } else if (o instanceof Set) {
            Iterator it = ((Set) o).iterator();
            b.append("[");
            while (it.hasNext()) {
                stringKey(b, it.next());
                if (it.hasNext()) {
                    b.append(",");
                }
            }
            b.append("]");
        } else if (o instanceof Integer) {
            // Integers carry a "#" prefix and no length prefix.
            b.append("#");
            b.append(o.toString());
        } else {
            // Any other type: key on its string form
            String s = o.toString();
            // The "?" after the hex length separates these keys from strings of the same length,
            // which use ":".
            b.append(Integer.toHexString(s.length()));
            b.append("?");
            b.append(s);            
            if (Debug.isActive()) {
                Debug.println("Unexpected type in call: " + o.getClass().getName());
            }
        }
    }
    
    
    /** Cache hooks for subclasses; the base versions only report whether a cache exists */

    public boolean authenticate(APICall call, Map result) {
        // The result argument is not touched here, so callers learn only whether caching is
        // enabled.
        return defaultCache != null;
    }

    public boolean authorize(APICall call, Map result) {
        return defaultCache != null;
    }

    public boolean getUserProperties(APICall call, Map result) {
        return defaultCache != null;
    }
    
    public boolean checkResourceStatus(APICall call, Map result) {
        return defaultCache != null;
    }

    public boolean isUserInGroup(APICall call, boolean result) {
        return defaultCache != null;
    }

    public boolean getGroupsForUser(APICall call, List result) {
        return defaultCache != null;
    }

    public boolean getUserMapping(APICall call, Map result) {
        return defaultCache != null;
    }

    public boolean getFedIdentityMapping(APICall call, Map result) {
        return defaultCache != null;
    }   
}
