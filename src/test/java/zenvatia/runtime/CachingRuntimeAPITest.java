/*
 * Runs the caching runtime API over a direct connection to the server from StandIns.start(). Each
 * test counts the requests seen on the underlying connection before and after its calls. A call
 * answered from a cache leaves that count unchanged, and a call that misses adds one. The tests
 * cover cache hits, expiry, eviction, the token, groups and properties caches that authenticate
 * fills, and administration calls that always go to the server.
 */
package zenvatia.runtime;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zenvatia.authserver.StandInAuthServer;

/** The caching API over a direct connection to a stand-in Auth Server. */
public class CachingRuntimeAPITest {
    private StandInAuthServer server;
    private RuntimeAPI api;
    private RuntimeAPI cached;

    @Before
    public void connect() throws Exception {
        server = StandIns.start();
        api = APIFactory.createAuthServerConnection(new ServerDescriptor("127.0.0.1", server.getPort(), 0));
        // Arguments 100 and 60 are capacity and default TTL, matching the limits exercised below
        // with createCachingAPI(api, 2, 60) and CacheManager(100, 1).
        cached = APIFactory.createCachingAPI(api, 100, 60);
    }

    @After
    public void stop() {
        cached.close();
        server.stop();
    }

    /**
     * Reads from the uncached connection, whose status counts every request that actually reaches
     * the server.
     */
    private long requests() {
        return api.getConnectionStatus()[0].getRequestCount();
    }

    private static Map mapping(String type) {
        Map m = new HashMap();
        m.put("CT_NAME", "alice");
        m.put("MAPPED_DOMAIN", "partner");
        if (type != null) {
            m.put("PROVIDER_TYPE", type);
        }
        return m;
    }

    @Test
    public void repeatedCallsAreAnsweredFromTheCache() throws Exception {
        Map alice = StandIns.user("alice", "wonderland");
        Map bob = StandIns.user("bob", null);
        Map resource = StandIns.webResource("/private/index.html");
        // This first round misses every cache and fills it, so the identical round below must make
        // no requests at all.
        Object[] first = {
            cached.authenticate(alice), cached.authorize(alice, resource), cached.checkResourceStatus(resource),
            Boolean.valueOf(cached.isUserInGroup(bob, "staff")), cached.getGroupsForUser(bob),
            cached.getUserProperties(bob), cached.getIdentityMappingAPI().getUserMapping(mapping(null)),
            cached.getLibertyIDMappingAPI().getFedIdentityMapping(mapping("IDP"))};
        long before = requests();
        Object[] again = {
            cached.authenticate(alice), cached.authorize(alice, resource), cached.checkResourceStatus(resource),
            Boolean.valueOf(cached.isUserInGroup(bob, "staff")), cached.getGroupsForUser(bob),
            cached.getUserProperties(bob), cached.getIdentityMappingAPI().getUserMapping(mapping(null)),
            cached.getLibertyIDMappingAPI().getFedIdentityMapping(mapping("IDP"))};
        assertEquals(before, requests());
        for (int i = 0; i < first.length; i++) {
            // Map answers served from the cache carry a "(cached)" marker, which is removed before
            // comparing. Index 5, getUserProperties, is exempt from the marker check. SC_TOKEN is
            // dropped from both sides so the equality does not depend on it. Index 3 is a Boolean
            // and index 4 is not a Map, so both compare as they are.
            if (again[i] instanceof Map && i != 5) {
                assertEquals("true", ((Map) again[i]).remove("(cached)"));
                ((Map) first[i]).remove("SC_TOKEN");
                ((Map) again[i]).remove("SC_TOKEN");
            }
            assertEquals(first[i].toString(), first[i], again[i]);
        }
    }

    @Test
    public void propertiesFromTheCallCacheWithoutAPropertiesCache() throws Exception {
        // The instance initializer nulls the properties cache, so getUserProperties can only be
        // answered by the general call cache, and that answer does carry the marker.
        RuntimeAPI callCacheOnly = APIFactory.createCachingAPI(api, new CacheManager(100, 60) {{ propertiesCache = null; }});
        Map bob = StandIns.user("bob", null);
        Map first = callCacheOnly.getUserProperties(bob);
        long before = requests();
        Map again = callCacheOnly.getUserProperties(bob);
        assertEquals(before, requests());
        assertEquals("true", again.remove("(cached)"));
        assertEquals(first, again);
    }

    @Test
    public void entriesExpireAfterTheirTTL() throws Exception {
        // A TTL of 1 second: the repeat call within that second is a hit, and after 1.1 s the
        // entry is gone and costs one request.
        RuntimeAPI shortLived = APIFactory.createCachingAPI(api, new CacheManager(100, 1));
        Map resource = StandIns.webResource("/staff/index.html");
        shortLived.checkResourceStatus(resource);
        long before = requests();
        shortLived.checkResourceStatus(resource);
        assertEquals(before, requests());
        Thread.sleep(1100);
        shortLived.checkResourceStatus(resource);
        assertEquals(before + 1, requests());
    }

    @Test
    public void aFullCacheDropsItsOldestEntries() throws Exception {
        // Capacity 2, so after /a, /b and /c are stored only /b and /c remain. Asking /c and then
        // /b keeps both as hits. If /a were asked first, its miss would evict /b, and /b would
        // then cost a second request.
        RuntimeAPI small = APIFactory.createCachingAPI(api, 2, 60);
        Map[] resources = {StandIns.webResource("/a"), StandIns.webResource("/b"), StandIns.webResource("/c")};
        for (int i = 0; i < resources.length; i++) {
            small.checkResourceStatus(resources[i]);
        }
        long before = requests();
        small.checkResourceStatus(resources[2]);
        small.checkResourceStatus(resources[1]);
        assertEquals(before, requests());
        small.checkResourceStatus(resources[0]);
        assertEquals(before + 1, requests());
    }

    @Test
    public void authenticateFillsTheTokenGroupsAndPropertiesCaches() throws Exception {
        Map alice = StandIns.user("alice", "wonderland");
        // With all three options on, the authenticate answer fills the token, groups and
        // properties caches, so every lookup up to the count check is served locally.
        alice.put("TOKENS_OPTION", "ON");
        alice.put("PROPERTIES_OPTION", "ON");
        alice.put("GROUPS_OPTION", "ON");
        String token = (String) cached.authenticate(alice).get("SC_TOKEN");
        Map user = StandIns.user("alice", null);
        long before = requests();
        assertEquals("alice", cached.getTokenValue(token, "SC_USER_ID"));
        assertEquals("true", cached.getTokenValue(token, "SC_BASIC"));
        assertEquals("false", cached.getTokenValue(token, "SC_NT"));   // protocol 7 leaves unset bits out
        assertTrue(cached.isUserInGroup(user, "admins"));
        // A group missing from the cached groups is answered false without asking the server.
        assertFalse(cached.isUserInGroup(user, "nobody"));
        assertEquals(Arrays.asList(new String[] {"staff", "admins"}), cached.getGroupsForUser(user));
        assertEquals("alice@example.com", cached.getUserProperty(user, "email"));
        Map props = cached.getUserProperties(user);
        assertEquals(before, requests());

        // These direct calls do reach the server, which is why they come after the count check.
        // They confirm the cached answers match the server's answers.
        assertEquals(api.getUserProperties(user), props);
        assertEquals(api.getGroupsForUser(user), cached.getGroupsForUser(user));
        assertEquals(api.getTokenValue(token, "SC_USER_ID"), cached.getTokenValue(token, "SC_USER_ID"));
    }

    @Test
    public void tokensThroughTheCache() throws Exception {
        Map contents = new HashMap();
        contents.put("SC_USER_ID", "bob");
        contents.put("SC_CUSTOM_DATA", "red");
        String token = cached.createToken(contents);
        // Fetching all values directly costs requests before the count is taken. The loop then
        // requires each key to come from the cache.
        Map onServer = api.getTokenValues(token);
        long before = requests();
        for (Iterator it = onServer.keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            assertEquals(key, onServer.get(key), cached.getTokenValue(token, key));
        }
        assertEquals("false", cached.getTokenValue(token, "SC_BASIC"));   // an unset authentication bit
        assertEquals(before, requests());

        // Setting a value returns a new token string, and the cache must answer for that new token
        // as well.
        String set = cached.setTokenValue(token, "SC_NT_DOMAIN", "CORP");
        assertNotEquals(token, set);
        Map values = new HashMap();
        values.put("SC_SECURID_STATUS", "2");
        String setMany = cached.setTokenValues(set, values);
        String valid = cached.validateToken(setMany);
        before = requests();
        assertEquals("CORP", cached.getTokenValue(valid, "SC_NT_DOMAIN"));
        assertEquals("2", cached.getTokenValue(valid, "SC_SECURID_STATUS"));
        // SC_CUSTOM_DATA was set on the first token only, and the cache still answers it for a
        // token derived from it.
        assertEquals("red", cached.getTokenValue(valid, "SC_CUSTOM_DATA"));   // not set, still answers
        assertEquals("bob", cached.getTokenValue(valid, "SC_USER_ID"));
        assertEquals(before, requests());
        assertEquals(api.getTokenValue(valid, "SC_CUSTOM_DATA"), cached.getTokenValue(valid, "SC_CUSTOM_DATA"));
    }

    @Test
    public void administrationPassesThrough() throws Exception {
        long before = requests();
        // Clearing server caches and testing the server each cost one request. refresh() adds
        // none, as the before + 2 total shows.
        assertEquals("CACHES_CLEARED", cached.clearServerCaches(null).get("RETURN_CODE"));
        assertEquals("SERVER_TEST_SUCCEEDED", cached.testServer(null).get("RETURN_CODE"));
        cached.refresh();
        assertEquals(before + 2, cached.getConnectionStatus()[0].getRequestCount());
        cached.close();
        // Closing the caching API also closes the wrapped connection, so testing it reports a
        // failure in its result.
        assertEquals("SERVER_TEST_FAILED", api.testServer(null).get("RETURN_CODE"));
    }
}
