/*
 * Carries runtime API calls to one auth server over a single socket: authentication,
 * authorization, tokens, user properties, groups and identity mappings. Each call is a remote
 * procedure sent over a multiplexed stream that is opened on the socket's stream bundle for that
 * call alone. The constructor connects, builds the RPC manager and asks the server for its
 * protocol version. That version then decides how requests are shaped (CLIENT_VERSION for exactly
 * BASE_55, option trimming above it) and which result keys are produced. Every remote call passes
 * through invokeGenericProcedure, whose synchronized startCommand/endCommand pair counts open
 * commands, keeps delay statistics and lets close wait until running calls drain.
 */
package zenvatia.runtime;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import zenvatia.authserver.RuntimeAPIDomainMapper;
import zenvatia.connect.ConnectionDescriptor;
import zenvatia.runtime.impl.AuthServerException;
import zenvatia.runtime.impl.ResultChecker;
import zenvatia.util.debug.Debug;
import zenvatia.util.io.BlockingByteArrayInputStream;
import zenvatia.util.io.StreamBundle;
import zenvatia.util.io.mux.MuxTransportManager;
import zenvatia.util.io.rpc.IDomainMapper;
import zenvatia.util.io.rpc.INodeFactory;
import zenvatia.util.io.rpc.RPCException;
import zenvatia.util.io.rpc.RPCManager;
import zenvatia.util.io.rpc.fope.NodeFactory;
import zenvatia.util.version.ProtocolVersion;

/**
The means by which the AuthServerProxy communicates to an Auth Server.
This class implements the protocol elements to make and receive
remote runtime api procedure calls.
*/
class AuthServerConnection implements RuntimeAPI, IdentityMapping, LibertyIDMapping {

    /**
     * Channel id handed to MuxTransportManager when each call opens its stream bundle on the
     * shared transport.
     */
    private static final int AUTH_CLIENT_MUX_ID = 0;

    /**
     * This client's own runtime-API protocol version. It is offered in the constructor's probe
     * when no "_proto" override is given, and sent as CLIENT_VERSION to servers at exactly
     * BASE_55.
     */
    private static Integer myProtocolVersion = ProtocolVersion.getInteger(ProtocolVersion.RUNTIME_API_PROTOCOL);

    private Socket mySocket;
    private int myTimeout;
    private int mySocketCreateTimeout;
    /**
     * True from construction until the end of close; startCommand refuses new calls once it is
     * false.
     */
    private boolean myIsSocketOpen;
    private RPCManager myRPCManager;
    private AuthServerProxy myServerProxy;
    /**
     * Connection-wide options. The constructor removes TCP_DELAY, _proto and its temporary
     * CLIENT_VERSION from this map, which is the caller's own map. What is left is the baseline
     * that makeAuthOptionsMap copies and compares against.
     */
    private Map myOptions;
    private StreamBundle myTransportStreamBundle;

    // for administrative reporting
    private int openCommands = 0;
    /**
     * Set by close. From then on startCommand rejects calls, and endCommand wakes close once the
     * last open command finishes.
     */
    private boolean shuttingDown = false;
    /**
     * Stays 0 if the server reports no parsable version. It is compared against BASE_55 to choose
     * request and result formats and the mux mode.
     */
    private int serverProtocolVersion = 0;

    private float averageDelay = 0; // moving average of number of ms to complete a command
    private long requestCount = 0;

    /**
     * When true, a timeout or IO failure inside a call closes this whole connection.
     */
    private boolean autoClose = false;

    // connection stats
    private long connectTime;
    /**
     * Remains -1 until the first call that returns a non-null result; it is reported in the
     * connection status.
     */
    private long lastTime = -1;

    /**
     * The version probe through testServer runs while serverProtocolVersion is still 0, so that
     * first call uses the mux mode and formats for version 0. If the probe fails, testServer
     * returns a failure map with no PROTOCOL_VERSION, and the version stays 0.
     */
    AuthServerConnection(AuthServerProxy serverProxy, int timeout, Map options, int socketCreateTimeout) throws IOException {
        mySocket = serverProxy.getSocketFactory().createSocket(serverProxy.getHost(), serverProxy.getPort(), socketCreateTimeout);
        // Read timeouts are applied per call on the mux input stream in invokeGenericProcedure, so
        // the socket itself blocks without a limit.
        mySocket.setSoTimeout(0);  // handled by transport streams
        myTransportStreamBundle = new StreamBundle(mySocket); // tbd buffering for performance
        myIsSocketOpen = true;
        myServerProxy = serverProxy;
        // A negative timeout is clamped to 0.
        myTimeout = Math.max(0, timeout);
        mySocketCreateTimeout = socketCreateTimeout;
        myOptions = options;
        connectTime = System.currentTimeMillis();

        String tcp_delay = (String) myOptions.remove("TCP_DELAY");
        // Nagle's algorithm is turned off unless TCP_DELAY is exactly "ON". For example, a missing
        // value or "OFF" both give setTcpNoDelay(true).
        mySocket.setTcpNoDelay(((tcp_delay!=null) &&(tcp_delay.equals("ON"))) ? false : true);

        INodeFactory nodeFactory = new NodeFactory();
        IDomainMapper domainMapper = new RuntimeAPIDomainMapper(nodeFactory);
        myRPCManager = new RPCManager(domainMapper, nodeFactory);

        // determine the version number to be used
        String useVer = (String) myOptions.remove("_proto");
        // CLIENT_VERSION is present only for this probe and is removed right after, so it never
        // becomes part of the per-call baseline.
        myOptions.put("CLIENT_VERSION", (useVer != null) ? useVer : myProtocolVersion.toString());
        // "_proto" was removed just above, so testServer makes a real testServerMap remote call
        // here instead of answering locally.
        Map testResult = testServer(myOptions);
        myOptions.remove("CLIENT_VERSION");

        // An explicit "_proto" override wins over the version the server reports.
        if (useVer == null) {
            useVer = (String) testResult.get("PROTOCOL_VERSION");
        }

        // A non-numeric version string leaves serverProtocolVersion at 0.
        try {
            if (useVer != null)
                serverProtocolVersion = Integer.parseInt(useVer);
        } catch (Exception e) { /** shouldn't happen */ }
    }

    public AuthServerProxy getServerProxy() {
        return myServerProxy;
    }

    public Map checkResourceStatus(Map options) throws RuntimeAPIException {
        Object[] args = {options};
        Map resultMap = invokeMapProcedure("checkResourceStatus", args);
        ResultChecker.checkResult(resultMap);
        return resultMap;
    }

    /**
     * Builds the per-call options by copying myOptions and applying three flags, each removed from
     * the request. Flag values other than those listed leave the inherited setting unchanged. For
     * example, APPLICATION_PROPERTIES_ONLY on authentication changes nothing here.
     */
    private Map makeAuthOptionsMap(Map request, boolean isAuthZ) {
        Map options = new HashMap(myOptions);

        Object propsOpt = request.remove("PROPERTIES_OPTION");
        if (propsOpt != null) {
            if (propsOpt.equals("OFF")) {
                options.put("props", "false");
            } else if (propsOpt.equals("ON")) {
                options.put("props", "true");
            } else if (propsOpt.equals("APPLICATION_PROPERTIES_ONLY") && isAuthZ) {
                options.put("props", "app_props");
            }
        }

        // for authn make sure we do not set "app_props".
        if (!isAuthZ && options.get("props").equals("app_props")) {
            options.put("props", "false");
        }

        Object tokenOpt = request.remove("TOKENS_OPTION");
        if (tokenOpt != null) {
            if (tokenOpt.equals("OFF")) {
                options.put("tokens", "false");
            } else if (tokenOpt.equals("ON")) {
                options.put("tokens", "true");
            }
        }

        Object groupsOpt = request.remove("GROUPS_OPTION");
        if (groupsOpt != null) {
            if (groupsOpt.equals("OFF")) {
                options.put("groups", "false");
            } else if (groupsOpt.equals("ON")) {
                options.put("groups", "true");
            }
        }

        // see that we don't send the same options as the connection already has
        if (serverProtocolVersion > ProtocolVersion.BASE_55) {
            Iterator i = myOptions.entrySet().iterator();

            while (i.hasNext()) {
                Map.Entry e = (Map.Entry)i.next();
                String key = (String) e.getKey();
                String val = (String) options.get(key);
                if (val.equals(e.getValue())) {
                    options.remove(key);
                }
            }
        }
        return options;
    }

    /**
     * A "_token" flag asks for token contents only when the effective tokens setting is "true"
     * (case-insensitive). The effective setting is the per-call value, or the connection value
     * when trimming removed it. An "_opts" flag returns myOptions overlaid by the per-call
     * options; without it the result is null.
     */
    private Map getCachingOptions(Map options, Map callOpts) {
        Map cachingOptions = null;

        if (options.remove("_token") != null) {
            String val = callOpts.get("tokens") != null ? (String) callOpts.get("tokens") : (String) myOptions.get("tokens") ;
            if (val.equalsIgnoreCase("true")) {
                options.put("SC_GET_TOKEN_CONTENTS", "true");
            }
        }
        if (options.remove("_opts") != null) {
            cachingOptions = new HashMap();
            cachingOptions.putAll(myOptions);
            cachingOptions.putAll(callOpts); // cache after parms update
        }
        return cachingOptions;
    }

    /**
     * Attaches the merged options under "_opts" only when the caller asked for them.
     */
    private Map replyWithCachingOptions(Map resultMap, Map options) {
        if (options != null) {
            resultMap.put("_opts", options);
        }
        return resultMap;
    }

    /**
     * Works on a copy, so the flags removed by makeAuthOptionsMap and getCachingOptions stay in
     * the caller's map. Flags are removed before the request is sent, and key retrofitting happens
     * before checkResult can throw.
     */
    public Map authenticate(Map options) throws RuntimeAPIException {
        options = new HashMap(options); // local copy
        Map newOptions = makeAuthOptionsMap(options, false);

        Map cachingOptions = getCachingOptions(options, newOptions);

        // Only servers at exactly BASE_55 get CLIENT_VERSION inside the request, here as an
        // Integer.
        if (serverProtocolVersion == ProtocolVersion.BASE_55) {
            options.put("CLIENT_VERSION", myProtocolVersion);
        }

        Object[] args = {options, newOptions};
        Map resultMap = invokeMapProcedure("authenticate", args);

        retrofitResultMap(resultMap);
        replyWithCachingOptions(resultMap, cachingOptions);
        ResultChecker.checkResult(resultMap);
        return resultMap;
    }

    /**
     * Same sequence as authenticate, but with isAuthZ true, so "app_props" may be requested. The
     * condition map travels between the request and the per-call options.
     */
    public Map authorize(Map options, Map conditionMap) throws RuntimeAPIException {
        options = new HashMap(options); // local copy
        Map newOptions = makeAuthOptionsMap(options, true);

        Map cachingOptions = getCachingOptions(options, newOptions);

        if (serverProtocolVersion == ProtocolVersion.BASE_55) {
            options.put("CLIENT_VERSION", myProtocolVersion);
        }

        Object[] args = {options, conditionMap, newOptions};
        Map resultMap = invokeMapProcedure("authorize", args);

        retrofitResultMap(resultMap);
        replyWithCachingOptions(resultMap,cachingOptions);
        ResultChecker.checkResult(resultMap);
        return resultMap;
    }

    /**
     * Makes both result key styles available. At BASE_55 or later, CT_USER_PROPERTIES (a map of
     * value sets) is flattened into the SC string using the first value of each set. For example,
     * {dept:{eng}, cn:{Ann}} becomes "dept,eng,cn,Ann" in map iteration order. Older servers' SC
     * string is parsed back into pairs of single-value sets, and a trailing key without a value is
     * dropped.
     */
    private void retrofitResultMap(Map resultMap) {
        if (serverProtocolVersion >= ProtocolVersion.BASE_55) { /** make sure the preferred ct new keys work */
            Map propMap = (Map)resultMap.get("CT_USER_PROPERTIES");
            StringBuffer buf = new StringBuffer(256);
            if (propMap != null) {
                Set entrySet = propMap.entrySet();
                Map.Entry entry= null;
                Iterator i = entrySet.iterator();
                while(i.hasNext()) {
                    entry = (Map.Entry) i.next();
                    Set valSet = (Set)entry.getValue();
                    Object[] values = valSet.toArray();
                    buf.append(entry.getKey());
                    buf.append(",");
                    // An empty value set still writes its key and a comma, so that pair has an
                    // empty value in the string.
                    if (values.length  > 0) buf.append(values[0]);
                    if (i.hasNext()) {buf.append(",");}
                }
                resultMap.put("SC_USER_PROPERTIES", buf.substring(0, buf.length()));
            }
        } else { /** make sure the new ct keys work */
            String szProps = (String)resultMap.get("SC_USER_PROPERTIES");
            if (szProps != null) {
                StringTokenizer st = new StringTokenizer(szProps, ",");
                Map propMap = new HashMap();
                while (st.hasMoreTokens()) {
                    String key = st.nextToken();
                    if (st.hasMoreTokens()) {
                        Set valSet = new HashSet();
                        valSet.add(st.nextToken());
                        propMap.put(key, valSet);
                    }
                }
                resultMap.put("CT_USER_PROPERTIES", propMap);
            }
        }
    }

    /**
     * The args array holds the same map, so the "_ip" additions below are sent. The client IP
     * defaults to this socket's local address, and the end-user IP defaults to the client IP.
     */
    public String createToken(Map tokenContents) throws RuntimeAPIException, TokenException {
        Object[] args = {tokenContents};
        if (tokenContents.remove("_ip") != null) {
            if (tokenContents.get("SC_CLIENT_IP") == null)
                tokenContents.put("SC_CLIENT_IP", mySocket.getLocalAddress().getHostAddress());
            if (tokenContents.get("SC_END_USER_IP") == null)
                tokenContents.put("SC_END_USER_IP", tokenContents.get("SC_CLIENT_IP"));
        }

        Map resultMap = invokeMapProcedure("createToken", args);
        ResultChecker.checkTokenResult(resultMap);
        // On success, when SC_GET_TOKEN_CONTENTS was set (for example by getCachingOptions), the
        // whole result map is copied into the caller's token map.
        if (tokenContents.remove("SC_GET_TOKEN_CONTENTS") != null) tokenContents.putAll(resultMap);
        return (String) resultMap.get("RESULT");
    }

    /**
     * Like the other single-token calls, returns RESULT after checkTokenResult has accepted the
     * reply.
     */
    public String setTokenValue(String tokenID, String key, String value) throws RuntimeAPIException, TokenException {
        Object[] args = {tokenID, key, value};
        Map resultMap = invokeMapProcedure("setTokenValue", args);
        ResultChecker.checkTokenResult(resultMap);
        return (String) resultMap.get("RESULT");
    }

    public String getTokenValue(String tokenID, String key) throws RuntimeAPIException, TokenException {
        Object[] args = {tokenID, key};
        Map resultMap = invokeMapProcedure("getTokenValue", args);
        ResultChecker.checkTokenResult(resultMap);
        return (String) resultMap.get("RESULT");
    }

    /**
     * A "_token" flag in the caller's map becomes an SC_GET_TOKEN_CONTENTS request. After success,
     * the full result map is put back under "_token" in that same map.
     */
    public String setTokenValues(String tokenID, Map propertyMap) throws RuntimeAPIException, TokenException {
        boolean retContents = false;

        if (propertyMap.remove("_token") != null) {
            retContents = true;
            propertyMap.put("SC_GET_TOKEN_CONTENTS", "true");
        }

        Object[] args = {tokenID, propertyMap};
        Map resultMap = invokeMapProcedure("setTokenValues", args);
        ResultChecker.checkTokenResult(resultMap);

        if (retContents) {
            propertyMap.remove("SC_GET_TOKEN_CONTENTS");
            propertyMap.put("_token", resultMap);
        }

        return (String) resultMap.get("RESULT");
    }

    /**
     * Returns the whole checked result map rather than one RESULT value.
     */
    public Map getTokenValues(String tokenID) throws RuntimeAPIException, TokenException {
        Object[] args = {tokenID};
        Map resultMap = invokeMapProcedure("getTokenValues", args);
        ResultChecker.checkTokenResult(resultMap);
        return resultMap;
    }

    public String validateToken(String tokenID) throws RuntimeAPIException, TokenException {
        Object[] args = {tokenID};
        Map resultMap = invokeMapProcedure("validateToken", args);
        ResultChecker.checkTokenResult(resultMap);
        return (String) resultMap.get("RESULT");
    }

    /**
     * Decodes RETURN_CODE here rather than through ResultChecker. A missing code raises
     * RuntimeAPIException with the AUTHENTICATION_RESULT text. Any code other than
     * PROPERTY_READ_SUCCEEDED is mapped to an exception.
     */
    public String getUserProperty(Map options, String key) throws RuntimeAPIException {
        Object[] args = {options, key};
        Map resultMap = invokeMapProcedure("getUserProperty", args);

        String return_code = (String) resultMap.get("RETURN_CODE");

        if (return_code == null) {
            String msg = (String) resultMap.get("AUTHENTICATION_RESULT");
            throw new RuntimeAPIException(msg);
        }

        if (!return_code.equals("PROPERTY_READ_SUCCEEDED")) {
            String msg = (String) resultMap.get("EXCEPTION_MESSAGE");
            // Falls back to "SERVER_ERROR" when the server gives no exception message.
            if (msg == null) msg = "SERVER_ERROR";

            String etype = (String) resultMap.get("EXCEPTION_TYPE");

            if (return_code.equals("SECURITY_ERROR")
               /** some servers mark only EXCEPTION_TYPE for a security error, so check both */ ||
               ((etype != null) && etype.equals("SecurityException"))) {
                throw new SecurityException(msg);
            } if (return_code.equals("INVALID_USER"))
                {
                    // An unknown user is reported as a missing property, with the authentication
                    // result as its message.
                    msg = (String) resultMap.get("AUTHENTICATION_RESULT");
                    throw new PropertyNotFoundException(msg);
                } else if (return_code.equals("PROPERTY_NOT_FOUND")) {
                    throw new PropertyNotFoundException(msg);
                } else {
                    throw new RuntimeAPIException(msg);
                }
        } else {
            return (String) resultMap.get("RESULT");
        }
    }

    /**
     * Single-valued view of all properties: each key keeps the first element of its value set, and
     * keys with empty sets are left out.
     */
    public Map getUserProperties(Map options) throws RuntimeAPIException {
        Map propertyMap = new HashMap();
        Map tempPropMap = getUserProperties(options, null);
        if (tempPropMap.size() > 0) {
            Set entrySet = tempPropMap.entrySet();
            Map.Entry entry = null;
            Iterator i = entrySet.iterator();
            Set valSet = null;
            Object[] values = null;
            while(i.hasNext()) {
                entry = (Map.Entry) i.next();
                valSet = (Set)entry.getValue();
                values = valSet.toArray();
                if(values.length > 0) propertyMap.put(entry.getKey(), values[0]);
            }
        }
        return propertyMap;
    }


    /**
     * A null key set asks for every property. The reply shape depends on the version: BASE_55 or
     * later returns CT_USER_PROPERTIES directly, and older servers send flat numbered pairs. An
     * empty map is returned rather than null.
     */
    public Map getUserProperties(Map options, Set key_set) throws RuntimeAPIException {
        options = new HashMap(options); // local copy
        if (serverProtocolVersion == ProtocolVersion.BASE_55) {
            options.put("CLIENT_VERSION", myProtocolVersion);
        }
        if (key_set != null) {
            options.put("CT_PROPERTY_NAMES", key_set);
        }

        Object[] args = {options};
        Map resultMap = invokeMapProcedure("getUserProperties", args);
        ResultChecker.checkPropertyResult(resultMap);

        Map phash = null;
        if (serverProtocolVersion >= ProtocolVersion.BASE_55) { /** new client-server use new ct keys */
            phash = (Map) resultMap.get("CT_USER_PROPERTIES");
        } else {
            // PROPERTY_COUNT "2" reads _PROP_0/_VAL_0 and _PROP_1/_VAL_1. A missing or non-numeric
            // count makes parseInt throw NumberFormatException, which yields no properties.
            int pcnt = 0;
            try {
                pcnt = Integer.parseInt((String) resultMap.get("PROPERTY_COUNT"));
            } catch (NumberFormatException ne) {
                pcnt = 0;
            }

            phash = new HashMap();
            for (int i=0; i<pcnt; i++) {
                HashSet props_per = new HashSet();
                props_per.add(resultMap.get("_VAL_" + i));
                phash.put(resultMap.get("_PROP_" + i), props_per);
            }
        }

        if (phash == null) {
            phash = new HashMap();
        }

        return phash;
    }

    /**
     * RETURN_CODE must be "true", "false" or INVALID_USER. An unknown user counts as not in the
     * group, and any other value throws.
     */
    public boolean isUserInGroup(Map options, String groupName) throws RuntimeAPIException {
        Object[] args = {options, groupName};
        Map resultMap = invokeMapProcedure("isUserInGroup", args);
        ResultChecker.checkResult(resultMap);

        String result = (String) resultMap.get("RETURN_CODE");
        if (result == null) {
            throw new RuntimeAPIException("missing value for RETURN_CODE");
        } else if ("true".equals(result)) {
            return true;
        } else if ("false".equals(result)) {
            return false;
        } else if ("INVALID_USER".equals(result)) {
            return false;
        } else {
            throw new RuntimeAPIException("unexpected value \"" + result + "\" for RETURN_CODE");
        }
    }

    /**
     * An unknown user gives an empty list. RESULT is split on commas, and StringTokenizer skips
     * empty entries, so "a,,b" gives [a, b].
     */
    public List getGroupsForUser(Map options) throws RuntimeAPIException {
        Object[] args = {options};
        Map resultMap = invokeMapProcedure("getGroupsForUser", args);
        ResultChecker.checkResult(resultMap);
        String return_code = (String) resultMap.get("RETURN_CODE");
        if ("INVALID_USER".equals(return_code)) {
            return new ArrayList();
        }
        String result = (String) resultMap.get("RESULT");
        if (result == null) {
            throw new RuntimeAPIException("missing value for RESULT");
        } else {
            List resultList = new ArrayList();
            StringTokenizer st = new StringTokenizer(result, ",");
            while (st.hasMoreTokens()) {
                resultList.add(st.nextToken());
            }
            return resultList;
        }
    }

    /**
     * A null map is replaced by the shared empty map before sending.
     */
    public Map clearServerCaches(Map options) throws RuntimeAPIException {
        if (options == null) options = MapUtil.EMPTY_MAP;
        Object[] args = {options};
        return invokeMapProcedure("clearServerCaches", args);
    }

    /**
     * Never throws RuntimeAPIException; any remote failure comes back as the server-test-failed
     * map. If the map contains "_proto", no remote call is made: the current version is written
     * into the caller's map as an Integer and that map is returned.
     */
    public Map testServer(Map options) {
        try {
            if (options == null) {
                options = MapUtil.EMPTY_MAP;
            } else if (options.get("_proto") != null) {
               /** force the protocol version now -- we don't want to do a remote call here */
               options.put("_proto", new Integer(serverProtocolVersion));
               return options;
            }

            Object[] args = {options};
            return invokeMapProcedure("testServerMap", args);
        } catch (RuntimeAPIException e) {
            return MapUtil.makeServerTestFailedMap();
        }
    }

    public void refresh() throws RuntimeAPIException {
        // connection handles all of its own refresh
    }

    /**
     * Marks the connection as shutting down, then waits on this monitor until endCommand reports
     * zero open commands. wait releases the lock, so running calls can finish. An interrupt ends
     * the wait early. After that the socket is closed, the proxy is told, and the connection is
     * marked closed.
     */
    public synchronized void close() {
        shuttingDown = true;
        // loop until commands are finished.
        try {
            while (openCommands > 0) {
                wait();
            }
        } catch (InterruptedException e) {
            if (Debug.isActive()) {
                Debug.println("AuthServerConnection.close: interrupted while waiting for commands to complete. (shouldn't happen)");
            }
        }

        try {
            mySocket.close();
        } catch (Exception e) {}

        getServerProxy().connectionClosed(this);
        // tbd send notification to the server
        myIsSocketOpen = false;
    }

    // status info for administrative reporting

    public AuthServerStatus[] getConnectionStatus() {
        // Reads the counters under the lock so the status is one consistent snapshot. Uptime is
        // connectTime while open and -1 after close. A plain descriptor is wrapped in a
        // ServerDescriptor with the default location class.
        AuthServerStatus[] result = new AuthServerStatus[1];
        ConnectionDescriptor cd = myServerProxy.getDescriptor();

        synchronized (this) {
            long up = (myIsSocketOpen) ? connectTime : -1;
            ServerDescriptor sd = null;
            if (cd instanceof ServerDescriptor) {
                sd = (ServerDescriptor) cd;
            } else {
                sd = new ServerDescriptor(
                  cd.getHost(), cd.getPort(), cd.getSSLMode(),
                  ServerDescriptor.DEFAULT_LOCATION_CLASS, cd.getTimeout());
            }
            result[0] = new AuthServerStatus(sd, up, lastTime, requestCount, averageDelay, openCommands);
        }
        return result;
    }

    public LibertyIDMapping getLibertyIDMappingAPI()
        throws RuntimeAPIException
    {
        // This connection serves the Liberty mapping API itself.
        return this;
    }

    public IdentityMapping getIdentityMappingAPI()
        throws RuntimeAPIException
    {
        // This connection serves the identity mapping API itself.
        return this;
    }

    /**
     * getUserMapping(Map request)
     * Retrieves user mapping from the server
     * @param  params Map key value pair of
     * request
     * @return a Map of identity maps for the request
     */
    public Map getUserMapping(Map params) throws RuntimeAPIException {

        //validate params
        String userName = (String)params.get("CT_NAME");
        String mappedName = (String)params.get("MAPPED_NAME");
        String mappedDomain = (String)params.get("MAPPED_DOMAIN");

        // The domain must be non-empty. Exactly one of CT_NAME and MAPPED_NAME may be non-empty:
        // both set or both empty throws before any remote call.
        boolean hasName = validateParamNoEx(userName);
        boolean hasMName = validateParamNoEx(mappedName);
        validateParam(mappedDomain, "Domain can't be null or empty");

        //normal xor case since domain always has to be true
        if ((hasName && hasMName) || (!hasName && !hasMName)) {
            throw new RuntimeAPIException ("Either CT_NAME or MAPPED_NAME "+
                                           "must be specified, but not both");
        }

        Object[] args = {params};
        Map result = invokeMapProcedure("getUserMapping", args);
        ResultChecker.checkResult(result);
        return result;
    }

    /**
     * getFedIdentityMapping(Map request)
     *
     * Look up the map for the request provided; exactly one of
     * CT_NAME, MAPPED_NAME or FED_NAME must be given
     *
     * @param request the lookup request
     * returns a Map of mapped values
     */
    public Map getFedIdentityMapping(Map request) throws RuntimeAPIException {
        String userName = (String) request.get("CT_NAME");
        String mappedName = (String) request.get("MAPPED_NAME");
        String fedName = (String) request.get("FED_NAME");
        String[] paramStrings = {userName, mappedName, fedName};
        String mappedDomain = (String) request.get("MAPPED_DOMAIN");

        //validate params
        validateFedProvider(request);
        validateParam(mappedDomain, "Domain can't be null or empty.");

        // Counts non-empty lookup keys among CT_NAME, MAPPED_NAME and FED_NAME. The second
        // non-empty key throws at once. Provider type and domain were already checked above.
        boolean good = false;
        for (int i = 0; i < paramStrings.length; i++) {
            if (validateParamNoEx(paramStrings[i])) {
                if (good) {
                    throw new RuntimeAPIException ("Multiple lookup keys specified.");
                }
                good = true;
            }
        }

        if (!good)
            throw new RuntimeAPIException ("No lookup key specified.");

        Object[] args = {request};
        Map result = invokeMapProcedure("getFedIdentityMapping", args);
        ResultChecker.checkResult(result);
        return result;
    }

    /**
     * PROVIDER_TYPE must be exactly "IDP" or "SP", compared case-sensitively.
     */
    private void validateFedProvider(Map fed)
                        throws RuntimeAPIException {

        String providerType = (String)fed.get("PROVIDER_TYPE");

        if (providerType == null)
            throw new RuntimeAPIException("No provider type present.");

        String idp= "IDP";
        String sp = "SP";
        if (!(idp.equals(providerType) || sp.equals(providerType)))
            throw new RuntimeAPIException("Only Liberty provider types are allowed.");
    }    

    /**
     * isOpen
     * Returns the state of connection
     * @return Returns a boolean
     */
    boolean isOpen() {
        return myIsSocketOpen;
    }

    void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    long getRequestCount() {
      return requestCount;
    }

    float getAverageDelay() {
        return averageDelay;
    }

    int getOpenCommands() {
        // A closed connection reports no open commands, whatever the counter holds.
        return isOpen() ? openCommands : 0;
    }

    long getConnectTime() {
        return connectTime;
    }

    /**
     * A NullPointerException during the call causes null-valued entries to be stripped from
     * HashMap arguments, followed by one retry; other Map types are left as they are. A second
     * NullPointerException propagates. Each attempt is counted separately by
     * startCommand/endCommand.
     */
    private Map invokeMapProcedure(String procName, Object[] args)
        throws RuntimeAPIException {
        Object retVal = null;
        try
        {
            retVal = invokeGenericProcedure(procName, args);
            return (Map) retVal;
        }
        catch (NullPointerException npe)
        {
            //attempt to fix the error by
            //removing any null values from maps
            for (int i = 0; i < args.length; i++)
            {
                if (args[i] instanceof HashMap)
                {
                    // values().remove(null) removes only one matching entry per call, so the loop
                    // repeats until no null value is left.
                    while (((HashMap)args[i]).containsValue(null))
                    {
                        ((HashMap)args[i]).values().remove(null);
                    }
                }
            }
            retVal = invokeGenericProcedure(procName, args);
            return (Map) retVal;
        }
        catch (ClassCastException cce)
        {
            throw new AuthServerException("auth server returned an object of type " +
                retVal.getClass().getName() + " (expecting a " + Map.class.getName() + ")");
        }
    }

    /**
     * A null result passes the cast and is returned as null. Only a non-String object leads to
     * AuthServerException.
     */
    private String invokeStringProcedure(String procName, Object[] args) throws RuntimeAPIException {
        Object retVal = invokeGenericProcedure(procName, args);
        try {
            return (String) retVal;
        } catch (ClassCastException cce) {
            throw new AuthServerException("auth server returned an object of type " +
                retVal.getClass().getName() + " (expecting a " + String.class.getName() + ")");
        }
    }

    /**
     * Opens a fresh mux stream bundle over the shared transport for each call, with the new mux
     * mode at BASE_55 or later, and gives its input stream the connection timeout.
     * InterruptedIOException must be caught before its superclass IOException so timeouts get
     * their own message. Both IO failures set hangup; RPCException does not.
     */
    private Object invokeGenericProcedure(String procName, Object[] args) throws RuntimeAPIException {
        StreamBundle muxStreams = null;
        Object result = null;
        long start = startCommand();
        boolean hangup = false;
        try {
            muxStreams = MuxTransportManager.openMuxStreamBundle(myTransportStreamBundle, AUTH_CLIENT_MUX_ID, serverProtocolVersion >= ProtocolVersion.BASE_55);
            ((BlockingByteArrayInputStream) muxStreams.getInputStream()).setTimeout(myTimeout);
            result = myRPCManager.invokeRemoteProcedure(procName, args, muxStreams);
            return result;
        } catch (InterruptedIOException e) {
            hangup = true;
            throw new ConnectionException("timeout occurred on connection to " + myServerProxy, e);
        } catch (IOException e) {
            hangup = true;
            throw new ConnectionException("IO exception occurred on connection to " + myServerProxy, e);
        } catch (RPCException e) {
            throw new AuthServerException("server-side exception occurred on " + myServerProxy + " (" + e + ")");
        } finally {
            if (muxStreams != null) {
                try {
                    muxStreams.close();
                } catch (IOException e) {}
            }
            // Balances the startCommand above; if startCommand throws, the try is never entered. A
            // start of 0 keeps failed calls and null results out of the delay statistics.
            endCommand((result != null) ? start : 0); // hack to avoid counting exceptions
            // close runs after endCommand so this call no longer counts as open, and close's wait
            // does not block on it.
            if (hangup && autoClose) {
                close();
            }
        }
    }

    /**
     * Throws with the given message, or a generic one when it is null, for a null or empty value;
     * otherwise returns true.
     */
    private boolean validateParam (String param, String msg)
                               throws RuntimeAPIException {
        if ((param == null) || (param.length() == 0)) {
            String erMsg = (msg != null) ? msg : "A needed parameter was null or empty";
            throw new RuntimeAPIException(erMsg);
        }
        return true;
    }

    private boolean validateParam (String param)
                               throws RuntimeAPIException {
        return validateParam(param, null);
    }


    /**
     * Same test as validateParam, but returns false instead of throwing.
     */
    private boolean validateParamNoEx (String param){
        if ((param == null) || (param.length() == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the start time used by endCommand. The checks and the increment share the monitor
     * with close, so no call can start once shutdown has begun.
     */
    private synchronized long startCommand() throws ConnectionException {
        if (!isOpen())
            throw new ConnectionException("This connection to " + myServerProxy + " is closed.");
        if (shuttingDown)
            throw new ConnectionException("This connection to " + myServerProxy + " is shutting down. No further requests are being accepted.");
        openCommands++;
        if (Debug.isActive()) {
            Debug.println("AuthServerConnection: started command . Now have " + openCommands + " active commands");
        }
        return System.currentTimeMillis();
    }

    /**
     * The first counted call sets the average. Later calls move it by (delay - average) / min(8,
     * count), which gives an exact running mean for the first eight calls and then an average
     * weighted 1/8 toward each new call. For example, with average 100, count 9 and delay 180, the
     * average becomes 110.
     */
    private synchronized void endCommand(long start) {
        float delay = 0;
        if (start > 0) {
            lastTime = System.currentTimeMillis();
            delay = lastTime - start;
            // maintain moving average
            if (requestCount++ == 0) {
                averageDelay = delay;
            } else {
                averageDelay += (delay - averageDelay) / Math.min(8, requestCount);
            }
        }
        openCommands--;
        if (Debug.isActive()) {
            Debug.println("AuthServerConnection: command finished. Now have " + openCommands + " active commands.");
            Debug.println("  Request count: " + requestCount + ", Avg. delay: " + averageDelay + " (this " + delay +")");
        }
        // Wakes close, which waits for the open-command count to reach zero.
        if (shuttingDown && (openCommands <= 0)) {
            notifyAll();
        }
    }
}
