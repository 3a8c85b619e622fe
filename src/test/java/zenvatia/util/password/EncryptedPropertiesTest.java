/*
 * Tests EncryptedProperties files written under the conf directory and read back through
 * Configurator.loadEncryptedProperties. The master password comes either from a password file or
 * from lines typed on System.in. streams remembers System.in and System.out and swaps System.out
 * for a buffer so prompts can be checked; restore puts both back after each test. type must run
 * before each step that prompts, since it replaces System.in with the lines to be read. newStore
 * writes a store with two properties after feeding one mismatched pair of passwords and then a
 * matching pair.
 */
package zenvatia.util.password;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zenvatia.runtime.StandIns;
import zenvatia.util.conf.ConfigurationException;
import zenvatia.util.conf.Configurator;

/** The encrypted configuration store; typed passwords come from this test's standard input. */
public class EncryptedPropertiesTest {
    private InputStream stdin;
    private PrintStream stdout;
    private ByteArrayOutputStream printed;
    private File conf;

    @Before
    public void streams() throws Exception {
        stdin = System.in;
        stdout = System.out;
        printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        conf = new File(StandIns.ctHome(), "conf");
    }

    @After
    public void restore() {
        System.setIn(stdin);
        System.setOut(stdout);
    }

    private static void type(String lines) {
        System.setIn(new ByteArrayInputStream(lines.getBytes()));
    }

    private File newStore(String name, String password) throws Exception {
        File file = new File(conf, name);
        // Deleted first, so no store from an earlier run remains under that name.
        file.delete();
        EncryptedProperties store = new EncryptedProperties(file);
        store.setProperty("db.password", "s3cret");
        store.setProperty("port", "7000");
        // The first pair, first and mismatch, differ, so save prompts again and takes the second
        // pair.
        type("first\nmismatch\n" + password + "\n" + password + "\n");   // a mismatch asks again
        store.save();
        return file;
    }

    private static Configurator configurator(String settings) throws Exception {
        StandIns.writeConf("enc.conf", settings);
        Configurator c = new Configurator();
        c.initialize("enc.conf");
        // The encrypted properties are loaded after initialize, into the same Configurator as the
        // plain settings.
        c.loadEncryptedProperties();
        return c;
    }

    @Test
    public void saveThenLoadWithAPasswordFile() throws Exception {
        File file = newStore("store.enc", "\u00f6pen sesame");   // typed as the platform encodes it
        assertTrue(printed.toString().contains("password not matched"));
        StandIns.writeConf("pw.properties", "cleartrust.configuration.encrypted_store.password=\\u00f6pen sesame\n");
        Configurator c = configurator("plain=yes\ncleartrust.configuration.encrypted_store=store.enc\n" +
                                      "cleartrust.configuration.encrypted_store.password_file=pw.properties\n");
        assertEquals("s3cret", c.getStringProperty("db.password"));
        // Values are stored as strings; getIntProperty parses "7000".
        assertEquals(7000, c.getIntProperty("port"));
        assertEquals("yes", c.getStringProperty("plain"));
        // ISO-8859-1 maps every byte to one char, so the check looks at the raw bytes of the file.
        String raw = new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
        assertFalse(raw.contains("s3cret"));
    }

    @Test
    public void loadWithATypedPassword() throws Exception {
        File file = newStore("typed.enc", "typed pw");
        // Opened with the password it was saved with.
        EncryptedProperties store = new EncryptedProperties(file, "typed pw");
        store.setProperty("db.password", "lost");
        type("");   // no new password: the save fails and leaves the stored file as it was
        try {
            store.save();
            fail();
        } catch (IOException expected) {
        }
        // No password file is set, so loading prompts for the master password and reads this line.
        type("typed pw\n");
        Configurator c = configurator("cleartrust.configuration.encrypted_store=typed.enc\n");
        assertEquals("s3cret", c.getStringProperty("db.password"));
        assertTrue(printed.toString().contains("Enter master startup password"));
    }

    @Test
    public void passwordFileWithoutThePassword() throws Exception {
        newStore("nopw.enc", "pw");
        StandIns.writeConf("empty.properties", "other=1\n");
        try {
            configurator("cleartrust.configuration.encrypted_store=nopw.enc\n" +
                         "cleartrust.configuration.encrypted_store.password_file=empty.properties\n");
            fail();
        } catch (ConfigurationException expected) {
            // The exception names the key that the password file lacks.
            assertEquals("cleartrust.configuration.encrypted_store.password", expected.getKey());
        }
    }

    @Test
    public void olderDESFormat() throws Exception {
        File file = new File(conf, "old.enc");
        // This second store is used only for getCipher, which prompts for the password twice.
        EncryptedProperties writer = new EncryptedProperties(new File(conf, "unused.enc"));
        type("old pw\nold pw\n");
        Cipher des = writer.getCipher(Cipher.ENCRYPT_MODE);
        Properties props = new Properties();
        props.setProperty("legacy", "value");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        // Writes plain Properties as a SealedObject made with that cipher; loading the store is
        // expected to convert it.
        out.writeObject(new SealedObject(props, des));
        out.close();

        type("old pw\n");   // asked again to confirm the old password
        EncryptedProperties store = new EncryptedProperties(file, "old pw");
        assertEquals("value", store.getProperty("legacy"));
        // The conversion is reported on standard output.
        assertTrue(printed.toString().contains("Converting old configuration file"));
    }
}
