package zenvatia.runtime;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import zenvatia.util.debug.Debug;

/**
 * This class encapsulates a pool of servers. When a connection is requested,
 * it will pick a server from the pool and return a connection to it. It's
 * responsible for re-querying the list of servers when no usable connection
 * is available.
 */

class AuthServerPool
{
	
	/**
	 * Create a new AuthServerPool from a ServerListProvider without options
	 * and without a preference list.
	 */
	public AuthServerPool(IServerListProvider serverListProvider,
			boolean isDistributedMode) throws ServerListException {
		this(serverListProvider, isDistributedMode, null, null);
	}
	/**
	 * Create a new AuthServerPool from a ServerListProvider with options
	 * but without a preference list.
	 */
	public AuthServerPool(IServerListProvider serverListProvider,
			boolean isDistributedMode, Map options) throws ServerListException {
		this(serverListProvider, isDistributedMode, options, null);
	}
	/**
	 * Create a new AuthServerPool from a ServerListProvider. This can
	 * operate in distributed mode, takes options and also
	 * takes a preference list to determine how the servers are picked.
	 */
	public AuthServerPool(IServerListProvider serverListProvider,
			boolean isDistributedMode, Map options, String[] preferencesList) throws ServerListException {

		myServerListProvider = serverListProvider;
		myDistributedMode = isDistributedMode;
		myOptions = options;
		if(preferencesList == null)
			myPreferenceList = new String[1];
		else {
			myPreferenceList = new String[preferencesList.length +1];
			System.arraycopy(preferencesList, 0,  myPreferenceList, 0, preferencesList.length);
		}
		// always put the default location class last, regardless of what's been sent in by user.
		myPreferenceList[myPreferenceList.length - 1] = ServerDescriptor.DEFAULT_LOCATION_CLASS;

		maxConnections = getInt("MAX_CONNECTIONS", 0, 0);
		minRefreshInterval = getInt("MIN_REFRESH_INTERVAL", 200, 5000);
		refreshPersist = getInt("REFRESH_PERSIST_TIME", 0, 30000);
		// Any value, even "false", enables an empty pool. This key is not removed from the
		// options.
		if(myOptions != null && myOptions.get("EMPTY_POOL_OK") != null)
			emptyPoolOk = true;

		// The constructor fails with ServerListException when no server can be reached, unless
		// EMPTY_POOL_OK is set.
		refreshServerPool();
	}
	/**
	 * Get a connection without any client state.
	 */
	public AuthServerConnection getConnection() throws ServerListException, EmptyServerPoolException {
		return getConnection(null);
	}
	/**
	 * Get a connection. If the state is not null, the server recorded in the
	 * state is used. Otherwise the server is chosen based on the pool's
	 * selection criteria. If no connection is available the pool is refreshed once.
	 */
	public AuthServerConnection getConnection(Object state) throws ServerListException, EmptyServerPoolException {
		AuthServerConnection connection = getExistingConnection(state);
		if(connection == null) {
			// Only one refresh and retry is made. If a refresh ran within minRefreshInterval, the
			// second lookup sees the same pool.
			this.refreshServerPool();
			connection = getExistingConnection(state);
			if(connection == null) {
				throw new EmptyServerPoolException(this);
			}
		}
		return connection;
	}

	/**
	 * Sorts the list of servers we get from the ServerListProvider
	 * into an ordered list, grouped by the classes in the preference list.
	 * Within each class the dynamic servers come first, then the static ones.
	 * Static servers are those for which isDynamic() is false.
	 * @param aservers list of ServerDescriptors from the provider
	 * @return the sorted list of ServerDescriptors
	 */
	private List sortServerList(List aservers) {
		List returnServerList = new ArrayList();
		Map m = new HashMap();
		for(int i =0; i < myPreferenceList.length; i++) {
			m.put(myPreferenceList[i], new ArrayList(10));
			m.put(myPreferenceList[i] + ":static", new ArrayList(10));
		}
		for (int i = 0; i < aservers.size(); i++) {
			ServerDescriptor sd = null;
			try {
				sd = (ServerDescriptor) aservers.get(i);
			} catch (Exception e) {
				throw new RuntimeException("unexpected object type in static server list (want a ServerDescriptor)", e);
			}
			if(!sd.isDynamic()) {
				String className = getClassName(sd, m);
				List sl = (List)m.get(className + ":static");
				if(!sl.contains(sd))
					sl.add(sd);
			}
		}
		// keep dynamic servers that are already in the pool, in their current order.
		for(int i = 0; i < myAuthServers.length; i++)
		{
			ServerDescriptor sd = (ServerDescriptor) myAuthServers[i].getDescriptor();
			if (sd.isDynamic() && aservers.contains(sd)) {
				String className = getClassName(sd, m);
				List dl = (List)m.get(className);
				List sl = (List)m.get(className + ":static");				
				if(!sl.contains(sd) && !dl.contains(sd))
					dl.add(sd);
			}
		}
		// new dynamic servers are inserted at a random position
		for (int i = 0; i < aservers.size(); i++) {
			ServerDescriptor sd = null;
			try {
				sd = (ServerDescriptor) aservers.get(i);
			} catch (Exception e) {
				throw new RuntimeException("unexpected object type in server list (want a ServerDescriptor)", e);
			}
			if(sd.isDynamic()) {
				String className = getClassName(sd, m);
				List sl = (List)m.get(className + ":static");
				List dl = (List)m.get(className);
				if(!sl.contains(sd) && !dl.contains(sd)) {
					// A new dynamic server is placed at a random position among its class's
					// dynamic servers. Dynamic servers already in the pool keep their order.
					int idx = 0;
					if(dl.size() > 0)
						idx = Math.abs(rnd.nextInt()) % dl.size();
					dl.add(idx, sd);
				}
			}
		}
		// now merge the cached, sorted lists of servers into a single list in the order of the preference list
		for(int i =0; i < myPreferenceList.length; i++) {
			returnServerList.addAll((List)m.get(myPreferenceList[i]));
			returnServerList.addAll((List)m.get(myPreferenceList[i] + ":static"));
			
		}
		return returnServerList;
	}
	/**
	 * get the class partition if one is setup. otherwise default to generic partition.
	 * @param sd the server descriptor
	 * @param knownClasses map keyed by the known class names
	 * @return the class name used for the descriptor
	 */
	private String getClassName(ServerDescriptor sd, Map knownClasses) {
		String className = sd.getLocationClass();
		if(!knownClasses.containsKey(className)) {
			className = ServerDescriptor.DEFAULT_LOCATION_CLASS;
			// The descriptor itself is changed, so an unknown class reads as the default class
			// from then on.
			sd.setLocationClass(className);
		}
		return className;
		
	}
	
	public synchronized void connectionFailed(AuthServerConnection connection) {
		if (connection != null) {
			if (connection.isOpen()) {
				connection.close();
				// upCount drops only when an open connection is closed. Null or already closed
				// connections leave it unchanged.
				upCount--;
			}
		}
	}

	public synchronized String toString() {
		StringBuffer result = new StringBuffer("AuthServerPool[");
		for (int i = 0; i < myAuthServers.length; i++) {
			result.append(" " + myAuthServers[i].getDescriptor());
			if (i < myAuthServers.length - 1)
				result.append(",");
		}
		result.append("]");
		return result.toString();
	}

	synchronized void closeAllConnections() {
		for (int i = 0; i < myAuthServers.length; i++) {
			AuthServerProxy proxy = myAuthServers[i];
			if (proxy != null && proxy.getConnection() != null) {
				proxy.getConnection().close();
			}
		}
		upCount = 0;
	}

	void clearAllCaches(Map options) throws RuntimeAPIException {

		Throwable t = null;

		AuthServerProxy[] servers = null;
		// The work runs on a snapshot taken outside the lock, so slow server calls do not block
		// the pool. The first error is kept and the remaining servers are still flushed.
		synchronized (this) {
			servers = (AuthServerProxy[]) myAuthServers.clone();
		}
		for (int i = 0; i < servers.length; i++) {
			AuthServerConnection conn = null;
			try {
				AuthServerProxy proxy = servers[i];
				if (proxy != null) {
					conn = proxy.getConnection();
					if (conn == null)
						conn = proxy.connect();
					if (conn != null)
						conn.clearServerCaches(options);
				}
			} catch (Exception e) {
				if (t == null) {
					t = e;
				}
				this.connectionFailed(conn);
			}
		}

		if (t != null)
			throw new RuntimeAPIException(
				"One or more servers could not be flushed.  Original message:"
					+ t.getMessage());
	}

	void refreshServerPool() throws ServerListException {
		String logPrefix = "refreshServerPool: ";
		List aservers = null;
		int listIndex = 0;
		int retries = 0;
		long start = now();
		boolean throwUp = false;

		synchronized (this) {

			// Refreshes closer together than minRefreshInterval milliseconds are skipped. A caller
			// that arrives during another refresh waits for it and then returns without refreshing
			// again.
			if (start < myLastRefresh + minRefreshInterval) {
				Debug.println(
					logPrefix
						+ "did this "
						+ (start - myLastRefresh) / 1000
						+ "s ago. Skip.");
				return;
			} else if (refreshing) {
				Debug.println(
					logPrefix + "another thread is refreshing. Wait.");
				while (refreshing) {
					try {
						wait();
					} catch (Exception ignore) {
					}
				}
				Debug.println(
					logPrefix
						+ "other thread done. ("
						+ upCount
						+ "servers up) Return.");
				return;
			}
			refreshing = true;

		}
		// We want to keep connecting
		for (;;) {
			List newServerList = null;
			Map newDescriptorsToProxiesMap = null;
			Map newStateToProxiesMap = null;
			int up = 0;

			// Get a new list of servers
			do {
				aservers = null;
				try {
					// Provider lists are tried by increasing index until one gives a non-empty
					// list. A null list means there are no more lists, which counts as a retry and
					// starts again at index 0.
					aservers = myServerListProvider.getServerList(listIndex++);
					if (aservers != null)
						aservers = sortServerList(aservers);
				} catch (Exception ignored) {
				}

			} while (aservers != null && aservers.size() == 0);

			if (aservers != null) {
				newServerList = new ArrayList();
				newDescriptorsToProxiesMap = new HashMap();
				newStateToProxiesMap = new HashMap();
				for (int i = 0; i < aservers.size(); i++) {
					ServerDescriptor sd = (ServerDescriptor) aservers.get(i);
					AuthServerProxy proxy =
						createProxy(
							newDescriptorsToProxiesMap,
							newStateToProxiesMap,
							sd);
					AuthServerConnection conn = proxy.getConnection();
					
					// Servers beyond MAX_CONNECTIONS stay in the pool, but any open connection
					// they hold is closed.
					if(maxConnections != 0 && up >= maxConnections) {
						// we're already connected to max number of connection specified by user option.
						connectionFailed(conn);
						
					} else {
						try {
							if (conn == null)
								conn = proxy.connect();
							
							// check the server, is it alive?
							if (checkServer(conn))
								up++;
							
						} catch (Exception e) {
							// We can't connect to this server -> close the connection.
							connectionFailed(conn);
						}
					}
					newServerList.add(proxy);
				}
			}

			// The pool is replaced whenever a server is up. On the first refresh the proxies are
			// also installed with none up, so the pool is never left with no entries when the
			// provider gave servers.
			if (up > 0
				|| (aservers != null && myAuthServers.length == 0)) {
				synchronized (this) { // synchronize after all open new connections.
					for (int i = 0; i < myAuthServers.length; i++) { // loop to find which servers I can't use any more
						ServerDescriptor sd = (ServerDescriptor) myAuthServers[i].getDescriptor();
						// if the descriptor of an old server is not in the updated list -> close its connection.
						if (!aservers.contains(sd)) {
							AuthServerConnection conn = myAuthServers[i].getConnection();
							if (conn != null)
								conn.close();
						}
					}
					myAuthServers = (AuthServerProxy[]) newServerList.toArray(new AuthServerProxy[0]);
					myDescriptorsToProxiesMap = newDescriptorsToProxiesMap;
					stateToProxiesMap = newStateToProxiesMap;
					upCount = up;
					if (up > 0) {
						break;
					}
				}

			}

			if (aservers == null) {
				retries++;
				listIndex = 0;
			}
			// With REFRESH_PERSIST_TIME 0 the loop gives up after one pass. Otherwise it needs
			// more than one full sweep of the lists and the persist time must have run out.
			if (refreshPersist == 0
				|| (retries > 1 && start + refreshPersist < now())) {
				throwUp = true;
				break;
			}

			try {
				// Left is in whole seconds, and each sleep is at most 3000 ms.
				long left = (start + refreshPersist - now()) / 1000;
				if (left > 0) {
					Debug.println(
						logPrefix
							+ "no data. wait max 3s... ("
							+ left
							+ "s left)");
					Thread.sleep(Math.min(3000, left * 1000));
				}
			} catch (Exception ignore) {
			}
		} // Run until we get a new conn
		
		synchronized (this) {

			// Update the pool data
			Debug.println(
				logPrefix + "done, have " + this.upCount + " connections");
			Debug.println(logPrefix + this.toString());
			myLastRefresh = now();
			refreshCount++;
			// The refreshing flag is cleared and the waiters are woken on every path out of the
			// loop, including when it gives up.
			refreshing = false;
			this.notifyAll();
		}

		// The exception is thrown only after the pool state is released, so waiting threads are
		// not left blocked.
		if(throwUp && !emptyPoolOk)
			throw new ServerListException("unable to contact any servers");
	}

	synchronized AuthServerStatus[] getConnectionStatus() {
		AuthServerStatus[] status = new AuthServerStatus[myAuthServers.length];
		for (int i = 0; i < myAuthServers.length; i++) {
			AuthServerProxy proxy = myAuthServers[i];
			ServerDescriptor sd = (ServerDescriptor) proxy.getDescriptor();
			AuthServerConnection conn = proxy.getConnection();
			if (conn != null) {
				// Only the first status of each connection is reported, one entry per pool server.
				status[i] = conn.getConnectionStatus()[0];
			} else {
				status[i] = new AuthServerStatus(sd);
			}
		}
		return status;
	}

	private synchronized AuthServerConnection getExistingConnection(Object state) throws ServerListException {
		AuthServerConnection conn = null;
		if (state != null) {
			try {
				String myState = (String) state;
				int lastColon = myState.lastIndexOf(STATE_SEPARATOR);
				// The state has the form "hostaddress:port:suffix", and everything before the last
				// separator is the key built in createProxy. A missing separator or an unknown key
				// ends in an exception, which is reported as a corrupt state.
				AuthServerProxy proxy = (AuthServerProxy)this.stateToProxiesMap.get(myState.substring(0, lastColon));
				conn = proxy.getConnection();
			} catch (Exception e) {
				// the state could not be resolved to a known server
				throw new ServerListException("SC_AUTH_STATE corrupt: " + e.getMessage());
			}
		} else if(myDistributedMode){

			String className = null;
			// r picks which idle open connection may be taken at once; it counts down on every
			// open connection in the first class, over a range of at least 8.
			int r = Math.abs(rnd.nextInt()) % Math.max(8, maxConnections);
			String strictRR = null;
			if(myOptions != null) {
				strictRR = (String) myOptions.get("SUBMODE");
			}
			if(strictRR != null && strictRR.equals("ROUNDROBIN")) {
				if (myAuthServers.length > 0) {
					// assign the first server's classname here
					AuthServerProxy firstproxy = myAuthServers[0];
					ServerDescriptor firstsd = (ServerDescriptor) firstproxy.getDescriptor();
					// Round robin stays within the first server's location class, and nextServer
					// wraps to 0 past the end.
					className = firstsd.getLocationClass();				
						
					for(int i = 0; i < myAuthServers.length; i++) {
						if (this.nextServer > myAuthServers.length - 1) this.nextServer=0;
						AuthServerProxy proxy = myAuthServers[this.nextServer++];					
						AuthServerConnection c = proxy.getConnection();
						ServerDescriptor sd = (ServerDescriptor) proxy.getDescriptor();
						if ((c != null) && c.isOpen() && className.equals(sd.getLocationClass())) {
							conn = c;
							break;
						}
					}
				}
			} else {
				for(int i = 0; i < myAuthServers.length; i++) {
					AuthServerProxy proxy = myAuthServers[i];
					ServerDescriptor sd = (ServerDescriptor) proxy.getDescriptor();
					AuthServerConnection c = proxy.getConnection();
					if ((c != null) && c.isOpen()) {
						if(conn == null) {
							conn = c;
							className = sd.getLocationClass();
						} else {
							// Servers are sorted by preference class, so the first class change
							// ends the search and later classes act only as fallback.
							if(!className.equals(sd.getLocationClass())) // if there's a new classname (partition) 
								break;                                   // then disregard the other servers
	
							// Fewest open commands wins, and ties go to the lower average delay.
							if(c.getOpenCommands() < conn.getOpenCommands())
								conn = c;
							else if (c.getOpenCommands() == conn.getOpenCommands()) {
								if(c.getAverageDelay() < conn.getAverageDelay())
									conn = c;
							}
						}
						if (r-- == 0 && c.getOpenCommands() == 0) {
							conn = c;
							break;
						}
							
					}
				}
			}
		} else {

			// Without distributed mode, the first open connection in pool order is always used.
			for (int i = 0; i < myAuthServers.length; i++) {
				AuthServerConnection c = myAuthServers[i].getConnection();
				if (c != null && c.isOpen()) {
					conn = c;
					break;
				}
			}

		}

		return conn;
	}

	private AuthServerProxy createProxy(
		Map newDescriptorsToProxiesMap,
		Map newStateToProxiesMap,
		ServerDescriptor sd) {

		// Proxies are reused by descriptor, so connections to servers still listed survive a
		// refresh.
		AuthServerProxy proxy =
			(AuthServerProxy) myDescriptorsToProxiesMap.get(sd);
		if (proxy == null) {
			if (Debug.isActive() && myDescriptorsToProxiesMap.size() > 0)
				Debug.println("ServerDescriptor cache miss: " + sd);
			proxy = new AuthServerProxy(myOptions, sd);
		}
		newDescriptorsToProxiesMap.put(sd, proxy);

		// Hosts that do not resolve are left out of the state map only and stay in the pool.
		try {
			String state =
				InetAddress.getByName(sd.getHost()).getHostAddress()
					+ STATE_SEPARATOR
					+ sd.getPort();
			newStateToProxiesMap.put(state, proxy);
		} catch (UnknownHostException uhe) {
			// not much to do here, since it's only a state cache
		}
		return proxy;
	}

	private boolean checkServer(AuthServerConnection conn) {
		if (conn != null) {
			try {
				// A failed test closes the connection, so it no longer counts as open when a
				// connection is chosen.
				conn.setAutoClose(true);
				Map m = conn.testServer(null);
				String s = (String) m.get("RETURN_CODE");
				return s.equals("SERVER_TEST_SUCCEEDED");
			} catch (Exception ignored) {
				// the connection is probably broken; close it
				conn.close();
				return false;
			}
		}
		return false;
	}

	private AuthServerProxy[] myAuthServers = new AuthServerProxy[0];
	private int upCount = 0;
	private boolean refreshing = false;
	private long refreshCount = 0L;
	private final IServerListProvider myServerListProvider;
	private final boolean myDistributedMode;
	private final Map myOptions;
	private final String[] myPreferenceList;
	private int maxConnections;
	private int refreshPersist;
	private int minRefreshInterval;
	private long myLastRefresh;
	private Map myDescriptorsToProxiesMap = new HashMap();
	private Map stateToProxiesMap = new HashMap();
	private static String STATE_SEPARATOR = ":";
	private Random rnd = new Random(System.currentTimeMillis());
	private int nextServer = 0;
    private boolean emptyPoolOk = false;

	private int getInt(String name, int min, int defaultValue)
	{
		int value = defaultValue;
		if (myOptions != null)
		{
			// Each recognised option is removed from the caller's map once read, so it is seen
			// only once here and is not passed on to AuthServerProxy. A missing or non-numeric
			// value keeps the default; the minimum applies only when an options map exists. For
			// example, a MIN_REFRESH_INTERVAL of "50" becomes 200.
			Object o = myOptions.remove(name);
			try
			{
				value = Integer.parseInt( o.toString() );
			}
			catch (Exception ignored) {}
			value = Math.max(min, value);
		}
		return value;
	}
	private long now() {
		return System.currentTimeMillis();
	}
}
