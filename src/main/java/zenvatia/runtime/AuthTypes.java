/*
 * Defines string constants that name a selected authentication type. Each constant's value is the
 * same as its own name.
 */
package zenvatia.runtime;

/**
 * This is the interface that defines the 
 * constants to be used when indicating
 * the "selected" authentication.
 */
public interface AuthTypes
{
    /**
     * Interface fields are implicitly static and final. With literal initializers they become
     * compile-time constants, which are inlined into the classes that read them, so changing a
     * value means recompiling those classes.
     */
    static public final String SC_BASIC                 = "SC_BASIC";
    static public final String SC_NT                    = "SC_NT";
    static public final String SC_CERT                  = "SC_CERT";
    static public final String SC_ASSERT_CERT_DN        = "SC_ASSERT_CERT_DN";
    static public final String SC_SECURID               = "SC_SECURID";
    static public final String SC_LDAP                  = "SC_LDAP";
    static public final String SC_CUSTOM                = "SC_CUSTOM";
    static public final String SC_NTLM                  = "SC_NTLM";
    static public final String SC_MOBILE                = "SC_MOBILE";
    static public final String SC_LIBERTY               = "SC_LIBERTY";
    static public final String SC_SAML                  = "SC_SAML";
    static public final String SC_MS_PASSPORT           = "SC_MS_PASSPORT";
    static public final String SC_IWA                   = "SC_IWA";


}
