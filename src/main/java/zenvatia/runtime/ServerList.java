package zenvatia.runtime;

import java.util.ArrayList;
import java.util.List;

class ServerList implements IServerListProvider
{
  public static final String ct_file_version = 
      "$Id: //release/ct-server-5.5.3/java/zenvatia/runtime/ServerList.java#3 $";

  public ServerList(List list)
  {
    myList = list;
  }

  public List getServerList(int autoSubListNumber)
  {
    // Only sub-list 0 exists in this implementation
    // because ServerList does not have any capability of auto-
    // distribution of server lists.
    List newList = null;

    if (autoSubListNumber == 0)
    {
      newList = new ArrayList();
      synchronized (myList)
      {
        newList.addAll(myList);
      }
    }

    return newList;
  }

  private List myList;
}
