/*
 * Stand-in Auth Server. The real Auth Server is not to be had, so this small program answers
 * the runtime API protocol that zenvatia.runtime.AuthServerConnection speaks, with answers
 * computed from the request and from plain data in its settings file, read through the
 * project's Configurator from CT_HOME/conf (a sample is stubs/conf/authserver.conf):
 *
 *   cleartrust.aserver.port=5601                      (0 picks a free port)
 *   cleartrust.net.ssl.use=clear|anon|auth            (and the cleartrust.net.ssl.* keystores)
 *   user.<id>.password=<password>
 *   user.<id>.groups=<group>,<group>
 *   user.<id>.property.<name>=<value>,<value>
 *   protect.web.<web server name><uri>=<user>,@<group>
 *   protect.app.<application>.<function>=<user>,@<group>
 *   map.<domain>.<user>=<mapped name>
 *   fed.<domain>.<IDP|SP>.<user>=<federated name>
 *
 * Each connection is multiplexed by MuxTransportManager; each stream it opens is run on its
 * own thread through RPCManager.invokeLocalProcedure with a RuntimeAPIDomainMapper.
 *
 * Start: java -DCT_HOME=<dir> zenvatia.authserver.StandInAuthServer [settings file name]
 */
package zenvatia.authserver;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import zenvatia.util.conf.Configurator;
import zenvatia.util.io.StreamBundle;
import zenvatia.util.io.mux.MuxTransportListener;
import zenvatia.util.io.mux.MuxTransportManager;
import zenvatia.util.io.rpc.RPCManager;
import zenvatia.util.io.rpc.fope.NodeFactory;
import zenvatia.util.net.SocketFactory;
import zenvatia.util.version.ProtocolVersion;

public class StandInAuthServer implements Runnable {

  private final Configurator myConf;
  private final Properties myData;
  private final ServerSocket myServerSocket;
  private final List mySockets = new ArrayList();
  private final Map myTokens = new HashMap();
  private int myTokenCount = 0;

  public StandInAuthServer(String confFile) throws Exception {
    myConf = new Configurator();
    myConf.initialize(confFile);
    myData = myConf.getProperties();
    SocketFactory factory = SocketFactory.createFromConfigurator(myConf);
    myServerSocket = factory.createServerSocket(myConf.getIntProperty("cleartrust.aserver.port", 0),
                                                50, InetAddress.getLoopbackAddress());
  }

  public static void main(String[] args) throws Exception {
    StandInAuthServer server = new StandInAuthServer(args.length > 0 ? args[0] : "authserver.conf");
    System.out.println("Stand-in Auth Server listening on port " + server.getPort());
    server.run();
  }

  /** starts the server on a thread of its own */
  public StandInAuthServer start() {
    Thread t = new Thread(this, "StandInAuthServer");
    t.setDaemon(true);
    t.start();
    return this;
  }

  public int getPort() {
    return myServerSocket.getLocalPort();
  }

  /** the number of client connections open now */
  public int getConnectionCount() {
    synchronized (mySockets) {
      return mySockets.size();
    }
  }

  /** closes the listening socket and every open connection */
  public void stop() {
    try { myServerSocket.close(); } catch (IOException ignored) {}
    synchronized (mySockets) {
      for (Iterator it = mySockets.iterator(); it.hasNext(); ) {
        try { ((Socket) it.next()).close(); } catch (IOException ignored) {}
      }
    }
  }

  public void run() {
    try {
      while (true) {
        final Socket socket = myServerSocket.accept();
        synchronized (mySockets) {
          mySockets.add(socket);
        }
        new Thread("StandInAuthServer connection") {
          public void run() {
            try {
              serve(socket);
            } catch (IOException e) {
              try { socket.close(); } catch (IOException ignored) {}
            }
          }
        }.start();
      }
    } catch (IOException closed) {
      // stopped
    }
  }

  private void serve(final Socket socket) throws IOException {
    NodeFactory nodeFactory = new NodeFactory();
    RuntimeAPIDomainMapper mapper = new RuntimeAPIDomainMapper(nodeFactory);
    Connection connection = new Connection();
    Method[] methods = Connection.class.getMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getDeclaringClass() == Connection.class) {
        mapper.addFunctionMapping(methods[i].getName(), connection, methods[i].getName(),
                                  methods[i].getParameterTypes());
      }
    }
    final RPCManager rpcManager = new RPCManager(mapper, nodeFactory);

    MuxTransportManager manager = MuxTransportManager.getManager(new StreamBundle(socket), 1);
    manager.addMuxTransportListener(new MuxTransportListener() {
      public void streamOpen(MuxTransportManager aManager, final StreamBundle aStream) {
        new Thread("StandInAuthServer call") {
          public void run() {
            try {
              rpcManager.invokeLocalProcedure(aStream);
            } catch (IOException ignored) {
            } finally {
              try { aStream.close(); } catch (IOException ignored) {}
            }
          }
        }.start();
      }
      public void streamClose(MuxTransportManager aManager, StreamBundle aStream) {}
      public void transportFailure(MuxTransportManager aManager, Exception e) {
        socketShutdown(aManager);
      }
      public void socketShutdown(MuxTransportManager aManager) {
        try { socket.close(); } catch (IOException ignored) {}
        synchronized (mySockets) {
          mySockets.remove(socket);
        }
      }
    });
    manager.start();
  }

  // ------------------------------------------------------------------ data

  private String get(String key) {
    return myData.getProperty(key);
  }

  private static List list(String value) {
    List result = new ArrayList();
    if (value != null) {
      String[] parts = value.split(",");
      for (int i = 0; i < parts.length; i++) {
        if (parts[i].trim().length() > 0) {
          result.add(parts[i].trim());
        }
      }
    }
    return result;
  }

  private static String userOf(Map user) {
    Object id = user.get("SC_USER_ID");
    return (String) ((id != null) ? id : user.get("SC_USER_DN"));
  }

  private boolean exists(String user) {
    return user != null && get("user." + user + ".password") != null;
  }

  /** the user's properties, as a map of sets */
  private Map properties(String user, Set names) {
    Map props = new HashMap();
    String prefix = "user." + user + ".property.";
    for (Iterator it = myData.keySet().iterator(); it.hasNext(); ) {
      String key = (String) it.next();
      if (key.startsWith(prefix) && (names == null || names.contains(key.substring(prefix.length())))) {
        props.put(key.substring(prefix.length()), new HashSet(list(get(key))));
      }
    }
    return props;
  }

  private static String join(List values) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < values.size(); i++) {
      buf.append((i > 0) ? "," : "").append(values.get(i));
    }
    return buf.toString();
  }

  /** the data key that protects a resource */
  private static String protectionKey(Map resource) {
    if ("APP_FUNCTION".equals(resource.get("TYPE"))) {
      return "protect.app." + resource.get("APPLICATION_NAME") + "." + resource.get("FUNCTION_NAME");
    }
    return "protect.web." + resource.get("WEB_SERVER_NAME") + resource.get("URI");
  }

  private static Map result(String key, String value) {
    Map m = new HashMap();
    m.put(key, value);
    return m;
  }

  private static Map error(String type, String message) {
    Map m = result("EXCEPTION_TYPE", type);
    m.put("EXCEPTION_MESSAGE", message);
    return m;
  }

  // ---------------------------------------------------------------- tokens

  /** keeps the contents under a new token string */
  private synchronized String storeToken(String oldToken, Map contents) {
    contents.remove("SC_GET_TOKEN_CONTENTS");
    if (oldToken != null) {
      myTokens.remove(oldToken);
    }
    String token = "T" + getPort() + "-" + (++myTokenCount) + "-" + Long.toHexString(System.nanoTime());
    myTokens.put(token, contents);
    return token;
  }

  private synchronized Map tokenContents(String token) {
    Map contents = (Map) myTokens.get(token);
    return (contents == null) ? null : new HashMap(contents);
  }

  /** the answer to a token call: the new token, with its contents when they were asked for */
  private Map tokenResult(String token, Map contents, boolean withContents) {
    Map m = withContents ? new HashMap(contents) : new HashMap();
    m.put("RESULT", token);
    return m;
  }

  private static void touch(Map contents) {
    String now = Long.toString(System.currentTimeMillis());
    if (!contents.containsKey("SC_CREATION_TIME")) {
      contents.put("SC_CREATION_TIME", now);
    }
    contents.put("SC_TOUCH_TIME", now);
  }

  /**
   * The calls of one connection. It remembers the options the client sent
   * with testServerMap; each call's own options are laid over them.
   */
  public class Connection {
    private final Map myOptions = new HashMap();
    private int myVersion = ProtocolVersion.get(ProtocolVersion.RUNTIME_API_PROTOCOL);

    public Map testServerMap(Map options) {
      Object clientVersion = options.get("CLIENT_VERSION");
      if (clientVersion != null) {
        myVersion = ProtocolVersion.handshake(ProtocolVersion.RUNTIME_API_PROTOCOL,
                                              Integer.parseInt(clientVersion.toString()));
        String[] names = { "tokens", "props", "groups" };
        for (int i = 0; i < names.length; i++) {
          if (options.get(names[i]) != null) {
            myOptions.put(names[i], options.get(names[i]));
          }
        }
      }
      Map m = result("RETURN_CODE", "SERVER_TEST_SUCCEEDED");
      m.put("PROTOCOL_VERSION", Integer.toString(myVersion));
      return m;
    }

    private boolean option(Map callOptions, String name, String value) {
      Object v = callOptions.containsKey(name) ? callOptions.get(name) : myOptions.get(name);
      return value.equals(v);
    }

    /** adds the token, properties and groups the options ask for */
    private void addImplicitResults(Map m, String user, String authBit, Map request, Map callOptions) {
      if (option(callOptions, "tokens", "true")) {
        Map contents = new HashMap();
        contents.put("SC_USER_ID", user);
        contents.put("SC_IS_VALID", "true");
        contents.put(authBit, "true");
        touch(contents);
        m.put("SC_TOKEN", storeToken(null, contents));
        if (request.get("SC_GET_TOKEN_CONTENTS") != null) {
          m.putAll(contents);
        }
      }
      if (option(callOptions, "props", "true") || option(callOptions, "props", "app_props")) {
        m.put("CT_USER_PROPERTIES", properties(user, null));
      }
      if (option(callOptions, "groups", "true")) {
        m.put("CT_USER_GROUPS", join(list(get("user." + user + ".groups"))));
      }
    }

    /** checks user and password; null if they are good, else the failure code */
    private String check(Map request) {
      String user = userOf(request);
      if (!exists(user)) {
        return "INVALID_USER";
      }
      Object password = request.get("SC_PASSWORD");
      if (password != null && !password.equals(get("user." + user + ".password"))) {
        return "INVALID_PASSWORD";
      }
      return null;
    }

    public Map authenticate(Map user, Map callOptions) {
      String failure = check(user);
      if (user.get("SC_PASSWORD") == null && failure == null) {
        failure = "INVALID_PASSWORD";
      }
      String code = (failure == null) ? "AUTHENTICATION_SUCCEEDED" : failure;
      Map m = result("RETURN_CODE", code);
      m.put("AUTHENTICATION_RESULT", code);
      if (failure == null) {
        m.put("AUTHENTICATION_TYPE", "SC_BASIC");
        addImplicitResults(m, userOf(user), "SC_BASIC", user, callOptions);
      }
      return m;
    }

    public Map authorize(Map user, Map resource, Map callOptions) {
      String code = check(user);
      if (code == null) {
        String allowed = get(protectionKey(resource));
        boolean ok = (allowed == null) || list(allowed).contains(userOf(user));
        List groups = list(get("user." + userOf(user) + ".groups"));
        for (int i = 0; !ok && i < groups.size(); i++) {
          ok = list(allowed).contains("@" + groups.get(i));
        }
        code = ok ? "ACCESS_ALLOWED" : "ACCESS_DENIED";
      }
      Map m = result("RETURN_CODE", code);
      m.put("AUTHORIZATION_RESULT", code);
      if (code.equals("ACCESS_ALLOWED")) {
        addImplicitResults(m, userOf(user), "SC_BASIC", user, callOptions);
      }
      return m;
    }

    public Map checkResourceStatus(Map resource) {
      return result("RETURN_CODE",
                    (get(protectionKey(resource)) != null) ? "RESOURCE_PROTECTED" : "RESOURCE_UNPROTECTED");
    }

    public Map createToken(Map contents) {
      boolean withContents = contents.get("SC_GET_TOKEN_CONTENTS") != null;
      contents = new HashMap(contents);
      if (!contents.containsKey("SC_IS_VALID")) {
        contents.put("SC_IS_VALID", "true");
      }
      touch(contents);
      return tokenResult(storeToken(null, contents), contents, withContents);
    }

    public Map setTokenValues(String token, Map values) {
      Map contents = tokenContents(token);
      if (contents == null) {
        return error("TokenException", "invalid token " + token);
      }
      boolean withContents = values.get("SC_GET_TOKEN_CONTENTS") != null;
      contents.putAll(values);
      touch(contents);
      return tokenResult(storeToken(token, contents), contents, withContents);
    }

    public Map setTokenValue(String token, String key, String value) {
      return setTokenValues(token, result(key, value));
    }

    public Map validateToken(String token) {
      return setTokenValues(token, new HashMap());
    }

    public Map getTokenValues(String token) {
      Map contents = tokenContents(token);
      return (contents != null) ? contents : error("TokenException", "invalid token " + token);
    }

    public Map getTokenValue(String token, String key) {
      Map contents = tokenContents(token);
      if (contents == null || contents.get(key) == null) {
        return error("TokenException", (contents == null) ? "invalid token " + token
                                                          : "invalid token key \"" + key + "\"");
      }
      return result("RESULT", (String) contents.get(key));
    }

    private Map invalidUser(Map user) {
      Map m = result("RETURN_CODE", "INVALID_USER");
      m.put("AUTHENTICATION_RESULT", "unknown user " + userOf(user));
      return m;
    }

    public Map getUserProperty(Map user, String name) {
      if (!exists(userOf(user))) {
        return invalidUser(user);
      }
      Set values = (Set) properties(userOf(user), null).get(name);
      if (values == null) {
        Map m = result("RETURN_CODE", "PROPERTY_NOT_FOUND");
        m.put("EXCEPTION_MESSAGE", "no property " + name + " for " + userOf(user));
        return m;
      }
      Map m = result("RETURN_CODE", "PROPERTY_READ_SUCCEEDED");
      m.put("RESULT", values.iterator().next());
      return m;
    }

    public Map getUserProperties(Map user) {
      if (!exists(userOf(user))) {
        return invalidUser(user);
      }
      Map m = result("RETURN_CODE", "PROPERTY_READ_SUCCEEDED");
      m.put("CT_USER_PROPERTIES", properties(userOf(user), (Set) user.get("CT_PROPERTY_NAMES")));
      return m;
    }

    public Map isUserInGroup(Map user, String group) {
      if (!exists(userOf(user))) {
        return result("RETURN_CODE", "INVALID_USER");
      }
      boolean in = list(get("user." + userOf(user) + ".groups")).contains(group);
      return result("RETURN_CODE", in ? "true" : "false");
    }

    public Map getGroupsForUser(Map user) {
      if (!exists(userOf(user))) {
        return result("RETURN_CODE", "INVALID_USER");
      }
      return result("RESULT", join(list(get("user." + userOf(user) + ".groups"))));
    }

    public Map clearServerCaches(Map options) {
      return result("RETURN_CODE", "CACHES_CLEARED");
    }

    /** the user name of the mapped name in the domain, or null */
    private String unmap(String prefix, String mappedName) {
      for (Iterator it = myData.keySet().iterator(); it.hasNext(); ) {
        String key = (String) it.next();
        if (key.startsWith(prefix) && get(key).equals(mappedName)) {
          return key.substring(prefix.length());
        }
      }
      return null;
    }

    public Map getUserMapping(Map request) {
      String prefix = "map." + request.get("MAPPED_DOMAIN") + ".";
      String user = (String) request.get("CT_NAME");
      if (user == null || user.length() == 0) {
        user = unmap(prefix, (String) request.get("MAPPED_NAME"));
      }
      String mapped = (user == null) ? null : get(prefix + user);
      if (mapped == null) {
        return result("RETURN_CODE", "MAPPING_NOT_FOUND");
      }
      Map m = result("RETURN_CODE", "MAPPING_FOUND");
      m.put("CT_NAME", user);
      m.put("MAPPED_NAME", mapped);
      m.put("MAPPED_DOMAIN", request.get("MAPPED_DOMAIN"));
      return m;
    }

    public Map getFedIdentityMapping(Map request) {
      String domain = (String) request.get("MAPPED_DOMAIN");
      String prefix = "fed." + domain + "." + request.get("PROVIDER_TYPE") + ".";
      String user = (String) request.get("CT_NAME");
      if (request.get("FED_NAME") != null) {
        user = unmap(prefix, (String) request.get("FED_NAME"));
      } else if (request.get("MAPPED_NAME") != null) {
        user = unmap("map." + domain + ".", (String) request.get("MAPPED_NAME"));
      }
      String fedName = (user == null) ? null : get(prefix + user);
      if (fedName == null) {
        return result("RETURN_CODE", "MAPPING_NOT_FOUND");
      }
      Map m = result("RETURN_CODE", "MAPPING_FOUND");
      m.put("CT_NAME", user);
      m.put("FED_NAME", fedName);
      m.put("MAPPED_DOMAIN", domain);
      m.put("PROVIDER_TYPE", request.get("PROVIDER_TYPE"));
      if (get("map." + domain + "." + user) != null) {
        m.put("MAPPED_NAME", get("map." + domain + "." + user));
      }
      return m;
    }
  }
}
