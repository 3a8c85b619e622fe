/*
 * Tests for the rules the auth server pools depend on: the order AuthServerPool gives a
 * ServerList, which fields decide ServerDescriptor equality, and how ServerDispatcherProxy reads a
 * dispatcher's answer. The sorting test builds a pool with EMPTY_POOL_OK and REFRESH_PERSIST_TIME
 * 0, so an unreachable list still yields a readable status array. The dispatcher tests talk to a
 * StandInServerDispatcher, or to a raw loopback socket that writes a malformed answer, and check
 * the parsed descriptors and failures.
 */
package zenvatia.runtime;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import zenvatia.authserver.StandInServerDispatcher;
import zenvatia.util.net.SocketFactory;

/** The rules the pools rest on: the order of the server list, descriptor equality, dispatcher answers. */
public class ServerListRulesTest {

    /**
     * Builds a loopback descriptor; the dynamic flag can only be set after construction, so the
     * helper sets it before returning.
     */
    private static ServerDescriptor sd(int port, String locationClass, boolean dynamic) {
        ServerDescriptor sd = new ServerDescriptor("127.0.0.1", port, 0, locationClass);
        sd.setDynamic(dynamic);
        return sd;
    }

    @Test
    public void sortByPreferenceClassDynamicBeforeStatic() throws Exception {
        // nothing listens on these ports: the pool is empty, but keeps its sorted list
        List list = Arrays.asList(new Object[] {
            sd(1, "silver", false), sd(2, "gold", true), sd(3, "gold", false), sd(4, "silver", true),
            sd(5, "tin", false), sd(6, null, false), sd(3, "gold", false)});
        Map options = new HashMap();
        options.put("EMPTY_POOL_OK", "true");
        options.put("REFRESH_PERSIST_TIME", "0");
        AuthServerPool pool = new AuthServerPool(new ServerList(list), false, options, new String[] {"gold", "silver"});
        AuthServerStatus[] status = pool.getConnectionStatus();
        int[] ports = new int[status.length];
        for (int i = 0; i < status.length; i++) {
            ports[i] = status[i].getServerDescriptor().getPort();
        }
        // Trace with preference {gold, silver}: gold dynamic 2, then gold static 3, then silver
        // dynamic 4, then silver static 1, then the unlisted tin 5 and null 6 in input order. The
        // second port-3 entry equals the first and is dropped, so seven inputs give six entries.
        assertArrayEquals(new int[] {2, 3, 4, 1, 5, 6}, ports);
        // status[4] is the port-5 "tin" entry; the pool must report it under
        // DEFAULT_LOCATION_CLASS.
        assertEquals(ServerDescriptor.DEFAULT_LOCATION_CLASS, status[4].getServerDescriptor().getLocationClass());
    }

    @Test
    public void descriptorEquality() {
        ServerDescriptor a = new ServerDescriptor("127.0.0.1", 7000, 0, "east");
        ServerDescriptor b = new ServerDescriptor("127.0.0.1", 7000, 0, "east", 5000);
        b.setDynamic(true);
        // Equality and hashCode must ignore the fifth constructor argument and the dynamic flag.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Location class, port and the third constructor argument each break equality on their
        // own.
        assertFalse(a.equals(new ServerDescriptor("127.0.0.1", 7000, 0, "west")));
        assertFalse(a.equals(new ServerDescriptor("127.0.0.1", 7001, 0, "east")));
        assertFalse(a.equals(new ServerDescriptor("127.0.0.1", 7000, 1, "east")));
    }

    @Test
    public void dispatcherAnswers() throws Exception {
        StandInServerDispatcher d = new StandInServerDispatcher(SocketFactory.createCleartextFactory(), 0,
            Arrays.asList(new String[] {"localhost:7001:east", "127.0.0.1:7002:west"})).start();
        try {
            ServerDescriptor dispatcher = new ServerDescriptor("127.0.0.1", d.getPort(), 0);
            // The 1234 given to the proxy must reappear as the timeout of every descriptor it
            // returns.
            ServerDispatcherProxy proxy = new ServerDispatcherProxy(dispatcher, 1234);
            List first = proxy.getServerList(0);
            assertEquals(2, first.size());
            ServerDescriptor east = (ServerDescriptor) first.get(0);
            // The dispatcher sent "localhost", but the proxy must hand back the numeric loopback
            // address.
            assertEquals("127.0.0.1", east.getHost());
            assertEquals(7001, east.getPort());
            assertEquals("east", east.getLocationClass());
            assertEquals(1234, east.getTimeout());
            assertTrue(east.isDynamic());
            assertEquals(first, proxy.getServerList(0));   // equal across refreshes
            // With argument 1 the proxy must return null, not a list.
            assertNull(proxy.getServerList(1));
        } finally {
            d.stop();
        }
    }

    @Test
    public void badDispatcherAnswers() throws Exception {
        // A bare socket on loopback with backlog 5; the thread accepts one connection only, writes
        // a first line that is not a number followed by one server line, and closes.
        final ServerSocket garbage = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try {
                    Socket s = garbage.accept();
                    OutputStream out = s.getOutputStream();
                    out.write("not a count\n127.0.0.1:7001:east\n".getBytes("UTF-8"));
                    out.flush();
                    s.close();
                } catch (Exception ignored) {
                }
            }
        }.start();
        int port = garbage.getLocalPort();
        try {
            // An unparsable count must yield an empty list rather than an exception.
            assertTrue(new ServerDispatcherProxy(new ServerDescriptor("127.0.0.1", port, 0), 0).getServerList(0).isEmpty());
        } finally {
            garbage.close();
        }
        // garbage is closed by now, so nothing listens on the port and the same request must fail
        // with ServerListException.
        try {
            new ServerDispatcherProxy(new ServerDescriptor("127.0.0.1", port, 0), 0).getServerList(0);
            fail();
        } catch (ServerListException expected) {
        }
    }
}
