/*
 * Builds one ServerDispatcherProxy per connection descriptor and answers a request for a server
 * group by asking the proxy at that index for its list, then appending an optional shared static
 * host list. A failed dispatcher query becomes an empty list instead of an exception, so the
 * static entries are still returned.
 */
package zenvatia.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zenvatia.connect.ConnectionDescriptor;

class ServerDispatcherPool implements IServerListProvider
{
  public static final String ct_file_version = 
      "$Id: //release/ct-server-5.5.3/java/zenvatia/runtime/ServerDispatcherPool.java#3 $";
    
  ServerDispatcherPool(ConnectionDescriptor [] dispatchers, List aservers, int authServerTimeout)
  {
    if (dispatchers == null)
    {
      throw new IllegalArgumentException("argument \"dispatchers\" is null");
    }
    if (dispatchers.length == 0)
    {
      throw new IllegalArgumentException("dispatcher pool must have at least 1 dispatcher");
    }

    this.authServerTimeout = authServerTimeout;

    myDispatchers = new ServerDispatcherProxy[dispatchers.length];
    
    for(int i = 0; i < myDispatchers.length; i++)
    {
      myDispatchers[i] = new ServerDispatcherProxy(dispatchers[i],authServerTimeout);
    }
    
    staticList = aservers;
  }
  
  ServerDispatcherPool(ConnectionDescriptor [] dispatchers, int authServerTimeout)
  {
    this(dispatchers,null,authServerTimeout);
  }

  public List getServerList( int serverGroupId )
  {
    // The group id is used as an index into the dispatcher array: with two dispatchers, ids 0 and
    // 1 are served and 2 or -1 returns null.
    if (serverGroupId < 0 || serverGroupId >= myDispatchers.length)
    {
      return null;
    }
    
    List newList = null;

    try 
    {
      // Each proxy serves only group 0, so the index picks the dispatcher and 0 is always passed
      // on.
      newList = myDispatchers[serverGroupId].getServerList( 0 );
    }
    catch (Exception e)
    {
      newList = new ArrayList();
    }
    
    if ( staticList != null )
    {
      // The copy locks the static list itself, so other code that changes that list must
      // synchronize on the same object.
      synchronized ( staticList )
      {
        newList.addAll(staticList);
      }
    }

    return newList;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer("DispatcherPool[");
    
    for( int i = 0; i < myDispatchers.length; i++ )
    {
      buffer.append( myDispatchers[i] );
      // With three dispatchers, ", " follows the first two and "]" closes after the last.
      buffer.append( ( i < myDispatchers.length - 1 )? ", " : "]" );
    }
    if ( staticList != null )
    {
      Iterator listItr = staticList.iterator();
      String separator = "";
      buffer.append("+[");
      while (listItr.hasNext()) {
        // Every static entry is cast to String here, so any other element type throws
        // ClassCastException.
        buffer.append(separator + ((String)listItr.next()));
        separator =  ", ";
      }
      buffer.append("]");
    }
    return buffer.toString();
  }

  // private members
  
  private final ServerDispatcherProxy [] myDispatchers;
  private List staticList = null; // A static list of hosts (Strings) in conjunction with the list from the dispatchers above
  // Server Connection timeout
  private int authServerTimeout;
}
