package zenvatia.runtime;

/**
 * These are the keys for use when setting and getting a token's values.
 */
public interface TokenKeys
{
  // token tags:
  public static final String SC_USER_ID = "SC_USER_ID";
  public static final String SC_CLIENT_IP = "SC_CLIENT_IP";
  public static final String SC_END_USER_IP = "SC_END_USER_IP";
  public static final String SC_CREATION_TIME = "SC_CREATION_TIME";
  public static final String SC_TOUCH_TIME = "SC_TOUCH_TIME";
  public static final String SC_IS_VALID = "SC_IS_VALID";
  public static final String SC_SECURID_STATUS = "SC_SECURID_STATUS";
  public static final String SC_AUTH_STATE = "SC_AUTH_STATE";
  public static final String SC_SECURID_PROVIDED_PIN = "SC_SECURID_PROVIDED_PIN";
  public static final String SC_NT_PASSWORD = "SC_NT_PASSWORD";
  public static final String SC_NT_DOMAIN = "SC_NT_DOMAIN";

  // Custom data
  public static final String SC_CUSTOM_DATA = "SC_CUSTOM_DATA";
}
