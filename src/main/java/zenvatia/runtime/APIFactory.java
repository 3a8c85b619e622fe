/*
 * Builds RuntimeAPI client objects from one of four sources: a single auth server descriptor, a
 * list of server descriptors, one dispatcher descriptor, or an array of dispatcher descriptors.
 * Most overloads fill in defaults (null options, default timeouts, non-distributed mode, no group
 * preferences, a default retry count) and delegate to a fuller overload of the same family. The
 * single-server path connects an AuthServerProxy at once, while the other three wrap their source
 * in an IServerListProvider that feeds an AuthServerPool behind a ServerPoolBasedRuntimeAPI. Each
 * connection path ends in decorateAPI, which adds a retry wrapper only for a positive retry count.
 * Caching is a separate wrapper the caller applies. Timeouts and credentials are written into the
 * caller's own descriptor objects, so those objects are changed by these calls.
 */
package zenvatia.runtime;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zenvatia.connect.ConnectionDescriptor;
import zenvatia.util.debug.Debug;
import zenvatia.util.msg.MsgUtil;

/**
 * All members are static and the class holds no fields, so the only per-class work is the debug
 * startup in the static initializer.
 */
public class APIFactory {

    // debug output is started once when the factory is loaded and never stopped here

    static{
        // These lookups run on the first use of the class; an unchecked exception thrown here
        // surfaces as ExceptionInInitializerError and leaves the factory unusable for the rest of
        // the class loader's life.
        String productName = MsgUtil.getBrandingMsg("RuntimeAPIProductName");
        String productVersion = MsgUtil.getFullProductVersion();
        Debug.start(productName,productVersion);
    }

    public static String getClearTrustVersion() {
        // Returns the full product identifier, not the full product version that the static
        // initializer passes to Debug.start.
        return(MsgUtil.getFullProductIdentifier());
    }

    public static RuntimeAPI createAuthServerConnection(ConnectionDescriptor authServer)
        throws RuntimeAPIException {
        // Passes null options, so only the descriptor's own settings and its current timeout are
        // used.
        return(createAuthServerConnection(null,authServer));
    }

    public static RuntimeAPI createAuthServerConnection(ConnectionDescriptor authServer, int timeout)
        throws RuntimeAPIException {
        // The timeout is stored on the caller's descriptor before delegating, so the descriptor
        // keeps this value after the call returns.
        authServer.setTimeout(timeout);
        return(createAuthServerConnection(null,authServer));
    }

    public static RuntimeAPI createAuthServerConnection(Map options, ConnectionDescriptor authServer)
        throws RuntimeAPIException {
        // Rejected here with InvalidArgumentException before the descriptor is touched, so a null
        // descriptor never reaches the proxy.
        if (authServer == null) {
            throw(new InvalidArgumentException("null auth server supplied"));
        }

        // Options are merged into the descriptor before the proxy is built, so the proxy sees the
        // descriptor with credentials applied.
        authServer.addCredentials(options);
        AuthServerProxy proxy = new AuthServerProxy(options,authServer);

        RuntimeAPI api;
        try {
            // Unlike the pool-based paths, this connects eagerly: a server that cannot be reached
            // fails the factory call itself.
            api = proxy.connect();
        }
        catch (IOException ioe) {
            // The IOException is kept as the cause and the proxy's string form is put into the
            // message to identify the target.
            throw(new ConnectionException("Cannot connect to " + proxy,ioe));
        }

        // Uses ConnectionDescriptor's default retry count; if it is positive the connected API is
        // wrapped in a RetryRuntimeAPI, otherwise it is returned as is.
        return(decorateAPI(api,ConnectionDescriptor.DEF_RETRY));
    }

    public static RuntimeAPI createAuthServerConnection(Map options, ConnectionDescriptor authServer, int timeout)
        throws RuntimeAPIException {
        authServer.setTimeout(timeout);
        return(createAuthServerConnection(options,authServer));
    }

    /* one arg - just the list */
    public static RuntimeAPI createFromServerList(List serverList)
        throws RuntimeAPIException {
        // The boolean in the fourth position picks the overload that takes no timeout, so this
        // path skips addListOldCredentials and leaves each descriptor's credentials and timeout as
        // they are.
        return(createFromServerList(null,serverList,false,ServerDescriptor.DEF_RETRY,null));
    }

    /* three args - list, timeout, distributedMode */
    public static RuntimeAPI createFromServerList(List serverList, int timeout, boolean distributedMode )
        throws RuntimeAPIException {
        // Routes through the timeout-taking overload, so every element of the list gets the
        // options and this timeout applied.
        return(createFromServerList(null,serverList,timeout,distributedMode,ServerDescriptor.DEF_RETRY));
    }

    public static RuntimeAPI createFromServerList(Map options, List serverList)
        throws RuntimeAPIException {
        // Like the one-argument form, this skips the per-descriptor credential step; the options
        // reach only the AuthServerPool.
        return(createFromServerList(options,serverList,false,ServerDescriptor.DEF_RETRY,null));
    }

    public static RuntimeAPI createFromServerList(Map options, List serverList, int timeout, boolean distributedMode )
        throws RuntimeAPIException {
        return(createFromServerList(options,serverList,timeout,distributedMode,ServerDescriptor.DEF_RETRY));
    }

    public static RuntimeAPI createFromServerList( Map options, List serverList, int timeout, boolean distributedMode,
                                                   int retryCount)
        throws RuntimeAPIException {
        if (serverList == null) {
            throw(new InvalidArgumentException("null server list supplied"));
        }

        // Each element must be a ConnectionDescriptor here; a different element type throws
        // ClassCastException after earlier elements have already been modified. A timeout equal to
        // ConnectionDescriptor.DEFAULT_AUTH_SERVER_TIMEOUT leaves the descriptors' timeouts
        // unchanged.
        addListOldCredentials(serverList, options, timeout);
        // The trailing null means no group preference list for this family of overloads.
        return(createFromServerList(options,serverList,distributedMode,retryCount,null));
    }

    public static RuntimeAPI createFromServerList( Map options, List serverList, boolean distributedMode, int retryCount)
        throws RuntimeAPIException {

        if (serverList == null) {
            throw(new InvalidArgumentException("null server list supplied"));
        }

        return(createFromServerList(options,serverList,distributedMode,retryCount,null));
    }

    public static RuntimeAPI createFromServerList( Map options, List serverList, boolean distributedMode,
                                                   int retryCount, String groupPreferenceList[])
        throws RuntimeAPIException {

        if (serverList == null) {
            throw(new InvalidArgumentException("null server list supplied"));
        }

        // The list is wrapped as a provider so the pool handles a fixed list the same way it
        // handles dispatcher-supplied lists.
        IServerListProvider listProvider = new ServerList(serverList);
        return(createFromServerListProvider(listProvider,retryCount,distributedMode,options,groupPreferenceList));
    }

    public static RuntimeAPI createFromServerDispatcher( ConnectionDescriptor serverDispatcher)
        throws RuntimeAPIException {
        // Only the auth server timeout is set to its default; the dispatcher descriptor's own
        // timeout is left as it was.
        return(createFromServerDispatcher(null, serverDispatcher, ConnectionDescriptor.DEFAULT_AUTH_SERVER_TIMEOUT, false, null,
                                           ConnectionDescriptor.DEF_RETRY));
    }

    public static RuntimeAPI createFromServerDispatcher( ConnectionDescriptor serverDispatcher,
                                                         int dispatcherTimeout,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[])
        throws RuntimeAPIException {
        // dispatcherTimeout goes onto the dispatcher descriptor, while authServerTimeout is passed
        // on separately and later given to the ServerDispatcherProxy.
        serverDispatcher.setTimeout(dispatcherTimeout);
        return(createFromServerDispatcher(null, serverDispatcher, authServerTimeout, distributedMode,groupPreferenceList));
    }

    public static RuntimeAPI createFromServerDispatcher( ConnectionDescriptor serverDispatcher,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[])
        throws RuntimeAPIException {
        return(createFromServerDispatcher(null, serverDispatcher, authServerTimeout, distributedMode,groupPreferenceList));
    }

    public static RuntimeAPI createFromServerDispatcher( Map options, ConnectionDescriptor serverDispatcher)
        throws RuntimeAPIException {
        return(createFromServerDispatcher(options, serverDispatcher, ConnectionDescriptor.DEFAULT_AUTH_SERVER_TIMEOUT, false, null,
                                           ConnectionDescriptor.DEF_RETRY));
    }

    public static RuntimeAPI createFromServerDispatcher( Map options,
                                                         ConnectionDescriptor serverDispatcher,
                                                         int dispatcherTimeout,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[])
        throws RuntimeAPIException {
        // Same split as the overload without options: the dispatcher timeout is written to the
        // descriptor, the auth server timeout travels as an argument.
        serverDispatcher.setTimeout(dispatcherTimeout);
        return(createFromServerDispatcher(options, serverDispatcher, authServerTimeout,distributedMode, groupPreferenceList,
                                           ConnectionDescriptor.DEF_RETRY));
    }

    public static RuntimeAPI createFromServerDispatcher( Map options,
                                                         ConnectionDescriptor serverDispatcher,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[])
        throws RuntimeAPIException {
        return(createFromServerDispatcher(options, serverDispatcher,authServerTimeout,distributedMode,
                                           groupPreferenceList,ConnectionDescriptor.DEF_RETRY));
    }

    public static RuntimeAPI createFromServerDispatcher( Map options,
                                                         ConnectionDescriptor serverDispatcher,
                                                         int dispatcherTimeout,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[],
                                                         int retryCount)
        throws RuntimeAPIException {
        // The caller's retryCount is kept through delegation, unlike the shorter overloads that
        // fall back to ConnectionDescriptor.DEF_RETRY.
        serverDispatcher.setTimeout(dispatcherTimeout);
        return(createFromServerDispatcher(options, serverDispatcher,authServerTimeout,distributedMode,
                                           groupPreferenceList,retryCount));
    }

    public static RuntimeAPI createFromServerDispatcher( Map options,
                                                         ConnectionDescriptor serverDispatcher,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String[] groupPreferenceList,
                                                         int retryCount)
        throws RuntimeAPIException {
        // Credentials are added to the dispatcher descriptor only; the auth servers it lists are
        // reached through the proxy with authServerTimeout.
        serverDispatcher.addCredentials(options);

        // The proxy acts as the server list source, so the pool learns its servers from the
        // dispatcher rather than from a fixed list.
        IServerListProvider listProvider = new ServerDispatcherProxy( serverDispatcher, authServerTimeout);
        return(createFromServerListProvider(listProvider,retryCount,distributedMode,options,groupPreferenceList));
    }

    public static RuntimeAPI createFromServerDispatchers( ConnectionDescriptor[] serverDispatchers)
        throws RuntimeAPIException {
        // As with a single dispatcher, the dispatchers' own timeouts are not changed by this
        // overload.
        return(createFromServerDispatchers(null, serverDispatchers, ConnectionDescriptor.DEFAULT_AUTH_SERVER_TIMEOUT, false, null,
                                           ConnectionDescriptor.DEF_RETRY));
    }

    public static RuntimeAPI createFromServerDispatchers(ConnectionDescriptor[] serverDispatchers,
                                                         int dispatcherTimeout,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[])
        throws RuntimeAPIException {
        // Every dispatcher in the array receives the same timeout before any other step runs.
        setAllTimeouts(serverDispatchers, dispatcherTimeout);
        return(createFromServerDispatchers(null, serverDispatchers, authServerTimeout, distributedMode,groupPreferenceList));
    }

    public static RuntimeAPI createFromServerDispatchers(ConnectionDescriptor[] serverDispatchers,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[])
        throws RuntimeAPIException {
        return(createFromServerDispatchers(null, serverDispatchers, authServerTimeout,distributedMode,groupPreferenceList));
    }

    public static RuntimeAPI createFromServerDispatchers(ConnectionDescriptor[] serverDispatchers,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[],
                                                         int retryCount)
        throws RuntimeAPIException {
        return(createFromServerDispatchers(null, serverDispatchers, authServerTimeout,distributedMode,
                                           groupPreferenceList,retryCount));
    }

    /* now with authServerOptions as Map */

    public static RuntimeAPI createFromServerDispatchers( Map options, ConnectionDescriptor[] serverDispatchers)
        throws RuntimeAPIException {
        return(createFromServerDispatchers(options, serverDispatchers, ConnectionDescriptor.DEFAULT_AUTH_SERVER_TIMEOUT, false,
                                           null,ConnectionDescriptor.DEF_RETRY));
    }

    public static RuntimeAPI createFromServerDispatchers(Map options,
                                                         ConnectionDescriptor[] serverDispatchers,
                                                         int dispatcherTimeout,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[])
        throws RuntimeAPIException {
        // Options are not applied here; they reach each descriptor later through
        // addListOldCredentials in the final overload.
        setAllTimeouts(serverDispatchers, dispatcherTimeout);
        return(createFromServerDispatchers(options, serverDispatchers, authServerTimeout, distributedMode,groupPreferenceList,
                                           ConnectionDescriptor.DEF_RETRY));
    }

    public static RuntimeAPI createFromServerDispatchers(Map options,
                                                         ConnectionDescriptor[] serverDispatchers,
                                                         int authServerTimeout,
                                                         boolean distributedMode, String groupPreferenceList[])
        throws RuntimeAPIException {
        return(createFromServerDispatchers(options, serverDispatchers, authServerTimeout,distributedMode,
                                           groupPreferenceList, ConnectionDescriptor.DEF_RETRY));
    }


    public static RuntimeAPI createFromServerDispatchers(Map options,
                                                         ConnectionDescriptor[] serverDispatchers,
                                                         int dispatcherTimeout,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[],
                                                         int retryCount)
        throws RuntimeAPIException {
        // The caller's retryCount is passed on, unlike the overloads above that fall back to
        // ConnectionDescriptor.DEF_RETRY.
        setAllTimeouts(serverDispatchers, dispatcherTimeout);
        return(createFromServerDispatchers(options, serverDispatchers, authServerTimeout,distributedMode,
                                           groupPreferenceList,retryCount));
    }

    public static RuntimeAPI createFromServerDispatchers(Map options,
                                                         ConnectionDescriptor[] serverDispatchers,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[],
                                                         int retryCount)
        throws RuntimeAPIException {
        // A null server list is passed to the pool, so only the dispatchers are used as the source
        // of servers.
        return(createFromServerDispatchers(options,serverDispatchers,null,authServerTimeout,
                                           distributedMode,groupPreferenceList,retryCount));
    }

    public static RuntimeAPI createFromServerDispatchers(Map options,
                                                         ConnectionDescriptor[] serverDispatchers,
                                                         List serverList,
                                                         int authServerTimeout,
                                                         boolean distributedMode,
                                                         String groupPreferenceList[],
                                                         int retryCount)
        throws RuntimeAPIException {

        if (serverDispatchers == null) {
            throw(new InvalidArgumentException("null server dispatcher array supplied"));
        }

        // Passing the default timeout makes addListOldCredentials apply only the options: for
        // example, with two dispatchers whose timeouts were set to 30 earlier, both still have 30
        // afterwards.
        addListOldCredentials(Arrays.asList(serverDispatchers),options,
                              ConnectionDescriptor.DEFAULT_AUTH_SERVER_TIMEOUT);

        // The pool takes the dispatchers, the optional extra server list, and the timeout it will
        // use for the auth servers it finds.
        IServerListProvider listProvider = new ServerDispatcherPool( serverDispatchers,serverList,authServerTimeout);
        return (createFromServerListProvider(listProvider,retryCount,distributedMode,options,groupPreferenceList));
    }

    public static RuntimeAPI createCachingAPI(RuntimeAPI api, CacheManager cacheMgr)
        throws RuntimeAPIException {
        // Wraps an existing API with a cache in front of it; the wrapped API, including any retry
        // wrapper, is used for requests the cache does not serve.
        return(new CachingRuntimeAPI(api, cacheMgr));
    }

    public static RuntimeAPI createCachingAPI(RuntimeAPI api, int cacheSize, int cacheTTL)
        throws RuntimeAPIException {
        // Builds a new CacheManager for this one wrapper, so two calls produce two independent
        // caches.
        return(createCachingAPI(api, new CacheManager( cacheSize, cacheTTL)));
    }

    private static RuntimeAPI createFromServerListProvider(IServerListProvider listProvider, int retryCount,
                                                           boolean distributedMode, Map options, String[] groupPreferenceList)
        throws RuntimeAPIException {
        // The pool gets the provider, the distributed flag, the options and the group preferences;
        // no connection is opened here, unlike the single-server path.
        AuthServerPool serverPool = new AuthServerPool(listProvider, distributedMode,options,groupPreferenceList);
        RuntimeAPI api = new ServerPoolBasedRuntimeAPI(serverPool);
        // Retry is applied outside the pool-based API, so each retry goes back through the pool.
        return (decorateAPI(api,retryCount));
    }

    private static RuntimeAPI decorateAPI(RuntimeAPI api, int retryCount) {
        // Zero or a negative count returns the API unwrapped; a count of 3 gives
        // RetryRuntimeAPI(api, 3).
        return((retryCount > 0) ? new RetryRuntimeAPI(api, retryCount) : api);
    }

    private static void setAllTimeouts(ConnectionDescriptor[] desc, int timeout) {
        // Every element is changed in place; a null element throws NullPointerException after the
        // earlier elements have already been updated.
        for(int i=0; i<desc.length; i++) {
            desc[i].setTimeout(timeout);
        }
    }

    // Applies the options and one bulk timeout to every connection descriptor
    // in the list; the default timeout leaves each descriptor's own timeout unchanged.

    private static void addListOldCredentials(List list, Map options, int timeout) {
        Iterator it = list.iterator();
        while(it.hasNext()) {
            ConnectionDescriptor desc = (ConnectionDescriptor)it.next();
            desc.addCredentials(options);
            // A caller that wants to change timeouts must pass a value other than
            // DEFAULT_AUTH_SERVER_TIMEOUT; passing exactly that value applies only the options and
            // is never treated as a reset.
            if (timeout != ConnectionDescriptor.DEFAULT_AUTH_SERVER_TIMEOUT) {
                desc.setTimeout(timeout);
            }
        }
    }
}
