package zenvatia.runtime;

import java.util.List;

/**
 * Interface for getting a server list.
 *
 * <P>Some components use a server pool to send requests.  An object
 * implementing this interface can provide a list of servers to
 * connect to in order to populate this pool.
 *
 */
interface IServerListProvider {
  /**
   * Retrieve a list of backend servers the client can connect to.
   * @param listIndex the number of the list to return, counting from 0
   * @return the server list, or null if there is no list of that number
   * @throws ServerListException if the server list cannot be retrieved
   */
  List getServerList(int listIndex) 
    throws ServerListException;
}

// EOF
