/*
 * Fetches a server list from one dispatcher over a socket. Each getServerList call opens a new
 * connection, sends a request line and a maximum-count line, reads a count line followed by that
 * many entry lines, and always closes the connection afterwards. The method is synchronized
 * because the socket and streams live in instance fields shared across those steps. Each
 * "host:port:locationClass" entry becomes a dynamic ServerDescriptor that takes its SSL mode and
 * key material from the dispatcher's descriptor and the timeout given to the constructor.
 */
package zenvatia.runtime;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import zenvatia.connect.ConnectionDescriptor;
import zenvatia.util.net.SocketFactory;

class ServerDispatcherProxy implements IServerListProvider
{
  ServerDispatcherProxy(ConnectionDescriptor descriptor, int timeout)
  {
    connDescriptor = descriptor;
    mySocketFactory = SocketFactory.createFromDescriptor(descriptor);
    authTimeout = timeout;
  }
  
  public synchronized List getServerList(int serverGroup) throws
          ServerListException
  {
    // Any other group returns null without touching the network.
    if (serverGroup != 0)
    {
      return null;
    }

    try
    {
      connect();
      sendListRequest();
      String response = readResponse();
      return parseResponse(response);
    }
    catch (IOException ioe)
    {
      // Only IOExceptions from sending or reading are wrapped here; the ServerListException that
      // connect throws passes through unchanged.
      throw new ServerListException("problem communicating with " + this, ioe);
    }
    finally
    {
      // Runs on success as well, so no socket stays open between calls.
      close();
    }
  }
  
  public String toString()
  {
    return "ServerDispatcher@" + connDescriptor;
  }

  private void connect() throws ServerListException
  {
    try
    {
      mySocket = mySocketFactory.createSocket(
              connDescriptor.getHost(),
              connDescriptor.getPort(),
              connDescriptor.getTimeout());

      // A negative timeout becomes 0, which setSoTimeout treats as waiting without limit.
      mySocket.setSoTimeout(Math.max(0, connDescriptor.getTimeout()));
      myInput = new BufferedReader(
              new InputStreamReader(
                mySocket.getInputStream(),
                "UTF-8"));
      myOutput = new BufferedWriter(
              new OutputStreamWriter(
                mySocket.getOutputStream(),
                "UTF-8"));
    }
    catch(UnsupportedEncodingException uee)
    {
      // Releases whatever was opened before rethrowing.
      this.close();
      throw new RuntimeException("Critical failure in the JVM - UTF-8 encoding is not present.");
    }
    catch (IOException ioe)
    {
      close();
      throw new ServerListException(
              "cannot connect to " + this, ioe);
    }
  }
  
  /**
   * Streams are closed before the socket, and the fields are nulled afterwards so a second call
   * does nothing and the next connect starts clean.
   */
  private void close()
  {
    if (myInput != null)
    {
      try { myInput.close(); } catch (IOException ignored) { }
    }

    if (myOutput != null)
    {
      try { myOutput.close(); } catch (IOException ignored) { } 
    }

    if (mySocket != null)
    {
      try { mySocket.close(); } catch (IOException ignored) { }
    }
    
    myInput = null;
    myOutput = null;
    mySocket = null;
  }
  
  private void sendListRequest() throws IOException
  {
    myOutput.write(LIST_REQUEST);
    myOutput.write("\n");
    myOutput.write(MAX_AUTH_SERVERS);
    myOutput.write("\n");
    myOutput.flush();
  }

  private String readResponse() throws IOException
  {
    StringBuffer response = new StringBuffer(256);

    // If this line is missing or not a number, count stays 0 and the result is an empty list.
    String line = myInput.readLine();
    int count = 0;

    try
    {
      count = Integer.parseInt(line);
    }
    catch (NumberFormatException ignored)
    {
    }

    // For a count of 2 with lines "a:1:x" and "b:2:y", the result is "a:1:x;b:2:y". If the stream
    // ends early, readLine returns null and the text "null" is appended, which has no colon and is
    // skipped later.
    for (int i = 0; i < count; i++)
    {
      line = myInput.readLine();
      response.append(line);
      if (i < count - 1)
      {
        response.append(SEPARATOR);
      }
    }
    
    return response.toString();
  }
  
  private List parseResponse(String response)
  {
    List list = new ArrayList();
    // Empty tokens are dropped, so consecutive separators produce no entry.
    StringTokenizer tokenizer = new StringTokenizer(response, SEPARATOR);

    int index = 0;
    
    while (tokenizer.hasMoreTokens())
    {
      String s = tokenizer.nextToken();
      index++;
      
      // format is <host>:<port>:<location-class>
      int colon1 = s.indexOf(":");
      // With only one colon both indexes are equal: "h:99" gives an empty port string, hence port
      // 0, and location class "99".
      int colon2 = s.lastIndexOf(":");
      if (colon1 < 0)
      {
        continue;   // not a server entry: skip it
      }
      
      String host = s.substring(0, colon1);

      try
      {
        // Replaces the name with its numeric address; if it cannot be resolved, the name is kept.
        InetAddress antsAddress = InetAddress.getByName(host);
        host = antsAddress.getHostAddress();
      }
      catch(UnknownHostException unhe)
      {
        // wasn't able to resolve host - won't die here, but it won't work
      }

      int port = 0;
      
      try
      {
        port = Integer.parseInt(s.substring(colon1 + 1, colon2));
      }
      catch (NumberFormatException ignored)
      {
        // port is bogus, but there's nothing we can do here
      }

      String locationClass = s.substring(colon2 + 1).trim();
      
      ServerDescriptor aserver = 
          new ServerDescriptor( host,
                                port, 
                                connDescriptor.getSSLMode(), 
                                connDescriptor.getCAKeyStore(), 
                                connDescriptor.getKeyStore(), 
                                connDescriptor.getPrivateKeyAlias(),
                                connDescriptor.getPrivateKeyPass(), 
                                locationClass, authTimeout );
      
      // Marks the entry as coming from a dispatcher, as opposed to one built directly by callers.
      aserver.setDynamic(true);
      list.add(aserver);
    }

    return list;
  }

  private static final String LIST_REQUEST = "LRC";
  private static final String MAX_AUTH_SERVERS = "999";
  /**
   * Joins the received lines internally, so an entry that itself contains ';' is split into
   * separate tokens.
   */
  private static final String SEPARATOR = ";";

  private final ConnectionDescriptor connDescriptor;
  private final SocketFactory mySocketFactory;
  private Socket mySocket;

  private BufferedReader myInput = null;
  private BufferedWriter myOutput = null;  

  // Server Connection timeout
  private int authTimeout;
}
