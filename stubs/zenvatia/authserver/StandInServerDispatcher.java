/*
 * Stand-in Server Dispatcher. The real dispatcher is not to be had, so this small program
 * answers the request zenvatia.runtime.ServerDispatcherProxy sends ("LRC", then the most
 * servers wanted, each on a line) with a count line and then one host:port:locationClass
 * line for each Auth Server it was given, no more than the number asked for.
 *
 * Start: java zenvatia.authserver.StandInServerDispatcher <port> <host:port:locationClass> ...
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInServerDispatcher implements Runnable {

  private final ServerSocket myServerSocket;
  private List myServers;

  /**
   * @param port the port to listen on, 0 for a free one
   * @param servers the Auth Servers to hand out, as host:port:locationClass strings
   */
  public StandInServerDispatcher(int port, List servers) throws IOException {
    myServerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    setServers(servers);
  }

  public static void main(String[] args) throws IOException {
    List servers = Arrays.asList(args).subList(1, args.length);
    StandInServerDispatcher dispatcher = new StandInServerDispatcher(Integer.parseInt(args[0]), servers);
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
