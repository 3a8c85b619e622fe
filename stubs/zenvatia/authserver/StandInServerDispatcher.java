/*
 * Stand-in Server Dispatcher. The real dispatcher is not to be had, so this small program
 * answers the request zenvatia.runtime.ServerDispatcherProxy sends ("LRC", then the most
 * servers wanted, each on a line) with a count line and then one host:port:locationClass
 * line for each Auth Server it was given, no more than the number asked for.
 *
 * It speaks clear text, or, with CT_HOME set, the SSL mode of the cleartrust.net.ssl.* settings
 * read through the project's Configurator from CT_HOME/conf/authserver.conf (the stand-in Auth
 * Server's file; the system property CONF_FILE names another), so that it answers a dispatcher
 * descriptor of that mode.
 *
 * Start: java [-DCT_HOME=<dir>] zenvatia.authserver.StandInServerDispatcher <port> <host:port:locationClass> ...
 */
package zenvatia.authserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zenvatia.util.conf.ConfigurationException;
import zenvatia.util.conf.Configurator;
import zenvatia.util.net.SocketFactory;

public class StandInServerDispatcher implements Runnable {

  private final ServerSocket myServerSocket;
  private List myServers;

  /**
   * @param factory the factory of the listening socket, clear text or SSL
   * @param port the port to listen on, 0 for a free one
   * @param servers the Auth Servers to hand out, as host:port:locationClass strings
   */
  public StandInServerDispatcher(SocketFactory factory, int port, List servers) throws IOException {
    myServerSocket = factory.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    setServers(servers);
  }

  public static void main(String[] args)
      throws IOException, ConfigurationException, GeneralSecurityException {
    SocketFactory factory = SocketFactory.createCleartextFactory();
    if (System.getProperty("CT_HOME") != null) {
      Configurator conf = new Configurator();
      conf.initialize("authserver.conf");
      factory = SocketFactory.createFromConfigurator(conf);
    }
    List servers = Arrays.asList(args).subList(1, args.length);
    StandInServerDispatcher dispatcher = new StandInServerDispatcher(factory, Integer.parseInt(args[0]), servers);
    System.out.println("Stand-in Server Dispatcher listening on port " + dispatcher.getPort());
    dispatcher.run();
  }

  /** starts the dispatcher on a thread of its own */
  public StandInServerDispatcher start() {
    Thread t = new Thread(this, "StandInServerDispatcher");
    t.setDaemon(true);
    t.start();
    return this;
  }

  public int getPort() {
    return myServerSocket.getLocalPort();
  }

  /** the Auth Servers handed out from now on */
  public synchronized void setServers(List servers) {
    myServers = new ArrayList(servers);
  }

  public void stop() {
    try { myServerSocket.close(); } catch (IOException ignored) {}
  }

  public void run() {
    try {
      while (true) {
        Socket socket = myServerSocket.accept();
        try {
          answer(socket);
        } catch (IOException ignored) {
        } finally {
          socket.close();
        }
      }
    } catch (IOException closed) {
      // stopped
    }
  }

  private void answer(Socket socket) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
    Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
    if (!"LRC".equals(in.readLine())) {
      return;
    }
    int max = Integer.parseInt(in.readLine().trim());
    List servers;
    synchronized (this) {
      servers = myServers.subList(0, Math.min(max, myServers.size()));
    }
    out.write(servers.size() + "\n");
    for (int i = 0; i < servers.size(); i++) {
      out.write(servers.get(i) + "\n");
    }
    out.flush();
  }
}
