/*
 * Checks the Cache and CacheManager behaviour that the caching runtime API depends on. Entries
 * leave in least-recently-used order once the cache is full, and they expire after a per-entry or
 * default time to live. Call keys must differ whenever a call's name or arguments differ, and must
 * be equal for equal calls.
 */
package zenvatia.runtime;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The rules the caching API rests on: LRU order and expiry, and call keys. */
public class CacheRulesTest {

    @Test
    public void leastRecentlyUsedEntryGoesFirst() {
        // Capacity 2 and a default TTL of 0, which the noTTL case below shows means entries never
        // expire.
        Cache cache = new Cache(2, 0);
        cache.put("a", "1");
        cache.put("b", "2");
        assertEquals("1", cache.get("a"));   // a is now the most recently used
        // The cache holds a and b, with b the least recently used, so adding c drops b rather than
        // a.
        cache.put("c", "3");
        assertNull(cache.get("b"));
        assertEquals("1", cache.get("a"));
        assertEquals("3", cache.get("c"));
        // A put on an existing key returns the previous value and replaces it without growing the
        // cache.
        assertEquals("1", cache.put("a", "one"));
        assertEquals(2, cache.size());
    }

    @Test
    public void expiry() throws Exception {
        Cache cache = new Cache(10, 60);
        cache.put("default", "x");
        // The third argument overrides the default TTL of 60 for this entry alone, so after 1.1 s
        // only short is gone.
        cache.put("short", "y", 1);
        cache.put("forever", "z", Cache.NO_EXPIRY);
        Thread.sleep(1100);
        assertNull(cache.get("short"));
        assertEquals("x", cache.get("default"));
        assertEquals("z", cache.get("forever"));
        // The get of short has already given null for the one entry past its TTL, so expire() is
        // expected to report 0.
        assertEquals(0, cache.expire());

        Cache noTTL = new Cache(10, 0);
        noTTL.put("k", "v");
        Thread.sleep(20);
        assertEquals("v", noTTL.get("k"));
    }

    /**
     * The argument array includes the call's name at index 0, the same array getName and
     * getArgList read from.
     */
    private static Object key(final Object[] args) {
        return new CacheManager(10, 10).createKey(new APICall() {
            public void setCache(Cache cache) {}
            public void setCache(Cache cache, int ttl) {}
            public String getName() { return (String) args[0]; }
            public Object[] getArgList() { return args; }
            public Object getKey() { return null; }
        });
    }

    private static Map map(Object k, Object v) {
        Map m = new HashMap();
        m.put(k, v);
        return m;
    }

    @Test
    public void callKeysTellArgumentsApart() {
        Set names = new HashSet();
        names.add("email");
        Object[][] calls = {
            {"authenticate", map("SC_USER_ID", "alice")},
            {"authenticate", map("SC_USER_ID", "bob")},
            {"authorize", map("SC_USER_ID", "alice")},
            {"authenticate", map("SC_USER_ID", "a"), map("b", "c")},
            {"authenticate", map("SC_USER_ID", "a=b"), null},
            {"authenticate", map("SC_USER_ID", Integer.valueOf(1))},
            {"authenticate", map("SC_USER_ID", "1")},
            {"getUserProperties", map("SC_USER_ID", "alice"), names},
            {"getUserProperties", map("SC_USER_ID", "alice"), null},
        };
        Set keys = new HashSet();
        for (int i = 0; i < calls.length; i++) {
            assertTrue("same key for call " + i, keys.add(key(calls[i])));
        }
        // A second CacheManager builds an equal key from an equal call, so keys depend on content
        // only.
        assertEquals(key(calls[0]), key(new Object[] {"authenticate", map("SC_USER_ID", "alice")}));
    }
}
