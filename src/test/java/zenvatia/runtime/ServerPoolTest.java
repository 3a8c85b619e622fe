package zenvatia.runtime;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import zenvatia.authserver.StandInAuthServer;
import zenvatia.authserver.StandInServerDispatcher;
import zenvatia.util.net.SocketFactory;

/** Server pools from server lists and Server Dispatchers, with retries, against stand-in Auth Servers. */
public class ServerPoolTest {
    /**
     * Holds only StandInAuthServer and StandInServerDispatcher objects; stopAll casts anything
     * that is not an auth server to a dispatcher.
     */
    private final List running = new ArrayList();
    private RuntimeAPI api;

    @After
    public void stopAll() {
        // api stays null when creation threw, as allServersDown expects it to.
        if (api != null) {
            api.close();
        }
        for (int i = 0; i < running.size(); i++) {
            Object o = running.get(i);
            if (o instanceof StandInAuthServer) {
                ((StandInAuthServer) o).stop();
            } else {
                ((StandInServerDispatcher) o).stop();
            }
        }
    }

    private StandInAuthServer server() throws Exception {
        StandInAuthServer s = StandIns.start();
        running.add(s);
        return s;
    }

    private static ServerDescriptor sd(StandInAuthServer s, String locationClass) {
        return new ServerDescriptor("127.0.0.1", s.getPort(), 0, locationClass);
    }

    /**
     * Binds port 0 on loopback to obtain an unused port, then closes the socket, so the returned
     * port has nothing listening on it when the test uses it.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** request counts by port */
    private Map counts() {
        Map counts = new HashMap();
        AuthServerStatus[] status = api.getConnectionStatus();
        for (int i = 0; i < status.length; i++) {
            counts.put(Integer.valueOf(status[i].getServerDescriptor().getPort()),
                       Long.valueOf(status[i].getRequestCount()));
        }
        return counts;
    }

    /**
     * Returns -1 when the server's port is absent from the status, that is, when the server is not
     * in the pool.
     */
    private long count(StandInAuthServer s) {
        Long c = (Long) counts().get(Integer.valueOf(s.getPort()));
        return (c == null) ? -1 : c.longValue();
    }

    /** how many requests the server got since the counts were taken */
    private long grew(Map before, StandInAuthServer s) {
        // A missing or negative earlier count is treated as 0, so a server that joined after the
        // snapshot counts all its requests: with no entry before and 3 now, the result is 3; with
        // the server absent now, the result is -1.
        Long c = (Long) before.get(Integer.valueOf(s.getPort()));
        return count(s) - ((c == null || c.longValue() < 0) ? 0 : c.longValue());
    }

    private void calls(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            assertTrue(api.isUserInGroup(StandIns.user("bob", null), "staff"));
        }
    }

    private static Map options(String key, String value) {
        Map options = new HashMap();
        options.put(key, value);
        return options;
    }

    @Test
    public void failoverToTheNextServerThroughTheRetry() throws Exception {
        // All three calls go to a, the first listed. Once a stops, b must take the next two calls
        // without any exception reaching the caller. Both counts are measured from the same
        // snapshot.
        StandInAuthServer a = server(), b = server();
        api = APIFactory.createFromServerList(Arrays.asList(new Object[] {sd(a, null), sd(b, null)}));
        Map before = counts();
        calls(3);
        assertEquals(3, grew(before, a));
        assertEquals(0, grew(before, b));
        a.stop();
        calls(2);
        assertEquals(2, grew(before, b));
    }

    @Test
    public void withoutRetryTheCallerSeesTheConnectionFailure() throws Exception {
        StandInAuthServer a = server(), b = server();
        // With false as the third argument, the failure must reach the caller as
        // ConnectionException on the first call after a stops; the next call must then land on b.
        api = APIFactory.createFromServerList(null, Arrays.asList(new Object[] {sd(a, null), sd(b, null)}), false, 0);
        calls(1);
        a.stop();
        try {
            calls(1);
            fail();
        } catch (ConnectionException expected) {
        }
        Map before = counts();
        calls(1);
        assertEquals(1, grew(before, b));
    }

    @Test
    public void roundRobinSpreadsCallsInTurn() throws Exception {
        StandInAuthServer a = server(), b = server(), c = server();
        // The ROUNDROBIN submode must spread six calls over three servers at exactly two each.
        api = APIFactory.createFromServerList(options("SUBMODE", "ROUNDROBIN"),
            Arrays.asList(new Object[] {sd(a, null), sd(b, null), sd(c, null)}), true, 1);
        Map before = counts();
        calls(6);
        assertEquals(2, grew(before, a));
        assertEquals(2, grew(before, b));
        assertEquals(2, grew(before, c));
    }

    @Test
    public void adaptiveModeKeepsToOpenConnections() throws Exception {
        StandInAuthServer a = server(), b = server();
        // The first four calls may split in any way between a and b. After a stops, the ten calls
        // must all succeed and let the pool settle, and then all five fresh calls must go to b.
        api = APIFactory.createFromServerList(null, Arrays.asList(new Object[] {sd(a, null), sd(b, null)}), true, 1);
        Map before = counts();
        calls(4);
        assertEquals(4, grew(before, a) + grew(before, b));
        a.stop();
        calls(10);
        before = counts();
        calls(5);
        assertEquals(5, grew(before, b));
    }

    @Test
    public void preferredLocationClassFirst() throws Exception {
        StandInAuthServer east = server(), west = server();
        // Preference {west, east} must send both calls to west even though east is listed first;
        // once west stops, east takes the next two.
        api = APIFactory.createFromServerList(options("MIN_REFRESH_INTERVAL", "200"),
            Arrays.asList(new Object[] {sd(east, "east"), sd(west, "west")}), false, 1, new String[] {"west", "east"});
        Map before = counts();
        calls(2);
        assertEquals(2, grew(before, west));
        assertEquals(0, grew(before, east));
        west.stop();
        calls(2);
        assertEquals(2, grew(before, east));
    }

    @Test
    public void maxConnections() throws Exception {
        // With MAX_CONNECTIONS 1 both servers still appear in the status, but only the first gets
        // a positive up time; the second's up time is negative.
        StandInAuthServer a = server(), b = server();
        api = APIFactory.createFromServerList(options("MAX_CONNECTIONS", "1"),
            Arrays.asList(new Object[] {sd(a, null), sd(b, null)}));
        AuthServerStatus[] status = api.getConnectionStatus();
        assertEquals(2, status.length);
        assertTrue(status[0].getUpTime() > 0);
        assertTrue(status[1].getUpTime() < 0);
    }

    @Test
    public void allServersDown() throws Exception {
        // The only server is a port with nothing listening; with REFRESH_PERSIST_TIME 0, creation
        // must throw ServerListException in under 3000 ms.
        List down = Arrays.asList(new Object[] {new ServerDescriptor("127.0.0.1", freePort(), 0)});
        long start = System.currentTimeMillis();
        try {
            APIFactory.createFromServerList(options("REFRESH_PERSIST_TIME", "0"), down);
            fail();
        } catch (ServerListException expected) {
            assertTrue(System.currentTimeMillis() - start < 3000);
        }
    }

    @Test
    public void emptyPoolOk() throws Exception {
        int port = freePort();
        // "TRUE" in upper case must be accepted. Creation then succeeds with no server up, and
        // calls throw EmptyServerPoolException.
        Map options = options("EMPTY_POOL_OK", "TRUE");
        options.put("REFRESH_PERSIST_TIME", "0");
        options.put("MIN_REFRESH_INTERVAL", "200");
        api = APIFactory.createFromServerList(options, Arrays.asList(new Object[] {new ServerDescriptor("127.0.0.1", port, 0)}));
        try {
            calls(1);
            fail();
        } catch (EmptyServerPoolException expected) {
        }
        running.add(StandIns.start("cleartrust.aserver.port=" + port));
        Thread.sleep(250);
        calls(1);
    }

    @Test
    public void authStateChoosesTheServer() throws Exception {
        StandInAuthServer a = server(), b = server();
        api = APIFactory.createFromServerList(Arrays.asList(new Object[] {sd(a, null), sd(b, null)}));
        Map user = StandIns.user("alice", "wonderland");
        // An auth state naming b's host and port must route authenticate to b even though a comes
        // first in the list.
        user.put("SC_AUTH_STATE", "127.0.0.1:" + b.getPort() + ":session");
        Map before = counts();
        assertEquals("AUTHENTICATION_SUCCEEDED", api.authenticate(user).get("RETURN_CODE"));
        assertEquals(1, grew(before, b));
        assertEquals(0, grew(before, a));
        // An unparsable auth state must throw ServerListException.
        user.put("SC_AUTH_STATE", "corrupt");
        try {
            api.authenticate(user);
            fail();
        } catch (ServerListException expected) {
        }
    }

    private StandInServerDispatcher dispatcher(StandInAuthServer[] servers) throws Exception {
        List lines = new ArrayList();
        for (int i = 0; i < servers.length; i++) {
            lines.add("127.0.0.1:" + servers[i].getPort() + ":" + ServerDescriptor.DEFAULT_LOCATION_CLASS);
        }
        StandInServerDispatcher d = new StandInServerDispatcher(SocketFactory.createCleartextFactory(), 0, lines).start();
        running.add(d);
        return d;
    }

    private static ServerDescriptor at(int port) {
        return new ServerDescriptor("127.0.0.1", port, 0);
    }

    @Test
    public void poolFromADispatcher() throws Exception {
        StandInAuthServer a = server(), b = server();
        StandInServerDispatcher d = dispatcher(new StandInAuthServer[] {a, b});
        api = APIFactory.createFromServerDispatcher(at(d.getPort()));
        assertEquals(2, api.getConnectionStatus().length);
        Map before = counts();
        calls(1);
        // Exactly one of the two servers must receive the single call.
        assertEquals(1, grew(before, a) + grew(before, b));
    }

    @Test
    public void secondDispatcherWhenTheFirstIsDown() throws Exception {
        StandInAuthServer a = server();
        StandInServerDispatcher d = dispatcher(new StandInAuthServer[] {a});
        // The first dispatcher address has nothing listening, so the factory must fall back to the
        // second dispatcher and obtain its one server.
        api = APIFactory.createFromServerDispatchers(new ServerDescriptor[] {at(freePort()), at(d.getPort())});
        assertEquals(1, api.getConnectionStatus().length);
        assertEquals(a.getPort(), api.getConnectionStatus()[0].getServerDescriptor().getPort());
    }

    @Test
    public void staticListBesideTheDispatcher() throws Exception {
        StandInAuthServer a = server(), b = server();
        StandInServerDispatcher d = dispatcher(new StandInAuthServer[] {a});
        api = APIFactory.createFromServerDispatchers(null, new ServerDescriptor[] {at(d.getPort())},
            new ArrayList(Arrays.asList(new Object[] {sd(b, null)})), 0, false, null, 1);
        AuthServerStatus[] status = api.getConnectionStatus();
        assertEquals(2, status.length);
        // a comes from the dispatcher and b from the static list.
        assertEquals(a.getPort(), status[0].getServerDescriptor().getPort());   // dynamic before static
        assertEquals(b.getPort(), status[1].getServerDescriptor().getPort());
    }

    @Test
    public void refreshFollowsTheDispatcher() throws Exception {
        StandInAuthServer a = server(), b = server();
        StandInServerDispatcher d = dispatcher(new StandInAuthServer[] {a});
        api = APIFactory.createFromServerDispatcher(options("MIN_REFRESH_INTERVAL", "200"), at(d.getPort()));
        calls(2);
        // Two calls must share one connection to a.
        assertEquals(1, a.getConnectionCount());
        Map before = counts();

        d.setServers(Arrays.asList(new String[] {"127.0.0.1:" + a.getPort() + ":x", "localhost:" + b.getPort() + ":x"}));
        Thread.sleep(250);
        api.refresh();
        assertEquals(1, grew(before, a));      // the same connection, kept: only the refresh's server test
        // A count of -1 would mean b is missing, so this passes only once the refresh has added b
        // to the pool.
        assertTrue(count(b) >= 0);
        assertEquals(1, a.getConnectionCount());

        d.setServers(Arrays.asList(new String[] {"127.0.0.1:" + b.getPort() + ":x"}));
        Thread.sleep(250);
        api.refresh();
        // With only b announced, the refresh must leave a single entry and, after 200 ms, no
        // connection to a.
        assertEquals(1, api.getConnectionStatus().length);
        Thread.sleep(200);
        assertEquals(0, a.getConnectionCount());   // closed
        before = counts();
        calls(1);
        assertEquals(1, grew(before, b));
    }
}
