/*
 * Before each test, a loopback ServerSocket is opened and a thread hands its one connection to
 * serve. serve maps concat and echo onto a Target and starts a MuxTransportManager that runs each
 * opened stream's call on a thread of its own. On the client side, call opens one mux stream per
 * call on the shared socket, reads with a 5 s timeout and closes the stream afterwards. The tests
 * cover calls with and without an open message, nested maps and sets with the connection context,
 * concurrent calls, an unknown function, and a BlockingByteArrayInputStream read of partial data.
 */
package zenvatia.util.io.rpc;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zenvatia.authserver.RuntimeAPIDomainMapper;
import zenvatia.util.io.BlockingByteArrayInputStream;
import zenvatia.util.io.StreamBundle;
import zenvatia.util.io.mux.MuxTransportListener;
import zenvatia.util.io.mux.MuxTransportManager;
import zenvatia.util.io.rpc.fope.NodeFactory;

/** Remote and local procedure calls over multiplexed streams on one socket. */
public class RPCManagerTest {

    /** the object the server end calls */
    public static class Target {
        public String concat(String a, String b) throws InterruptedException {
            // The argument "slow" sleeps 500 ms, so callsOnOneSocketRunSideBySide can show that a
            // second call is not held up behind it.
            if (a.equals("slow")) {
                Thread.sleep(500);
            }
            return a + b;
        }
        /**
         * echo is mapped with one declared Map parameter and a trailing true. The test expects
         * context to carry the caller's CLIENT_IP, which is copied into the result under "client".
         */
        public Map echo(Map m, Map context) {
            Map result = new HashMap(m);
            result.put("client", context.get("CLIENT_IP"));
            return result;
        }
    }

    private ServerSocket listener;
    private Socket client;
    private StreamBundle clientBundle;
    private RPCManager clientRpc;

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port and the socket binds to loopback only. The client's connect
        // below can complete before accept runs, because the backlog queues it.
        listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try {
                    // Only one connection is accepted per test. Any exception, including the one
                    // raised when close shuts the listener, is dropped.
                    serve(listener.accept());
                } catch (Exception ignored) {
                }
            }
        }.start();
        client = new Socket("127.0.0.1", listener.getLocalPort());
        clientBundle = new StreamBundle(client);
        NodeFactory nodes = new NodeFactory();
        // The client's RPCManager gets no function mappings, since it only sends calls.
        clientRpc = new RPCManager(new RuntimeAPIDomainMapper(nodes), nodes);
    }

    private static void serve(Socket socket) throws Exception {
        NodeFactory nodes = new NodeFactory();
        IDomainMapper mapper = new RuntimeAPIDomainMapper(nodes);
        Target target = new Target();
        mapper.addFunctionMapping("concat", target, "concat", new Class[] {String.class, String.class});
        mapper.addFunctionMapping("echo", target, "echo", new Class[] {Map.class}, true);
        final RPCManager rpc = new RPCManager(mapper, nodes);
        MuxTransportManager manager = MuxTransportManager.getManager(new StreamBundle(socket), 1);
        manager.addMuxTransportListener(new MuxTransportListener() {
            // Each stream is served on its own thread, so a slow call blocks neither this callback
            // nor other streams; the stream is closed after the reply.
            public void streamOpen(MuxTransportManager m, final StreamBundle stream) {
                new Thread() {
                    public void run() {
                        try {
                            rpc.invokeLocalProcedure(stream);
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }.start();
            }
            public void streamClose(MuxTransportManager m, StreamBundle s) {}
            public void transportFailure(MuxTransportManager m, Exception e) {}
            public void socketShutdown(MuxTransportManager m) {}
        });
        // The listener is added before start, so no stream the client opens arrives without a
        // handler.
        manager.start();
    }

    @After
    public void close() throws Exception {
        client.close();
        listener.close();
    }

    private Object call(String function, Object[] args, boolean datagram) throws Exception {
        // The datagram flag is passed straight through; remoteCallsWithAndWithoutOpenMessage
        // exercises both values.
        StreamBundle stream = MuxTransportManager.openMuxStreamBundle(clientBundle, 0, datagram);
        ((BlockingByteArrayInputStream) stream.getInputStream()).setTimeout(5000);
        try {
            return clientRpc.invokeRemoteProcedure(function, args, stream);
        } finally {
            // Closed in finally, so a failed call does not leave the stream open on the shared
            // socket.
            stream.close();
        }
    }

    @Test
    public void remoteCallsWithAndWithoutOpenMessage() throws Exception {
        assertEquals("ab", call("concat", new Object[] {"a", "b"}, false));
        assertEquals("cd", call("concat", new Object[] {"c", "d"}, true));
    }

    @Test
    public void nestedMapsAndSetsAndTheConnectionContext() throws Exception {
        Map props = new HashMap();
        props.put("email", new HashSet(Arrays.asList(new String[] {"a@example.com", "b@example.com"})));
        Map request = new HashMap();
        request.put("CT_USER_PROPERTIES", props);
        request.put("count", Integer.valueOf(3));
        request.put("names", new HashSet(Arrays.asList(new String[] {"x"})));
        Properties settings = new Properties();   // a Map only through its superclass
        settings.setProperty("mode", "anon");
        request.put("settings", settings);
        String big = new String(new char[200000]).replace('\0', 'x');   // more than one read of the transport
        request.put("big", big);

        Map result = (Map) call("echo", new Object[] {request}, true);
        assertEquals(props, result.get("CT_USER_PROPERTIES"));
        assertEquals(settings, result.get("settings"));
        assertEquals(big, result.get("big"));
        assertEquals(Integer.valueOf(3), result.get("count"));
        // For names, only the Set interface is checked, not the concrete class that comes back.
        assertTrue(result.get("names") instanceof Set);
        assertEquals("127.0.0.1", result.get("client"));
    }

    @Test
    public void callsOnOneSocketRunSideBySide() throws Exception {
        // A one-element array lets the anonymous thread hand back either the result or the
        // exception.
        final Object[] slow = new Object[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    slow[0] = call("concat", new Object[] {"slow", "!"}, true);
                } catch (Exception e) {
                    slow[0] = e;
                }
            }
        };
        t.start();
        // The 100 ms head start lets the slow call reach its server-side sleep before the fast
        // call is sent.
        Thread.sleep(100);
        long start = System.currentTimeMillis();
        assertEquals("fast", call("concat", new Object[] {"fa", "st"}, true));
        // 400 ms is under the slow call's 500 ms sleep, so passing means the fast call was not
        // queued behind it.
        assertTrue(System.currentTimeMillis() - start < 400);
        t.join();
        // If the slow call threw, slow[0] holds the exception and this equality fails with it in
        // the message.
        assertEquals("slow!", slow[0]);
    }

    @Test
    public void unknownFunctionComesBackAsServerError() throws Exception {
        // A failure comes back as a Map result carrying EXCEPTION_TYPE and EXCEPTION_MESSAGE
        // rather than as a thrown exception.
        Map result = (Map) call("nosuch", new Object[] {"a"}, true);
        assertEquals("SERVER_ERROR", result.get("EXCEPTION_TYPE"));
        assertTrue(((String) result.get("EXCEPTION_MESSAGE")).contains("NoSuchMappingException"));
    }

    @Test
    public void aReadReturnsTheBytesThereAreWithoutWaitingForMore() throws Exception {
        BlockingByteArrayInputStream in = new BlockingByteArrayInputStream(2000);
        in.addData("abc".getBytes("US-ASCII"));
        // Three bytes are present and 100 are asked for; read returns the 3 at once instead of
        // waiting for the rest.
        assertEquals(3, in.read(new byte[100], 0, 100));
    }
}
