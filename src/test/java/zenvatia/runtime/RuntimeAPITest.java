/*
 * Runs each runtime call through a direct connection to the server from StandIns.start(), with no
 * caching layer. The server and the connection api are created once and shared by every test in
 * the class. Tests that need their own settings, or that close their connection, open a separate
 * one. The tests cover authentication outcomes and options, authorization, tokens, user
 * properties, groups, identity and federated mapping, administration, server-side errors and read
 * timeouts.
 */
package zenvatia.runtime;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import zenvatia.authserver.StandInAuthServer;
import zenvatia.runtime.impl.AuthServerException;

/** The runtime calls through a direct connection to a stand-in Auth Server. */
public class RuntimeAPITest {
    private static StandInAuthServer server;
    private static RuntimeAPI api;

    @BeforeClass
    public static void connect() throws Exception {
        server = StandIns.start();
        api = APIFactory.createAuthServerConnection(new ServerDescriptor("127.0.0.1", server.getPort(), 0));
    }

    @AfterClass
    public static void stop() {
        api.close();
        server.stop();
    }

    /**
     * Overwrites all three options on the given map and returns that same map, for chaining into
     * authenticate.
     */
    private static Map withOptions(Map user, String tokens, String props, String groups) {
        user.put("TOKENS_OPTION", tokens);
        user.put("PROPERTIES_OPTION", props);
        user.put("GROUPS_OPTION", groups);
        return user;
    }

    @Test
    public void authenticate() throws Exception {
        // A successful login reports its outcome under AUTHENTICATION_RESULT. Wrong passwords and
        // unknown users come back as a RETURN_CODE, not as exceptions.
        assertEquals("AUTHENTICATION_SUCCEEDED",
                     api.authenticate(StandIns.user("alice", "wonderland")).get("AUTHENTICATION_RESULT"));
        assertEquals("INVALID_PASSWORD", api.authenticate(StandIns.user("alice", "wrong")).get("RETURN_CODE"));
        assertEquals("INVALID_USER", api.authenticate(StandIns.user("mallory", "x")).get("RETURN_CODE"));

        Map all = api.authenticate(withOptions(StandIns.user("alice", "wonderland"), "ON", "ON", "ON"));
        assertNotNull(all.get("SC_TOKEN"));
        assertEquals("alice", api.getTokenValue((String) all.get("SC_TOKEN"), "SC_USER_ID"));
        // CT_USER_PROPERTIES maps each property name to a set of values. SC_USER_PROPERTIES
        // carries the same data as "name,value" text, and CT_USER_GROUPS is a comma-joined list.
        assertEquals(new HashSet(Arrays.asList(new String[] {"alice@example.com"})),
                     ((Map) all.get("CT_USER_PROPERTIES")).get("email"));
        assertTrue(((String) all.get("SC_USER_PROPERTIES")).contains("email,alice@example.com"));
        assertEquals("staff,admins", all.get("CT_USER_GROUPS"));

        Map none = api.authenticate(withOptions(StandIns.user("alice", "wonderland"), "OFF", "OFF", "OFF"));
        assertNull(none.get("SC_TOKEN"));
        assertNull(none.get("CT_USER_PROPERTIES"));
        assertNull(none.get("CT_USER_GROUPS"));
    }

    @Test
    public void connectionOptionsAreSentOnceAndOverriddenPerCall() throws Exception {
        Map options = new HashMap();
        options.put("SC_TOKENS_ENABLED", "true");
        options.put("GROUPS_OPTION", "ON");
        // Options given when the connection is created apply to every call. SC_TOKENS_ENABLED
        // yields a token even though the user map sets no TOKENS_OPTION.
        RuntimeAPI withTokens = APIFactory.createAuthServerConnection(options,
            new ServerDescriptor("127.0.0.1", server.getPort(), 0));
        try {
            Map result = withTokens.authenticate(StandIns.user("bob", "builder"));
            assertNotNull(result.get("SC_TOKEN"));
            assertEquals("staff", result.get("CT_USER_GROUPS"));
            Map user = StandIns.user("bob", "builder");
            // An option in the call's own map overrides the connection-wide setting.
            user.put("TOKENS_OPTION", "OFF");
            assertNull(withTokens.authenticate(user).get("SC_TOKEN"));
        } finally {
            // A separate connection is used and closed, leaving the shared api untouched.
            withTokens.close();
        }
    }

    @Test
    public void authorize() throws Exception {
        Map alice = StandIns.user("alice", "wonderland");
        Map bob = StandIns.user("bob", "builder");
        assertEquals("ACCESS_ALLOWED", api.authorize(alice, StandIns.webResource("/private/index.html")).get("AUTHORIZATION_RESULT"));
        assertEquals("ACCESS_DENIED", api.authorize(bob, StandIns.webResource("/private/index.html")).get("AUTHORIZATION_RESULT"));
        // Besides web resources, authorize accepts application functions, here application payroll
        // with function approve.
        assertEquals("ACCESS_ALLOWED", api.authorize(alice, StandIns.appFunction("payroll", "approve")).get("AUTHORIZATION_RESULT"));
        assertEquals("ACCESS_DENIED", api.authorize(bob, StandIns.appFunction("payroll", "approve")).get("AUTHORIZATION_RESULT"));

        // checkResourceStatus needs no user. It only reports whether the resource is protected.
        assertEquals("RESOURCE_PROTECTED", api.checkResourceStatus(StandIns.webResource("/staff/index.html")).get("RETURN_CODE"));
        assertEquals("RESOURCE_UNPROTECTED", api.checkResourceStatus(StandIns.webResource("/public.html")).get("RETURN_CODE"));
    }

    @Test
    public void tokens() throws Exception {
        Map contents = new HashMap();
        contents.put("SC_USER_ID", "alice");
        String token = api.createToken(contents);
        // Validation returns a new token string rather than the one passed in.
        String valid = api.validateToken(token);
        assertNotEquals(token, valid);
        assertEquals("alice", api.getTokenValue(valid, "SC_USER_ID"));

        // Each set returns a new token. Later reads use that returned token, which also keeps
        // earlier values such as SC_USER_ID.
        String one = api.setTokenValue(valid, "SC_CUSTOM_DATA", "blue");
        assertEquals("blue", api.getTokenValue(one, "SC_CUSTOM_DATA"));
        Map values = new HashMap();
        values.put("SC_NT_DOMAIN", "CORP");
        values.put("SC_SECURID_STATUS", "1");
        String two = api.setTokenValues(one, values);
        Map all = api.getTokenValues(two);
        assertEquals("CORP", all.get("SC_NT_DOMAIN"));
        assertEquals("blue", all.get("SC_CUSTOM_DATA"));
        assertEquals("alice", all.get("SC_USER_ID"));

        try {
            // An unknown token raises TokenException rather than returning null.
            api.getTokenValue("no-such-token", "SC_USER_ID");
            fail();
        } catch (TokenException expected) {
        }
    }

    @Test
    public void userProperties() throws Exception {
        Map alice = StandIns.user("alice", null);
        assertEquals("alice@example.com", api.getUserProperty(alice, "email"));
        Map all = api.getUserProperties(alice);
        assertEquals("engineering", all.get("department"));
        // Alice has exactly two properties, email and department.
        assertEquals(2, all.size());
        Set names = new HashSet(Arrays.asList(new String[] {"department"}));
        // Passing a set of names limits the answer to those keys. The next line checks that a
        // later call without names still returns the full map.
        assertEquals(names, api.getUserProperties(alice, names).keySet());
        assertEquals(all, api.getUserProperties(alice));
        try {
            api.getUserProperty(alice, "shoe_size");
            fail();
        } catch (PropertyNotFoundException expected) {
        }
        try {
            // An unknown user raises PropertyNotFoundException, the same as an unknown property.
            api.getUserProperties(StandIns.user("mallory", null));
            fail();
        } catch (PropertyNotFoundException expected) {
        }
    }

    @Test
    public void groups() throws Exception {
        Map bob = StandIns.user("bob", null);
        assertTrue(api.isUserInGroup(bob, "staff"));
        assertFalse(api.isUserInGroup(bob, "admins"));
        // For groups, an unknown user is simply in no group. The next lines show the list keeps
        // the order staff, admins, and an unknown user gets an empty list.
        assertFalse(api.isUserInGroup(StandIns.user("mallory", null), "staff"));
        assertEquals(Arrays.asList(new String[] {"staff", "admins"}), api.getGroupsForUser(StandIns.user("alice", null)));
        assertTrue(api.getGroupsForUser(StandIns.user("mallory", null)).isEmpty());
    }

    private static Map mapping(String key, String value) {
        Map m = new HashMap();
        m.put(key, value);
        m.put("MAPPED_DOMAIN", "partner");
        return m;
    }

    /**
     * Accepts any RuntimeAPIException or subclass as a refusal. The flag chooses federated mapping
     * over plain identity mapping.
     */
    private static void assertRefused(Map request, boolean federated) {
        try {
            if (federated) {
                api.getLibertyIDMappingAPI().getFedIdentityMapping(request);
            } else {
                api.getIdentityMappingAPI().getUserMapping(request);
            }
            fail("accepted " + request);
        } catch (RuntimeAPIException expected) {
        }
    }

    @Test
    public void identityMapping() throws Exception {
        IdentityMapping ids = api.getIdentityMappingAPI();
        // The lookup runs in either direction: CT_NAME gives MAPPED_NAME, and MAPPED_NAME gives
        // CT_NAME. Each request needs MAPPED_DOMAIN.
        assertEquals("alice.smith", ids.getUserMapping(mapping("CT_NAME", "alice")).get("MAPPED_NAME"));
        assertEquals("bob", ids.getUserMapping(mapping("MAPPED_NAME", "bob.jones")).get("CT_NAME"));

        Map both = mapping("CT_NAME", "alice");
        both.put("MAPPED_NAME", "alice.smith");
        // A request naming both sides is refused, because only one lookup key may be given.
        assertRefused(both, false);
        Map noDomain = mapping("CT_NAME", "alice");
        noDomain.remove("MAPPED_DOMAIN");
        assertRefused(noDomain, false);
    }

    @Test
    public void federatedMapping() throws Exception {
        LibertyIDMapping fed = api.getLibertyIDMappingAPI();
        Map byName = mapping("CT_NAME", "alice");
        byName.put("PROVIDER_TYPE", "IDP");
        // An IDP lookup by CT_NAME gives a FED_NAME. The SP lookup below, by FED_NAME, gives both
        // CT_NAME and MAPPED_NAME.
        assertEquals("fed-alice-0001", fed.getFedIdentityMapping(byName).get("FED_NAME"));
        Map byFedName = mapping("FED_NAME", "sp-alice-0001");
        byFedName.put("PROVIDER_TYPE", "SP");
        Map result = fed.getFedIdentityMapping(byFedName);
        assertEquals("alice", result.get("CT_NAME"));
        assertEquals("alice.smith", result.get("MAPPED_NAME"));

        assertRefused(mapping("CT_NAME", "alice"), true);           // no provider type
        Map twoKeys = mapping("CT_NAME", "alice");
        twoKeys.put("PROVIDER_TYPE", "IDP");
        twoKeys.put("FED_NAME", "fed-alice-0001");
        // Giving both CT_NAME and FED_NAME is refused. So is an empty key value, and so is a
        // provider type other than IDP or SP.
        assertRefused(twoKeys, true);
        Map noKey = mapping("CT_NAME", "");
        noKey.put("PROVIDER_TYPE", "SP");
        assertRefused(noKey, true);
        Map otherType = mapping("CT_NAME", "alice");
        otherType.put("PROVIDER_TYPE", "OTHER");
        assertRefused(otherType, true);
    }

    @Test
    public void administration() throws Exception {
        // This test uses its own connection because it closes it at the end.
        RuntimeAPI own = APIFactory.createAuthServerConnection(new ServerDescriptor("127.0.0.1", server.getPort(), 0));
        assertEquals("SERVER_TEST_SUCCEEDED", own.testServer(null).get("RETURN_CODE"));
        // testServer accepts either null or an empty map. The answer includes the protocol
        // version, 7.
        assertEquals("7", own.testServer(new HashMap()).get("PROTOCOL_VERSION"));
        assertEquals("CACHES_CLEARED", own.clearServerCaches(null).get("RETURN_CODE"));
        AuthServerStatus[] status = own.getConnectionStatus();
        // The status array holds one entry, since the connection was made to one server.
        assertEquals(1, status.length);
        assertEquals(server.getPort(), status[0].getServerDescriptor().getPort());
        long before = status[0].getRequestCount();
        own.authenticate(StandIns.user("bob", "builder"));
        assertEquals(before + 1, own.getConnectionStatus()[0].getRequestCount());
        own.refresh();
        own.close();
        // After close, the status reports a negative up time. testServer reports failure in its
        // result, while a normal call throws ConnectionException.
        assertTrue(own.getConnectionStatus()[0].getUpTime() < 0);
        assertEquals("SERVER_TEST_FAILED", own.testServer(null).get("RETURN_CODE"));
        try {
            own.authenticate(StandIns.user("bob", "builder"));
            fail();
        } catch (ConnectionException expected) {
        }
    }

    @Test
    public void serverSideExceptionComesBackAsAuthServerException() throws Exception {
        Map user = new HashMap();
        user.put("SC_USER_ID", Integer.valueOf(42));   // the server fails on a user id that is no string
        try {
            api.authenticate(user);
            fail();
        } catch (AuthServerException expected) {
            // The server's own exception type appears in the message of the AuthServerException
            // the client receives.
            assertTrue(expected.getMessage().contains("ClassCastException"));
        }
    }

    @Test
    public void readTimeout() throws Exception {
        // Port 0 binds any free loopback port. Nothing ever accepts or answers on this socket, so
        // a client connects but its read waits for a reply.
        ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        try {
            ServerDescriptor sd = new ServerDescriptor("127.0.0.1", silent.getLocalPort(), 0);
            // The 300 passed here is the connection timeout. The 5000 ms bound on elapsed time
            // shows the read gave up instead of waiting indefinitely.
            RuntimeAPI slow = APIFactory.createAuthServerConnection(sd, 300);
            long start = System.currentTimeMillis();
            try {
                slow.authenticate(StandIns.user("bob", "builder"));
                fail();
            } catch (ConnectionException expected) {
                // The read timeout surfaces as a ConnectionException whose cause is an
                // InterruptedIOException.
                assertTrue(expected.getCause() instanceof java.io.InterruptedIOException);
                assertTrue(System.currentTimeMillis() - start < 5000);
            }
        } finally {
            silent.close();
        }
    }
}
