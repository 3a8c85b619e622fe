package zenvatia.util.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class TCPSocketFactory extends SocketFactory  {

	   // revision control file version
   	static public final String ct_file_version =
      		"$Id: //release/ct-server-5.5.3/java/zenvatia/util/net/TCPSocketFactory.java#3 $";

   	TCPSocketFactory () {
		super();
	}


	/**
	 * Create a socket from an address/port specification.
	 */
	public Socket createSocket(String host, int port)
	throws IOException {
		return configureSocket(new Socket(host, port));
	}


	/**
	 * Create a socket from an address/port specification.
	 */
	public Socket createSocket(String host, int port,
	InetAddress localAddr, int localPort) throws IOException {
		return configureSocket(new Socket(host, port, localAddr, localPort));
	}

	/**
	 * Create a socket from an address/port specification.
	 */
	public Socket createSocket(InetAddress address, int port)
	throws IOException {
		return configureSocket(new Socket(address, port));
	}


	/**
	 * Create a socket from an address/port specification.
	 */
	public Socket createSocket(InetAddress address, int port,
	InetAddress localAddr, int localPort) throws IOException {
		return configureSocket(new Socket(address, port,
											localAddr, localPort));
	}
	/**
	 * Create a server socket on a specified port.
	 */
	public ServerSocket createServerSocket(int port)
	throws IOException {
		return new ServerSocket(port);
	}


	/**
	 * Create a server socket on a specified port and backlog.
	 */
	public ServerSocket createServerSocket(int port, int backlog)
	throws IOException {
		return new ServerSocket(port, backlog);
	}


	/**
	 * Create a server socket on a specified port and bind address.
	 */
	public ServerSocket createServerSocket(int port, int backlog,
	InetAddress bindAddr) throws IOException {
		return new ServerSocket(port, backlog, bindAddr);
	}


	/**
	 * <code>configureSocket</code> turns on keep-alive for a Socket.
	 * A missing setKeepAlive method is ignored quietly.
	 *
	 * @param aSocket a Java Socket.
	 * @return the Java Socket after configuring it.
	 */
	private Socket configureSocket(Socket aSocket) throws IOException {
		// (Unconditionally) try to set the keep alive.
		try {
			aSocket.setKeepAlive(true);
		} catch (NoSuchMethodError nsme) {
			// Older sockets do not support setKeepAlive
		}
		return aSocket;
	}

}
