/*
 * Tests SSL client and server sockets built by SocketFactory from a Configurator or a
 * ServerDescriptor, keystores loaded by KeyStoreFactory, and calls through APIFactory to a server
 * started by StandIns. keystores copies the PKCS12 test files into conf/ssl under StandIns.ctHome
 * once before all tests, since keyStore and the settings name them by paths under that directory.
 * connect runs one handshake between two factories on a loopback port. It hands back both
 * StreamBundles and the client socket, or the exception, so tests can inspect the socket context
 * and the negotiated suite. Other tests cover missing settings, configured suites, forced
 * anonymous mode, timed connects, and the cipher and trust rules.
 */
package zenvatia.util.net;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvatia.authserver.StandInAuthServer;
import zenvatia.runtime.APIFactory;
import zenvatia.runtime.RuntimeAPI;
import zenvatia.runtime.RuntimeAPIException;
import zenvatia.runtime.ServerDescriptor;
import zenvatia.runtime.StandIns;
import zenvatia.util.conf.Configurator;
import zenvatia.util.io.SocketContextMap;
import zenvatia.util.io.StreamBundle;
import zenvatia.util.keystore.KeyStoreFactory;

/**
 * SSL connections (anonymous and mutually authenticated), socket factories from
 * configuration and keystores. Runs with -Djava.security.properties=stubs/tls-legacy.security.
 */
public class SSLTest {
    /**
     * Mode auth settings name a CA keystore and a private keystore with its own key passphrase.
     * missingKeystoreSettingsAreReportedToTheCaller cuts this text at the first private setting.
     */
    private static final String AUTH_SETTINGS =
        "cleartrust.net.ssl.use=auth\n" +
        "cleartrust.net.ssl.ca.keystore_file=ssl/ca.p12\n" +
        "cleartrust.net.ssl.ca.keystore_type=PKCS12\n" +
        "cleartrust.net.ssl.ca.keystore_passphrase=secret\n" +
        "cleartrust.net.ssl.private.keystore_file=ssl/server.p12\n" +
        "cleartrust.net.ssl.private.keystore_type=PKCS12\n" +
        "cleartrust.net.ssl.private.keystore_passphrase=secret\n" +
        "cleartrust.net.ssl.private.key_passphrase=secret\n";

    @BeforeClass
    public static void keystores() throws Exception {
        File ssl = new File(new File(StandIns.ctHome(), "conf"), "ssl");
        ssl.mkdirs();
        String[] names = {"ca.p12", "server.p12", "client.p12", "rogue.p12"};
        for (int i = 0; i < names.length; i++) {
            // REPLACE_EXISTING lets a rerun overwrite copies left by an earlier run.
            Files.copy(new File("src/test/resources/ssl", names[i]).toPath(), new File(ssl, names[i]).toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static KeyStore keyStore(String name) {
        // The second argument is the provider name, left null here, where keyStores passes SUN.
        return KeyStoreFactory.getKeyStore("PKCS12", null, "ssl/" + name, "secret");
    }

    private static void assertCallsWork(RuntimeAPI api) throws Exception {
        // Both calls use one connection, which is closed in finally even when an assertion fails.
        try {
            assertEquals("AUTHENTICATION_SUCCEEDED",
                         api.authenticate(StandIns.user("alice", "wonderland")).get("RETURN_CODE"));
            assertTrue(api.isUserInGroup(StandIns.user("bob", null), "staff"));
        } finally {
            api.close();
        }
    }

    @Test
    public void anonymousSSL() throws Exception {
        StandInAuthServer server = StandIns.start("cleartrust.net.ssl.use=anon");
        try {
            // SSL mode 1 with no keystores connects to a server set to anon.
            assertCallsWork(APIFactory.createAuthServerConnection(new ServerDescriptor("127.0.0.1", server.getPort(), 1)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void mutualAuthentication() throws Exception {
        StandInAuthServer server = StandIns.start(AUTH_SETTINGS);
        try {
            // Mode 2 gives the client the CA keystore, its own keystore, the key alias and the key
            // passphrase.
            assertCallsWork(APIFactory.createAuthServerConnection(new ServerDescriptor("127.0.0.1", server.getPort(), 2,
                keyStore("ca.p12"), keyStore("client.p12"), "mykey", "secret")));

            // the keystore and passphrase given as options turn an SSL descriptor into mode 2
            Map options = new HashMap();
            options.put("SC_KEYSTORE", keyStore("client.p12"));
            options.put("SC_PASSPHRASE", "secret".toCharArray());
            // The descriptor is built as mode 1 with no client keystore. The SC_KEYSTORE and
            // SC_PASSPHRASE options supply one, and the call switches sd to mode 2, as asserted
            // below.
            ServerDescriptor sd = new ServerDescriptor("127.0.0.1", server.getPort(), 1,
                keyStore("ca.p12"), null, "mykey", null);
            assertCallsWork(APIFactory.createAuthServerConnection(options, sd));
            assertEquals(2, sd.getSSLMode());

            try {
                // The connection with rogue.p12 as the client keystore is expected to fail with
                // RuntimeAPIException.
                APIFactory.createAuthServerConnection(new ServerDescriptor("127.0.0.1", server.getPort(), 2,
                    keyStore("ca.p12"), keyStore("rogue.p12"), "mykey", "secret"));
                fail("a client without a trusted certificate got in");
            } catch (RuntimeAPIException expected) {
            }
        } finally {
            server.stop();
        }
    }

    private static Configurator configurator(String name, String settings) throws Exception {
        // The settings are written to a file of that name, which initialize then loads.
        StandIns.writeConf(name, settings);
        Configurator conf = new Configurator();
        conf.initialize(name);
        return conf;
    }

    /** connects a client socket to the server socket; the handshake's two StreamBundles, or the failure */
    private static Object[] connect(SocketFactory serverFactory, SocketFactory clientFactory) throws Exception {
        // Port 0 on loopback. accept runs on its own thread because the handshake needs both ends
        // active at once.
        final ServerSocket listener = serverFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final Object[] serverEnd = new Object[1];
        Thread accept = new Thread() {
            public void run() {
                try {
                    // Server-side failures are stored, not thrown, so the caller finds them in the
                    // first slot of the result.
                    serverEnd[0] = new StreamBundle(listener.accept());
                } catch (Exception e) {
                    serverEnd[0] = e;
                }
            }
        };
        accept.start();
        try {
            Socket client = clientFactory.createSocket("127.0.0.1", listener.getLocalPort(), 5000L);
            StreamBundle clientEnd = new StreamBundle(client);
            // Joined before returning, so serverEnd[0] is set when it is read.
            accept.join();
            return new Object[] {serverEnd[0], clientEnd, client};
        } catch (Exception e) {
            // A client-side failure returns a one-element array holding the exception.
            return new Object[] {e};
        } finally {
            // The bounded join keeps a stuck accept from hanging the test after a client failure;
            // the listener is then closed.
            accept.join(5000);
            listener.close();
        }
    }

    @Test
    public void peerCertificatesReachTheContext() throws Exception {
        SocketFactory server = SocketFactory.createFromConfigurator(configurator("auth.conf", AUTH_SETTINGS));
        // Port 1 is never connected to, because connect creates sockets with the listener's own
        // port.
        SocketFactory client = SocketFactory.createFromDescriptor(new ServerDescriptor("127.0.0.1", 1, 2,
            keyStore("ca.p12"), keyStore("client.p12"), "mykey", "secret"));
        Object[] ends = connect(server, client);
        Map serverContext = ((StreamBundle) ends[0]).getContext();
        // Each end's context holds the other peer's certificate subject under CLIENT_PRINCIPAL:
        // the server sees the client, and the client sees the server.
        assertTrue(serverContext.get(SocketContextMap.CLIENT_PRINCIPAL).toString().contains("CN=client"));
        assertTrue(((Object[]) serverContext.get(SocketContextMap.CLIENT_CERTIFICATE)).length > 0);
        Map clientContext = ((StreamBundle) ends[1]).getContext();
        assertTrue(clientContext.get(SocketContextMap.CLIENT_PRINCIPAL).toString().contains("CN=server"));
        String suite = ((SSLSocket) ends[2]).getSession().getCipherSuite();
        assertFalse(suite, suite.matches(".*(RC4|_DES_|EXPORT).*"));   // no broken suite for authenticated peers
        ((Socket) ends[2]).close();
    }

    @Test
    public void missingKeystoreSettingsAreReportedToTheCaller() throws Exception {
        // mode 2 alone, then mode 2 with the CA keystore but without the private one
        String[] settings = {"cleartrust.net.ssl.use=auth\n",
                             AUTH_SETTINGS.substring(0, AUTH_SETTINGS.indexOf("cleartrust.net.ssl.private."))};
        // missing[i] is the setting the error for settings[i] must name: the CA keystore file when
        // only the mode is given, and the private keystore file when the CA part is present.
        String[] missing = {"cleartrust.net.ssl.ca.keystore_file", "cleartrust.net.ssl.private.keystore_file"};
        for (int i = 0; i < settings.length; i++) {
            try {
                SocketFactory.createFromConfigurator(configurator("incomplete.conf", settings[i]));
                fail();
            } catch (java.io.IOException expected) {
                assertTrue(expected.getMessage().contains(missing[i]));
            }
        }
    }

    @Test
    public void configuredCipherSuitesAndForcedAnonymous() throws Exception {
        // An anonymous suite that fits the anon mode configured next; the server factory must
        // enable exactly this one suite.
        String suite = "SSL_DH_anon_WITH_3DES_EDE_CBC_SHA";
        SSLSocketFactory configured = (SSLSocketFactory) SocketFactory.createFromConfigurator(
            configurator("suites.conf", "cleartrust.net.ssl.use=anon\ncleartrust.net.ssl.cipher_suites=" + suite));
        assertArrayEquals(new String[] {suite}, configured.getEnabledCipherSuites());
        // A mode 1 descriptor gives an anonymous client.
        SocketFactory anonClient = SocketFactory.createFromDescriptor(new ServerDescriptor("127.0.0.1", 1, 1));
        Object[] ends = connect(configured, anonClient);
        assertEquals(suite, ((SSLSocket) ends[2]).getSession().getCipherSuite());
        ((Socket) ends[2]).close();

        Configurator auth = configurator("auth.conf", AUTH_SETTINGS);
        // With the auth settings, true lets the server accept the anonymous client. With false the
        // same handshake fails, and connect returns the exception in the first slot.
        ends = connect(SocketFactory.createFromConfigurator(auth, true), anonClient);
        assertTrue(ends[0] instanceof StreamBundle);
        ((Socket) ends[2]).close();
        assertTrue(connect(SocketFactory.createFromConfigurator(auth, false), anonClient)[0] instanceof Exception);
    }

    @Test
    public void keyStores() throws Exception {
        assertTrue(keyStore("client.p12").isKeyEntry("mykey"));
        // The provider is named here, and the CA store holds the client certificate as a trusted
        // entry.
        KeyStore sun = KeyStoreFactory.getKeyStore("PKCS12", "SUN", "ssl/ca.p12", "secret");
        assertTrue(sun.isCertificateEntry("client"));
        File absolute = new File(new File(StandIns.ctHome(), "conf"), "ssl/server.p12");
        // An absolute path is accepted as well as one under the conf directory.
        assertTrue(KeyStoreFactory.getKeyStore("PKCS12", null, absolute.getPath(), "secret").isKeyEntry("mykey"));
        try {
            // A missing file raises an Error rather than an exception, and its message names the
            // file.
            KeyStoreFactory.getKeyStore("PKCS12", null, "ssl/missing.p12", "secret");
            fail();
        } catch (Error expected) {
            assertTrue(expected.getMessage().contains("missing.p12"));
        }
    }

    @Test
    public void timedConnect() throws Exception {
        // A plain server socket that never answers at the SSL level, so the client's handshake
        // waits for the 500 ms limit.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        SocketFactory ssl = SocketFactory.createFromDescriptor(new ServerDescriptor("127.0.0.1", 1, 1));
        long start = System.currentTimeMillis();
        try {
            ssl.createSocket("127.0.0.1", silent.getLocalPort(), 500L);   // the handshake gets no answer
            fail();
        } catch (NotConnectedYetException expected) {
            // The wait ends as NotConnectedYetException within 3 s of starting.
            assertTrue(System.currentTimeMillis() - start < 3000);
        } finally {
            silent.close();
        }
        try {
            // The listener was closed above, so the cleartext connect fails with a plain
            // IOException instead of NotConnectedYetException.
            SocketFactory.createCleartextFactory().createSocket("127.0.0.1", silent.getLocalPort(), 500L);
            fail();
        } catch (java.io.IOException expected) {
            assertFalse(expected instanceof NotConnectedYetException);
        }
    }

    @Test
    public void cipherAndTrustRules() throws Exception {
        // Of the three suites, only the RSA one is kept; the anon and NULL suites are removed.
        assertArrayEquals(new String[] {"SSL_RSA_WITH_RC4_128_MD5"}, SSLSocketFactory.stripReallyInsecureCiphers(
            new String[] {"SSL_DH_anon_WITH_RC4_128_MD5", "SSL_RSA_WITH_RC4_128_MD5", "SSL_RSA_WITH_NULL_MD5"}));
        // A null list gives an empty array.
        assertEquals(0, SSLSocketFactory.stripReallyInsecureCiphers(null).length);

        IBMAnonTrustManager anon = new IBMAnonTrustManager();
        // Anonymous and unknown auth types pass with no certificates, while RSA raises
        // CertificateException.
        anon.checkServerTrusted(new X509Certificate[0], "DH_anon");
        anon.checkServerTrusted(new X509Certificate[0], "UNKNOWN");
        try {
            anon.checkServerTrusted(new X509Certificate[0], "RSA");
            fail();
        } catch (CertificateException expected) {
        }
    }
}
