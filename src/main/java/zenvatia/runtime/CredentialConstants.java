package zenvatia.runtime;

/**
 * This interface specifies the constants used in the creation of a
 * user <i>credentials</i> map object. User credentials are passed to
 * <code>authenticate()</code> and <code>authorize()</code>.
 *
 * @see zenvatia.runtime.RuntimeAPI
 * @see zenvatia.runtime.OptionConstants
 */
public interface CredentialConstants {
  /************************************************************
    Public Constants
    ************************************************************/
  /*
    Server specified options.  These values are specified in the
    java.util.Map object when an authentication or authorization
    request is issued.
  */
  String SC_TOKENS_ENABLED = "SC_TOKENS_ENABLED";

  String SC_USER_PROPERTIES_ENABLED = "SC_USER_PROPERTIES_ENABLED";
  String CT_USER_GROUPS_ENABLED = "CT_USER_GROUPS_ENABLED";

  /*
    SSL options
  */
  String SC_SSL_KEYSTORE = "SC_KEYSTORE";
  String SC_SSL_PRIVATE_KEY_PASSPHRASE = "SC_PASSPHRASE";
}

// EOF
