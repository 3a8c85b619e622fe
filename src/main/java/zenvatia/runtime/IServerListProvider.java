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
   * @param prefCnt the preferred number of servers to return
   * @return the server list
   * @throws ServerListException if the server list cannot be retrieved
   */
  List getServerList(int prefCnt) 
    throws ServerListException;
}

// EOF
