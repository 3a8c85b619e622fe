package zenvatia.util.version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenvatia.util.debug.Debug;

/**
 * This class defines some NetSTORM wide constants used by versioning. 
 * <code>ProtocolVersion</code> provides constants for communication protocols
 * and versions, and maps each protocol to its current version and to its
 * valid protocol versions.
 * </p>
 * To account for possible differences in each API there is a version for the 
 * admin communications API and one for the runtime API.
 */
public class ProtocolVersion {
    
    public static final int ADMIN_API_PROTOCOL = 0;
    public static final int RUNTIME_API_PROTOCOL = 1;
    
    // Admin & Runtime
    public static final int PREHISTORIC = 0;
    
    // Admin API
    public static final int ADMIN_FLUSHAWARE_501 = 1;
    public static final int BASE_55 = 5;
    public static final int ADMIN_FLUSHAWARE = 6;

    // Runtime API
    public static final int RT_553 = 7;

    /**
     * The static block fills these maps and lists in ascending order, which getMinimumInteger and
     * handshake rely on.
     */
    private static Map currentVersionMap = new HashMap();
    private static List validAdminAPIVersions = new ArrayList();
    private static List validRuntimeAPIVersions = new ArrayList();
    
    static {
        
        // Each protocol's current version must also be in that protocol's valid list, or handshake
        // would not accept it as an exact match.
        currentVersionMap.put( new Integer( ADMIN_API_PROTOCOL ), new Integer( ADMIN_FLUSHAWARE ) );
        currentVersionMap.put( new Integer( RUNTIME_API_PROTOCOL ), new Integer( RT_553 ) );
        
        validAdminAPIVersions.add( new Integer( PREHISTORIC ) );
        validAdminAPIVersions.add( new Integer( ADMIN_FLUSHAWARE_501 ) );
        validAdminAPIVersions.add( new Integer( BASE_55 ) ); 
        validAdminAPIVersions.add( new Integer( ADMIN_FLUSHAWARE ) );
        
        validRuntimeAPIVersions.add( new Integer( PREHISTORIC ) );
        validRuntimeAPIVersions.add( new Integer( BASE_55 ) );
        validRuntimeAPIVersions.add( new Integer( RT_553 ) );        
    }
   
    public static int get( int protocol ) {
        return getInteger( protocol ).intValue();
    }

    /**
     * An unknown protocol gets PREHISTORIC instead of null.
     */
    public static Integer getInteger( int protocol ) {
        Integer version = ( Integer ) currentVersionMap.get( new Integer( protocol ) );
        if( version != null ) {
            return version;
        } else {
            return new Integer( PREHISTORIC );
        }
    }
    
    public static int getMinimum( int protocol ) {
        return getMinimumInteger( protocol ).intValue();
    }

    /**
     * Takes the first list entry as the minimum, so each list must stay sorted with its lowest
     * version first.
     */
    public static Integer getMinimumInteger( int protocol ) {
        Integer version = null;
        switch( protocol ) {
            case ADMIN_API_PROTOCOL:
                version = ( Integer ) validAdminAPIVersions.get(0);
                break;
            case RUNTIME_API_PROTOCOL:
                version = ( Integer ) validRuntimeAPIVersions.get(0);
                break;
            default:
                version = new Integer( PREHISTORIC );
        }
        return version;
    } 

    /**
     * An unknown protocol is never valid, whatever the version.
     */
    public static boolean isValid( int protocol, int version ) {
        Integer testVersion = new Integer( version );
        switch( protocol ) {
            case ADMIN_API_PROTOCOL:
                return validAdminAPIVersions.contains( testVersion );
            case RUNTIME_API_PROTOCOL:
                return validRuntimeAPIVersions.contains( testVersion );
            default:
                return false;
        }
    }
    
    public static boolean isValidForClients( int protocol, int version ) {
        return isValid( protocol, version );
    }

    /**
     * Checks to see if the version specified (here represented as peerVersion),
     * is valid, and if so, returns peerVersion. Otherwise the current version is
     * returned if peerVersion is higher, or else a lower supported version.
     * Throws if the protocol is not versioned or peerVersion is below the minimum.
     */
    public static int handshake( int protocol, int peerVersion ) throws IllegalArgumentException {
        boolean isValid = false;
        List validVersions = null;
        Integer peerInt = new Integer( peerVersion );
        int retVal = PREHISTORIC;

        Debug.println( "Client requesting v" + peerVersion + " for p" + protocol );

        switch ( protocol ) {
          case ADMIN_API_PROTOCOL:
              validVersions = validAdminAPIVersions;
              isValid = validAdminAPIVersions.contains( peerInt );
              break;
          case RUNTIME_API_PROTOCOL:
              validVersions = validRuntimeAPIVersions;
              isValid = validRuntimeAPIVersions.contains( peerInt );
              break;
          default:
              throw new IllegalArgumentException( "Protocol not versioned." );
        }
        // An exact match is returned unchanged, even if it is older than the current version.
        if ( isValid ) {
            retVal = peerVersion;
            Debug.println( "Handshake succeeded." );
            return retVal;
        }

        if ( peerVersion < getMinimum( protocol ) ) {
            throw new IllegalArgumentException( "Protocol version not supported" );
        }

        // A peer newer than every known version is offered the current one, for example RT_553 (7)
        // for a runtime peer asking for 9.
        if ( peerVersion > get( protocol ) ) {
            retVal = get( protocol );
        } else {
            for ( int i = validVersions.size() - 1; i > 0; i-- ) {
                int tempVer = ( ( Integer ) validVersions.get( i ) ).intValue();
                if ( peerVersion > tempVer ) {
                    retVal = tempVer;
                }
            }
        }

        Debug.println( "Handshake succeeded, returning v" + retVal + "." );
        return retVal;
    }
}
