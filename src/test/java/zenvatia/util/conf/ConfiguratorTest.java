/*
 * Tests Configurator. It locates files under CT_HOME/conf, falls back to CT_ROOT, and lets
 * CONF_FILE replace the requested name. The tests also cover its typed getters, errors that carry
 * the key, value and reason, default-taking getters that warn on standard error for bad values but
 * stay silent for missing keys, and the getters that read system properties. @BeforeClass writes
 * three files into the shared StandIns CT_HOME. Tests that change CT_HOME, CT_ROOT, CONF_FILE or
 * test.* restore them in finally blocks because those properties are JVM-wide.
 */
package zenvatia.util.conf;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import netscape.ldap.util.DN;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvatia.runtime.StandIns;
import zenvatia.util.date.TimeInterval;

public class ConfiguratorTest {
    private static String home;

    @BeforeClass
    public static void files() throws Exception {
        home = StandIns.ctHome().getPath();
        // "name = server one " must come back as "server one", with the spaces around the key and
        // value trimmed. extra.file names extra.conf, whose port=5602 must win when it is loaded.
        StandIns.writeConf("main.conf",
            "name = server one \n" +
            "port=5601\nbad.int=56x\n" +
            "big=12345678901\nratio=0.75\n" +
            "flag=Yes\noff=false\nbad.flag=maybe\n" +
            "hosts=a, b ,c\nroutes=a:1,b:2:3\nbad.routes=a:1,b\n" +
            "period=1 h 30 m\nbad.period=ten minutes\n" +
            "ssl=AUTH\nbad.ssl=strong\n" +
            "admins=cn=admin,o=example;uid=joe,ou=people,o=example\n" +
            "extra.file=extra.conf\n");
        StandIns.writeConf("extra.conf", "extra.key=from extra\nport=5602\n");
        StandIns.writeConf("other.conf", "name=other\n");
    }

    private static Configurator load(String file) throws Exception {
        Configurator conf = new Configurator();
        conf.initialize(file);
        return conf;
    }

    /** runs the call and returns what it wrote to standard error */
    private static String stderrOf(Runnable call) {
        // Swaps System.err for an autoflushing buffer and restores it in finally even if the call
        // throws; because System.err is global, two of these must not run at once.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            call.run();
        } finally {
            System.setErr(err);
        }
        return buf.toString();
    }

    @Test
    public void filesUnderCtHome() throws Exception {
        Configurator conf = load("main.conf");
        assertEquals(home + File.separator + "conf" + File.separator + "main.conf", conf.getPropertiesFileName());
        assertEquals("server one", conf.getStringProperty("name"));

        Configurator withExtra = new Configurator();
        // The second argument names the key whose value is another file to load; that file's
        // settings must override main.conf's, giving port 5602 instead of 5601.
        withExtra.initialize("main.conf", "extra.file");
        assertEquals("from extra", withExtra.getStringProperty("extra.key"));
        assertEquals(5602, withExtra.getIntProperty("port"));

        System.setProperty("CONF_FILE", "other.conf");
        try {
            assertEquals("other", load("main.conf").getStringProperty("name"));
        } finally {
            System.clearProperty("CONF_FILE");
        }

        // With CT_HOME cleared, CT_ROOT must serve in its place; with neither property set,
        // loading must fail with key CT_HOME.
        System.clearProperty("CT_HOME");
        System.setProperty("CT_ROOT", home);
        try {
            assertEquals("server one", load("main.conf").getStringProperty("name"));
            System.clearProperty("CT_ROOT");
            try {
                load("main.conf");
                fail();
            } catch (ConfigurationException expected) {
                assertEquals("CT_HOME", expected.getKey());
            }
        } finally {
            System.clearProperty("CT_ROOT");
            System.setProperty("CT_HOME", home);
        }
        try {
            load("none.conf");
            fail();
        } catch (ConfigurationException expected) {
            assertTrue(expected.getValue().endsWith("none.conf"));
        }
    }

    @Test
    public void typedGetters() throws Exception {
        Configurator conf = load("main.conf");
        assertEquals(5601, conf.getIntProperty("port"));
        // 12345678901 exceeds the int range, so this value can only be read with the long getter.
        assertEquals(12345678901L, conf.getLongProperty("big"));
        assertEquals(0.75f, conf.getFloatProperty("ratio"), 0.0f);
        assertTrue(conf.getBooleanProperty("flag"));
        assertFalse(conf.getBooleanProperty("off"));
        // "a, b ,c" must split on commas and trim each item.
        assertEquals(Arrays.asList(new String[] {"a", "b", "c"}), conf.getListProperty("hosts"));
        List routes = conf.getNestedListProperty("routes");
        // In "a:1,b:2:3" commas separate entries and colons separate the items within an entry,
        // and the entries may differ in length, so entry 1 is [b, 2, 3].
        assertEquals(Arrays.asList(new String[] {"b", "2", "3"}), routes.get(1));
        // "1 h 30 m" is 3600 + 1800 = 5400.
        assertEquals(5400, conf.getTimeProperty("period").getTime());
        // The order clear/anon/auth gives clear 0, anon 1 and auth 2, so AUTH reads as 2; the
        // warning below prints default 1 as anon.
        assertEquals(2, conf.getSSLProperty("ssl"));
        // The allowed list is matched case-insensitively, but the value is returned as written.
        assertEquals("AUTH", conf.getStringProperty("ssl", new String[] {"clear", "auth"}));
        DN[] admins = conf.getDNList("admins", ";");
        assertEquals(2, admins.length);
        // The ";" separator splits admins into two DNs; the second, uid=joe,ou=people,o=example,
        // has three RDNs.
        assertEquals(3, admins[1].countRDNs());
    }

    @Test
    public void missingAndBadValues() throws Exception {
        final Configurator conf = load("main.conf");
        try {
            conf.getIntProperty("nothing");
            fail();
        } catch (ConfigurationException expected) {
            assertEquals("nothing", expected.getKey());
            assertTrue(expected.getMessage().contains("main.conf"));
        }
        // The index selects the getter for each key; fail(failing[i]) names any key that did not
        // throw, and each error must carry the key asked for, including the missing "nothing" read
        // as a list.
        String[] failing = {"bad.int", "bad.flag", "bad.routes", "bad.period", "bad.ssl", "nothing"};
        for (int i = 0; i < failing.length; i++) {
            try {
                switch (i) {
                    case 0: conf.getIntProperty(failing[i]); break;
                    case 1: conf.getBooleanProperty(failing[i]); break;
                    case 2: conf.getNestedListProperty(failing[i]); break;
                    case 3: conf.getTimeProperty(failing[i]); break;
                    case 4: conf.getSSLProperty(failing[i]); break;
                    default: conf.getListProperty(failing[i]);
                }
                fail(failing[i]);
            } catch (ConfigurationException expected) {
                assertEquals(failing[i], expected.getKey());
            }
        }
        // This block has no fail(), so it checks the reason only if a throw happens.
        try {
            conf.getSSLProperty("bad.ssl");
        } catch (ConfigurationException expected) {
            assertTrue(expected.getReason().endsWith("clear/anon/auth"));
        }
        try {
            // "AUTH" is not in {clear}, so the value must be rejected.
            conf.getStringProperty("ssl", new String[] {"clear"});
            fail();
        } catch (ConfigurationException expected) {
        }

        // The Runnable fills an array because an anonymous class can only assign into a final
        // local. If the time getter threw, got[4] would hold the exception and the array
        // comparison would fail, so it must return the default.
        final Object[] got = new Object[5];
        String warnings = stderrOf(new Runnable() {
            public void run() {
                got[0] = Integer.valueOf(conf.getIntProperty("bad.int", 7));
                got[1] = Boolean.valueOf(conf.getBooleanProperty("bad.flag", true));
                got[2] = Integer.valueOf(conf.getSSLProperty("bad.ssl", 1));
                got[3] = Long.valueOf(conf.getLongProperty("bad.int", 8L));
                try {
                    got[4] = conf.getTimeProperty("bad.period", new TimeInterval(60));
                } catch (ConfigurationException e) {
                    got[4] = e;
                }
            }
        });
        assertArrayEquals(new Object[] {Integer.valueOf(7), Boolean.TRUE, Integer.valueOf(1), Long.valueOf(8),
                                        new TimeInterval(60)}, got);
        // The warning must name the value, the key and the default, and SSL defaults are printed
        // by name.
        assertTrue(warnings.contains("Invalid value \"56x\" set for parameter bad.int, using default value 7"));
        assertTrue(warnings.contains("bad.ssl, using default value anon"));
        assertTrue(warnings.contains("bad.period"));

        // A missing key with a default must write nothing at all to standard error.
        assertEquals("", stderrOf(new Runnable() {
            public void run() {
                assertEquals(9, conf.getIntProperty("nothing", 9));
                assertEquals("dflt", conf.getStringProperty("nothing", "dflt"));
                assertEquals(0, conf.getSSLProperty("nothing", 0));
            }
        }));
    }

    @Test
    public void systemPropertyGetters() throws Exception {
        // No initialize call is needed here because these getters read only system properties.
        Configurator conf = new Configurator();
        System.setProperty("test.int", "42");
        System.setProperty("test.mode", "Fast");
        System.setProperty("test.bool", "no");
        System.setProperty("test.float", "2.5");
        System.setProperty("test.long", "x");
        try {
            assertEquals(42, conf.getIntSystemProperty("test.int"));
            assertEquals(42, conf.getIntSystemProperty("test.int", new int[] {1, 42}));
            // "Fast" matches "fast" without regard to case and comes back as it was set.
            assertEquals("Fast", conf.getStringSystemProperty("test.mode", new String[] {"slow", "fast"}));
            assertFalse(conf.getBooleanSystemProperty("test.bool"));
            assertEquals(2.5f, conf.getFloatSystemProperty("test.float", new float[] {2.5f}), 0f);
            try {
                // 42 is not in {1, 2}, so the error must carry the raw value "42".
                conf.getIntSystemProperty("test.int", new int[] {1, 2});
                fail();
            } catch (ConfigurationException expected) {
                assertEquals("42", expected.getValue());
            }
            try {
                conf.getLongSystemProperty("test.long");
                fail();
            } catch (ConfigurationException expected) {
                assertEquals("x", expected.getValue());
            }
            try {
                conf.getStringSystemProperty("test.none");
                fail();
            } catch (ConfigurationException expected) {
                assertEquals("test.none", expected.getKey());
            }
        } finally {
            System.clearProperty("test.int");
            System.clearProperty("test.mode");
            System.clearProperty("test.bool");
            System.clearProperty("test.float");
            System.clearProperty("test.long");
        }
    }
}
