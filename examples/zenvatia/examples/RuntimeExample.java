package zenvatia.examples;

import java.util.HashMap;
import java.util.Map;

import zenvatia.runtime.APIFactory;
import zenvatia.runtime.RuntimeAPI;
import zenvatia.runtime.ServerDescriptor;

/**
 * Example: connects to an Auth Server, authenticates a user and
 * authorizes one web resource for that user, and prints the result maps.
 *
 * Usage: RuntimeExample host port user password [web server name] [uri]
 */
public class RuntimeExample
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 4) {
      System.err.println("usage: RuntimeExample host port user password [web server name] [uri]");
      System.exit(2);
    }
    ServerDescriptor server = new ServerDescriptor(args[0], Integer.parseInt(args[1]), 0);
    RuntimeAPI api = APIFactory.createAuthServerConnection(server);

    Map user = new HashMap();
    user.put("SC_USER_ID", args[2]);
    user.put("SC_PASSWORD", args[3]);
    System.out.println("authenticate: " + api.authenticate(user));

    Map resource = new HashMap();
    resource.put("TYPE", "WEB_RESOURCE");
    resource.put("WEB_SERVER_NAME", (args.length > 4) ? args[4] : "www.example.com");
    resource.put("URI", (args.length > 5) ? args[5] : "/private/index.html");
    System.out.println("authorize " + resource + ": " + api.authorize(user, resource));

    api.close();
  }
}
