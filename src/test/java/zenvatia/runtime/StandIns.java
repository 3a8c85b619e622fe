package zenvatia.runtime;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import zenvatia.authserver.StandInAuthServer;

/** Starts stand-in Auth Servers for the tests, on 127.0.0.1 and a free port, under a temporary CT_HOME. */
public class StandIns {
    /**
     * Both fields are static and are changed only inside the synchronized ctHome() and start();
     * writeConf reaches ctHome only through ctHome().
     */
    private static File ctHome;
    private static int count;

    /** the temporary CT_HOME, made once per test run */
    public static synchronized File ctHome() throws IOException {
        // The directory is created once per JVM; later calls return it and leave CT_HOME as it is,
        // even if a test has changed the property meanwhile.
        if (ctHome == null) {
            ctHome = Files.createTempDirectory("ct_home").toFile();
            new File(ctHome, "conf").mkdir();
            System.setProperty("CT_HOME", ctHome.getPath());
        }
        return ctHome;
    }

    /** writes a file under CT_HOME/conf */
    public static File writeConf(String name, String text) throws IOException {
        File f = new File(new File(ctHome(), "conf"), name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    /** starts a stand-in with the sample data of stubs/conf/authserver.conf, a free port and the extra settings */
    public static synchronized StandInAuthServer start(String extraSettings) throws Exception {
        // The sample is read from a path relative to the working directory. The replace matches
        // only the exact text "cleartrust.aserver.port=5601".
        String sample = new String(Files.readAllBytes(Paths.get("stubs/conf/authserver.conf")), "UTF-8");
        // The counter makes each file name unique, such as authserver-1.conf and then
        // authserver-2.conf, so one server's config never overwrites another's.
        String name = "authserver-" + (++count) + ".conf";
        writeConf(name, sample.replace("cleartrust.aserver.port=5601", "cleartrust.aserver.port=0") + "\n" + extraSettings);
        return new StandInAuthServer(name).start();
    }

    public static StandInAuthServer start() throws Exception {
        return start("");
    }

    public static Map user(String id, String password) {
        Map user = new HashMap();
        user.put("SC_USER_ID", id);
        // A null password leaves SC_PASSWORD out, so the map then holds only the user id.
        if (password != null) {
            user.put("SC_PASSWORD", password);
        }
        return user;
    }

    public static Map webResource(String uri) {
        Map resource = new HashMap();
        resource.put("TYPE", "WEB_RESOURCE");
        resource.put("WEB_SERVER_NAME", "www.example.com");
        resource.put("URI", uri);
        return resource;
    }

    public static Map appFunction(String application, String function) {
        Map resource = new HashMap();
        resource.put("TYPE", "APP_FUNCTION");
        resource.put("APPLICATION_NAME", application);
        resource.put("FUNCTION_NAME", function);
        return resource;
    }
}
