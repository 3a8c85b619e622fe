package zenvatia.runtime;

/**
 * These are the keys for use when authenticating or authorizing a user.
 */
public interface UserConstants
{
  public static final String SC_USER_ID         = "SC_USER_ID";
  public static final String SC_USER_DN         = "SC_USER_DN";
  public static final String SC_NTLM_HANDSHAKE  = "SC_NTLM_HANDSHAKE";
  public static final String SC_USER_CERT       = "SC_USER_CERT";
  public static final String SC_TOKEN           = "SC_TOKEN";
  public static final String AUTHENTICATION_TYPE= "AUTHENTICATION_TYPE";
  public static final String SC_USER_AUTH       = "SC_USER_AUTH";
  public static final String SC_USER_CHECK      = "SC_USER_CHECK";
  public static final String SC_BASIC_AUTH      = "SC_BASIC_AUTH";
  public static final String LDAP_AUTH          = "LDAP_AUTH";
  public static final String SC_PASSWORD        = "SC_PASSWORD";
  public static final String LDAP_PASSWORD      = "LDAP_PASSWORD";

  public static final String CREDENTIALS        = "CREDENTIALS";
  public static final String SC_SECURID_NEW_PIN = "SC_SECURID_NEW_PIN";
  public static final String SC_SECURID_NEXT_CODE = "SC_SECURID_NEXT_CODE";
  public static final String SC_AUTH_STATE      = "SC_AUTH_STATE";
  /** Boolean value (as String) to have current data in token returned in 'ext_result' field */
  public static final String SC_GET_TOKEN_CONTENTS = "SC_GET_TOKEN_CONTENTS";
  /** Extended result field. */
  public static final String CT_EXT_RESULT      = "ext_result";
  /** Encrypted payload (e:...) */
  public static final String ENCRYPTED_RESULT   = "e";
  /** Unencrypted payload (c:...) */
  public static final String CLEARTEXT_RESULT   = "c";
}
