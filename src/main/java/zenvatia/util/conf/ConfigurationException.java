package zenvatia.util.conf;

/**
 * Thrown when a configuration parameter is missing or has a value that
 * cannot be used.
 */
public class ConfigurationException extends Exception
{
   private String key;
   private String value;
   private String reason;
   private String source;

   /**
   * @param key the name of the parameter
   * @param value the value found, or null if none was found
   * @param reason why the parameter cannot be used
   * @param source where the parameter was read from (a file name or the command line)
   */
   public ConfigurationException(String key, String value, String reason, String source)
   {
      super("Configuration parameter " + key + " (value \"" + value + "\", from " + source + "): " + reason);
      this.key = key;
      this.value = value;
      this.reason = reason;
      this.source = source;
   }

   public String getKey()
   {
      return key;
   }

   public String getValue()
   {
      return value;
   }

   public String getReason()
   {
      return reason;
   }
}
