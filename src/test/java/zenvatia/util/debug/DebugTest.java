/*
 * Runs Run's main in a new JVM through run, which passes the log path as DEBUG_FILE plus any extra
 * -D options. run returns the child's merged output after checking that it exits with 0. With
 * DEBUG=cache:ssl the log must hold the start header and only the messages of the listed
 * facilities, and the output must name the log path. Without DEBUG, nothing is printed and no log
 * file appears. Each case gets its own JVM so that its system properties differ from the other
 * case.
 */
package zenvatia.util.debug;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Debug output, in a JVM of its own started with or without DEBUG. */
public class DebugTest {

    /** what the child JVM runs */
    public static class Run {
        public static void main(String[] args) {
            Debug.start("Debug Test", "1.2.3");
            Debug.println("cache", "message for cache");
            Debug.println("dal_pool", "message for dal_pool");
            Debug.println("message for the default facility");
            // The null value checks that printMap writes "null" for it instead of failing.
            Map unset = new HashMap();
            unset.put("unset key", null);
            Debug.printMap("cache", unset);
            // Flushed before main returns, because the parent reads the log file only after the
            // child has ended.
            Debug.flush();
        }
    }

    private static String run(String[] properties, File log) throws Exception {
        List command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-DDEBUG_FILE=" + log.getPath()}));
        // Extra -D options go after the fixed ones and before the class name, because java treats
        // anything after the main class as program arguments.
        command.addAll(Arrays.asList(properties));
        command.add(Run.class.getName());
        // stderr is merged into stdout so one read collects everything. Reading to end of stream
        // before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        return output;
    }

    @Test
    public void activeFacilitiesOnly() throws Exception {
        File log = File.createTempFile("debug", ".log");
        String output = run(new String[] {"-DDEBUG=cache:ssl"}, log);
        assertTrue(output.contains("Writing debug log to " + log.getPath()));
        String text = new String(Files.readAllBytes(log.toPath()));
        // The log must begin with the name and then the version given to Debug.start, each on a
        // line starting with "# ".
        assertTrue(text.startsWith("# Debug Test\n# 1.2.3\n"));
        assertTrue(text.contains("# Active Debug Facilities: "));
        assertTrue(text.contains("[cache]"));
        assertTrue(text.contains("message for cache"));
        assertTrue(text.contains("unset key: null"));
        // dal_pool and the default facility are not in cache:ssl, so their messages must be
        // absent.
        assertFalse(text.contains("message for dal_pool"));
        assertFalse(text.contains("message for the default facility"));
        log.delete();
    }

    @Test
    public void nothingWithoutDebug() throws Exception {
        File log = File.createTempFile("debug", ".log");
        // The temp file is deleted first, so the exists check at the end shows that the child
        // created nothing.
        log.delete();
        assertEquals("", run(new String[0], log));
        assertFalse(log.exists());
    }
}
