package zenvatia.util.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import netscape.ldap.util.DN;

import zenvatia.connect.ConnectionDescriptor;
import zenvatia.util.date.TimeInterval;
import zenvatia.util.debug.Debug;
import zenvatia.util.password.EncryptedProperties;

/**
* This class is responsible for reading the properties file containing configuration 
* parameters, and making access via getXyz methods.
*/
public class Configurator
{

   /**
   * command line source
   */
   private static final String COMMAND_LINE_SOURCE = "Java command line";

   /** properties keys and values */
   protected Properties properties = new Properties( System.getProperties() );

   /** boolean values */
   private static final String[] BOOLEAN_TRUE = { "yes", "true"};
   private static final String[] BOOLEAN_FALSE = { "no", "false"};

   /** default multi value delimiters */
   public static final String DEFAULT_LIST_DELIM = ",";
   public static final String DEFAULT_NESTEDLIST_DELIM = ":";

   /** configuration file fully qualified filename */
   protected String configFilename;

   /** 
   * Sets the Properties object to be used by the Configurator. This allows
   * an application to use a specialized version of Properties or to extend
   * it.
   *
   * @param theProperties - The Properties object.
   */
   public void setProperties(Properties theProperties)
   {
      // Replaces the object every getter reads from. Values loaded into the previous object are
      // not carried over. The system-property fallback set up by the field initializer only
      // remains if the new object provides it.
      properties = theProperties;
   }

   /** 
   * Sets the configuration file. Does not open it.
   *
   * @param theFileName - The fully qualified filename of the properties file.
   */
   public void setConfigFileName(String theFileName)
   {
      configFilename = theFileName;
   }

   /** 
   * Opens the properties file located in the conf directory under the CT home directory.
   *
   * @param propertiesFile The filename of the properties file, relative to the conf directory.
   * @return - the fully qualified name of the properties file.
   * @throws ConfigurationException if problems are encountered in loading the properties file.
   */
   public String openPropertiesFile(String propertiesFile) throws ConfigurationException
   {
      String ctRoot = getCTHome();

      // The name is always prefixed with <home>/conf. For example, home "/opt/ct" and "main.conf"
      // give "/opt/ct/conf/main.conf".
      String qualifiedPropertiesFile = ctRoot +
         File.separator +
         "conf" +
         File.separator +
         propertiesFile;

      try
      {
         InputStream configFileInputStream = new FileInputStream(qualifiedPropertiesFile);
         try
         {
            // Every load goes into the same Properties object, so files accumulate. A key loaded
            // later overwrites the same key from an earlier file.
            properties.load(configFileInputStream);
         }
         finally
         {
            // Closed in finally so the stream is released even when load throws.
            configFileInputStream.close();
         }
      }
      catch ( IOException ioe )
      {
         // A missing file arrives as FileNotFoundException, a subclass of IOException. Not-found
         // and read errors therefore produce the same exception, naming the full path.
         throw new ConfigurationException("Properties filename", qualifiedPropertiesFile,
            "Error opening properties file.", ioe.toString());
      }

      return qualifiedPropertiesFile;
   }

   /** 
   * Loads the properties file.
   *
   * @param fileName The filename of the properties file, relative to the conf directory.
   * @throws ConfigurationException 
   */
   public void initialize(String fileName) throws ConfigurationException
   {
      // No optional file is loaded.
      initialize(fileName, null);
   }

   /** 
   * Loads the properties file and optional additional properties file defined by some key in the master file.
   * The system property CONF_FILE, if set, overrides the given file name.
   *
   * @param fileName The filename of the properties file, relative to the conf directory.
   * @param optFileKey The key holding the name of the optional properties file containing additional properties.
   * @throws ConfigurationException 
   */
   public void initialize(String fileName, String optFileKey) throws ConfigurationException
   {
      String systemPropertyFileName = null;
      try
      {
         // getStringSystemProperty throws when CONF_FILE is unset; the exception is swallowed so
         // the caller's name is kept. An empty CONF_FILE is also ignored by the check below.
         systemPropertyFileName = getStringSystemProperty("CONF_FILE");
      }
      catch ( Exception ignore )
      {}
      
      if ( systemPropertyFileName != null && !systemPropertyFileName.equals("") )
         fileName = systemPropertyFileName;

      // Progress goes to standard output. "done." follows only a successful load, because a
      // failure propagates out of openPropertiesFile first.
      System.out.println("\nLoading configuration:");
      System.out.print("\t" + fileName + " ... ");

      // configFilename becomes the qualified path of the master file and is the source named by
      // every later getter error. If the open throws, "done." is never printed and configFilename
      // keeps its earlier value.
      configFilename = openPropertiesFile(fileName);

      System.out.println("done.");

      // check for external optional properties file
      if ( optFileKey != null )
      {
         // Once the master file is loaded, the optional key must hold a non-blank value, otherwise
         // initialize fails here. Keys in the optional file override the same keys from the master
         // file.
         String optFileName = getStringProperty(optFileKey);

         System.out.print("\t" + optFileName + " ... ");
         // The returned path is dropped, so configFilename still names the master file. Errors
         // about keys that came from the optional file will cite the master file.
         openPropertiesFile(optFileName);
         System.out.println("done.");
      }

      if ( Debug.isActive() )
      {
         Debug.println("Loaded configuration:");
         Debug.println("----");
         Debug.printSortedMap(getProperties());
         Debug.println("----");
      }
   }
   
   /**
   * Gets the configured properties file name.                   
   * @return the name of the configured properties file.
   */ 
   public String getPropertiesFileName()
   {
      // Null until initialize or setConfigFileName has set it. After initialize it holds the fully
      // qualified path of the master file.
      return configFilename;
   }

   /**
   * If an encrypted properties file name is specified as a property, then the
   * secure properties found in that file are loaded along with the unencrypted
   * properties used thus far in building the properties file during initialize().
   * 
   * @throws ConfigurationException if the CT home directory is not set, or the
   * password file could not be read.
   * @throws InvalidKeyException
   * @throws GeneralSecurityException
   * @throws IOException
   */
   public void loadEncryptedProperties() throws ConfigurationException, InvalidKeyException, GeneralSecurityException, IOException
   {
      // Must run after initialize, since the store name is normally read from the loaded files.
      // With the default Properties object it may also come from a system property. When the key
      // is absent, nothing changes.
      String encryptedPropertiesFileName  = properties.getProperty("cleartrust.configuration.encrypted_store");

      if ( encryptedPropertiesFileName != null )
      {
         // configuration should be in the same directory as the unencrypted properties
         String confRoot = getCTHome() + File.separator + "conf";
         
         File encryptedPropertiesFile =
            new File(confRoot + File.separator + encryptedPropertiesFileName);
         
         // null unless a password file property was configured
         String password = getEncryptedConfFilePassword(confRoot);

         EncryptedProperties encryptedProperties = null;
            
         if ( password == null )
            encryptedProperties = new EncryptedProperties(properties, encryptedPropertiesFile);
         else
            encryptedProperties = new EncryptedProperties(properties, encryptedPropertiesFile, password);

         // From here on every getter reads through the EncryptedProperties object, which was given
         // the previous properties object.
         properties = encryptedProperties;
      }
   }

   /**
   * Returns the password (or <CODE>null</CODE>) required to decrypt the 
   * secure properties of the encrypted configuration store.
   * 
   * @return the password declared in a properties file, or <CODE>null</CODE>.
   * @throws ConfigurationException if a password file was configured but could
   * not be read or does not contain the password property.
   */
   private String getEncryptedConfFilePassword(String confRoot) throws ConfigurationException
   {
      String password = null;
      String passwordFileName = null;

      try
      {
         // Only the password file name comes from the configuration. The password itself is read
         // from that file, which is resolved in the conf directory like the store.
         passwordFileName = properties.getProperty("cleartrust.configuration.encrypted_store.password_file", null);

         if ( passwordFileName != null )
         {
            InputStream passwordFile = new FileInputStream(confRoot + File.separator + passwordFileName);
            Properties props = new Properties();
            props.load(passwordFile);
            password = props.getProperty("cleartrust.configuration.encrypted_store.password");
            
            // A password file without the password key is reported with a null value and the
            // password file as source.
            if ( password == null )
               throw new ConfigurationException(   "cleartrust.configuration.encrypted_store.password",
                                                   password,
                                                   "Parameter was not found. Should be a string value.",
                                                   passwordFileName);
         }
         
         return password;
      }
      catch ( ConfigurationException c )
      {
         // Rethrown unchanged so the missing-password message is not replaced by the generic
         // wrapper below.
         throw c;
      }
      catch ( Exception e )
      {
         // Any other failure, such as a missing or unreadable password file, is wrapped with the
         // file name as both value and source.
         throw new ConfigurationException(   "cleartrust.configuration.encrypted_store.password",
                                             passwordFileName,
                                             e.toString(),
                                             passwordFileName);
      }
   }

   /**
   * Gets the CT home directory.
   * @return the value of the system property CT_HOME, or CT_ROOT if CT_HOME is not set.
   * @throws ConfigurationException if neither property was found.
   */
   public String getCTHome() throws ConfigurationException
   {
      // here, CT_HOME overrides CT_ROOT
      String aValue = System.getProperty("CT_HOME");
      // CT_ROOT is consulted only when CT_HOME is unset, and an empty CT_HOME is returned as is.
      // Both are JVM system properties, not environment variables.
      if ( aValue == null )
         aValue = System.getProperty("CT_ROOT");
      // The error names only CT_HOME, though CT_ROOT would also have been accepted.
      if ( aValue == null )
         throw new ConfigurationException("CT_HOME", null, "Parameter was not found. Should be a string value.", COMMAND_LINE_SOURCE);

      return aValue;
   }

   /**
   * Gets a String system property.
   * @param aKey - The key to lookup for String value.
   * @return The String value from the command line parameter.
   * @throws ConfigurationException if command line parameter was not found.
   */
   public String getStringSystemProperty(String aKey) throws ConfigurationException
   {
      String aValue = System.getProperty(aKey);

      if ( aValue == null )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a string value.", COMMAND_LINE_SOURCE);

      return aValue;
   }

   /**
   * Returns a String system property whose value must correspond to one of a set of alternatives.
   *
   * Performs a case-insensitive match on the value.
   *
   * @param aKey - The key to lookup for String value.
   * @param values - The String array of possible values for the parameter.
   * @return The String value from the system property.
   * @throws ConfigurationException if the property did not match an allowed value.
   */
   public String getStringSystemProperty(String aKey, String[] values) throws ConfigurationException
   {
      String aValue = getStringSystemProperty(aKey);

      for  ( int i = 0; i < values.length; i++ )
      {
         // The comparison ignores case, but the value is returned as configured, not as spelled in
         // values. For example, "SSL" checked against {"ssl"} returns "SSL". An empty values array
         // always throws.
         if ( aValue.toLowerCase().equals(values[i].toLowerCase()) )
            return aValue;
      }
      throw new ConfigurationException(aKey, aValue, "String parameter did not match allowed value list: " + Arrays.toString(values), COMMAND_LINE_SOURCE);
   }

   /**
   * Gets an int system property.
   * @param aKey - The key to lookup for an int value.
   * @return The int value from the property.
   * @throws ConfigurationException if property was not found or could not be parsed
   */
   public int getIntSystemProperty(String aKey) throws ConfigurationException
   {
      String aValue = System.getProperty(aKey);

      if ( aValue == null )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be an integer value.", COMMAND_LINE_SOURCE);

      try
      {
         // System property values are not trimmed here, so " 5" fails. Out-of-range values such as
         // "2147483648" also end as the not-parseable error.
         return Integer.parseInt(aValue);
      }
      catch ( NumberFormatException nfe )
      {
         throw new ConfigurationException(aKey, aValue, "Parameter could not be parsed into an integer value.", COMMAND_LINE_SOURCE);
      }
   }

   /**
   * Returns a int system property whose value must correspond to one of a set of alternatives.
   *
   * @param aKey - The key to lookup for int value.
   * @param values - The int array of possible values for the parameter.
   * @return The int value from the property.
   * @throws ConfigurationException if property did not match an allowed value or was not found.
   */
   public int getIntSystemProperty(String aKey, int[]values) throws ConfigurationException
   {
      int aValue = getIntSystemProperty(aKey);

      for  ( int i = 0; i < values.length; i++ )
      {
         if ( aValue == values[i] )
            return aValue;
      }
      throw new ConfigurationException(aKey, aValue+"", "Integer parameter did not match allowed value list: " + Arrays.toString(values), COMMAND_LINE_SOURCE);
   }

   /**
   * Gets a long system property.
   * @param aKey - The key to lookup for a long value.
   * @return The long value from the property.
   * @throws ConfigurationException if property was not found or could not be parsed
   */
   public long getLongSystemProperty(String aKey) throws ConfigurationException
   {
      String aValue = System.getProperty(aKey);

      if ( aValue == null )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a long value.", COMMAND_LINE_SOURCE);

      try
      {
         // Not trimmed either. Values beyond the long range are reported as not parseable.
         return Long.parseLong(aValue);
      }
      catch ( NumberFormatException nfe )
      {
         throw new ConfigurationException(aKey, aValue, "Parameter could not be parsed into a long value.", COMMAND_LINE_SOURCE);
      }
   }

   /**
   * Gets a float system property.
   * @param aKey - The key to lookup for a float value.
   * @return The float value from the property.
   * @throws ConfigurationException if property was not found or could not be parsed
   */ 
   public float getFloatSystemProperty(String aKey) throws ConfigurationException
   {
      String aValue = System.getProperty(aKey);

      if ( aValue == null )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a floating point value.", COMMAND_LINE_SOURCE);

      try
      {
         // Float parsing ignores leading and trailing whitespace and accepts exponents, "NaN" and
         // suffixed forms such as "1.5f".
         return new Float(aValue).floatValue();
      }
      catch ( NumberFormatException nfe )
      {
         throw new ConfigurationException(aKey, aValue, "Parameter could not be parsed into a floating point value.", COMMAND_LINE_SOURCE);
      }
   }

   /**
   * Returns a float system property whose value must correspond to one of a set of alternatives.
   *
   * @param aKey - The key to lookup for the float value.
   * @param values - The float array of possible values for the parameter.
   * @return The float value from the property.
   * @throws ConfigurationException if property did not match an allowed value or was not found.
   */
   public float getFloatSystemProperty(String aKey, float[] values) throws ConfigurationException
   {
      float aValue = getFloatSystemProperty(aKey);

      for  ( int i = 0; i < values.length; i++ )
      {
         // Exact float comparison: "0.1" parses to the same float as 0.1f and matches, but NaN
         // never matches anything.
         if ( aValue == values[i] )
            return aValue;
      }

      throw new ConfigurationException(aKey, aValue+"", "Float parameter did not match allowed value list: " + Arrays.toString(values), COMMAND_LINE_SOURCE);
   }

   /**
   * Gets a boolean system property.
   * @param aKey - The key to lookup for a boolean value.
   * @return The boolean value from the property.
   * @throws ConfigurationException if property was not found or could not be parsed
   */
   public boolean getBooleanSystemProperty(String aKey) throws ConfigurationException
   {
      String aValue = System.getProperty(aKey);

      if ( aValue == null )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a boolean value (yes, no, true, false).", COMMAND_LINE_SOURCE);

      // make sure aValue is fully lower case
      aValue = aValue.toLowerCase();

      // Only yes, true, no and false are accepted, in any case. The value is not trimmed, so "yes
      // " fails, and the error reports the lower-cased value.
      for  ( int i = 0; i < BOOLEAN_TRUE.length; i++ )
      {
         if ( BOOLEAN_TRUE[i].equals(aValue) )
            return true;
      }

      for  ( int i = 0; i < BOOLEAN_FALSE.length; i++ )
      {
         if ( BOOLEAN_FALSE[i].equals(aValue) )
            return false;
      }

      throw new ConfigurationException(aKey, aValue, "Parameter could not be parsed into a boolean value (yes, no, true, false).", COMMAND_LINE_SOURCE);
   }

   /**
   * Gets a mandatory String parameter.
   *
   * @param aKey - The key to lookup for String value.
   * @return The String value from the configuration file.
   * @throws ConfigurationException if configuration parameter was not found.
   */
   public String getStringProperty(String aKey) throws ConfigurationException
   {
      // With the Properties object created by the field initializer, keys absent from the loaded
      // files fall back to JVM system properties, so -Dkey=value can supply any parameter. Blank
      // and whitespace-only values count as missing, and the value returned is trimmed.
      String aValue = properties.getProperty(aKey);

      if ( aValue == null || aValue.trim().equals("") )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a string value.", configFilename);

      aValue = aValue.trim();

      return aValue;
   }
   
   /**
   * Gets a String parameter with a given default value applied in case the 
   * parameter was not found or had an invalid value.
   *
   * @param akey - The key to lookup for String value.
   * @param defaultValue The value to use if the parameter's value is missing. 
   * @return The String value from the configuration file, or the defaultValue.
   */
   public String getStringProperty(String akey, String defaultValue)
   {
      try
      {
         // Blank values count as missing, so they return defaultValue too. The default is returned
         // as given, untrimmed.
         return getStringProperty(akey);
      }
      catch ( ConfigurationException e )
      {
         return defaultValue;
      }
   }

   /**
   * Returns a String parameter whose value must correspond to one of a set of alternatives.
   *
   * Performs a case-insensitive match on the value.
   *
   * @param aKey - The key to lookup for String value.
   * @param values - The String array of possible values for the parameter.
   * @return The String value from the configuration file.
   * @throws ConfigurationException if configuration parameter did not match an allowed value.
   */
   public String getStringProperty(String aKey, String[] values) throws ConfigurationException
   {
      String aValue = getStringProperty(aKey);

      for  ( int i = 0; i < values.length; i++ )
      {
         // Matching ignores case and returns the configured, trimmed spelling. For example, " Yes
         // " checked against {"yes"} returns "Yes". An empty values array always throws.
         if ( aValue.toLowerCase().equals(values[i].toLowerCase()) )
            return aValue;
      }

      throw new ConfigurationException(aKey, aValue, "String parameter did not match allowed value list: " + Arrays.toString(values), configFilename);
   }

   /**
   * Gets a String list parameter.
   *
   * Returns a list of Strings parsed from a string value, using the
   * configured delimiter to break the list into its elements.
   * Trims any white space around each element before placing it
   * into the List. The list is required to have at least one value.
   *
   * Uses the default list delimiter: ","
   *
   * @param aKey - The key to lookup for String value.
   * @return The List of String values from the configuration file.
   * @throws ConfigurationException if configuration parameter was not found.
   */
   public List getListProperty(String aKey) throws ConfigurationException
   {
      return getListProperty(aKey, DEFAULT_LIST_DELIM);
   }

   /**
   * Gets a String list parameter.
   *
   * Returns a list of Strings parsed from a string value, using the
   * configured delimiter to break the list into its elements.
   * Trims any white space around each element before placing it
   * into the List. The list is required to have at least one value.
   *
   * @param aKey - The key to lookup for String values list.
   * @param delim - The delimiter to parse the content.
   * @return The List of String values from the configuration file.
   * @throws ConfigurationException if configuration parameter was not found.
   */
   public List getListProperty(String aKey, String delim) throws ConfigurationException
   {
      String aValue = properties.getProperty(aKey);

      if ( aValue == null || aValue.trim().equals("") )
         throw new ConfigurationException( aKey, null, "Parameter was not found. Should be a list value.", configFilename);

      // StringTokenizer treats each character of delim as a separator and skips empty tokens. For
      // example, "a,,b" gives [a, b], and with delim ",;" both characters split. A space-only
      // token, as in "a, ,b", is kept as an empty string after trimming.
      StringTokenizer tokenizer = new StringTokenizer(aValue, delim);

      List valueList = new ArrayList();

      while ( tokenizer.hasMoreTokens() )
      {
         String aString = tokenizer.nextToken().trim();
         valueList.add(aString);
      }

      return valueList;
   }
     
   /**
    * Get an array of DNs.
    * 
    * @param aKey the parameter key
    * @param delim the delimiter
    * @return The array of DNs defined by this parameter.
    * @throws ConfigurationException
    */
   public DN[] getDNList(String aKey, String delim) throws ConfigurationException
   {
       
      String aValue = properties.getProperty(aKey);
      DN configuredDN  = null;
      
      if ( aValue == null || aValue.trim().equals("") )
          throw new ConfigurationException( aKey, null, "Parameter was not found. Should be a list value.", configFilename);
      
      DN[] dn = null;
      
      StringTokenizer dns = new StringTokenizer(aValue, delim);
      
      // A value made only of delimiters, such as ";;" with delim ";", passes the blank check but
      // has no tokens and is rejected here.
      if(dns.countTokens() > 0)
      {
        // The array length equals the token count. Since any bad token throws, every slot is
        // filled when the method returns.
        dn = new DN[dns.countTokens()];
      }
      else
      {
        throw new ConfigurationException( aKey, aValue, "Configured DN value is invalid", configFilename);
      }
      
      int i = 0;
      String dnString = null;
         
      while(dns.hasMoreTokens())
      {
        dnString = dns.nextToken().trim();
     
        configuredDN = new DN(dnString);

        // A token that yields no RDNs rejects the whole parameter, with that token as the reported
        // value.
        if(configuredDN.countRDNs() > 0)
        {
           dn[i] = configuredDN;
           i++;
        }
        else
        {
           throw new ConfigurationException(aKey, dnString, "Configured DN value is invalid", configFilename);
        }
     }          
     return dn;
   }

   /** 
   * Gets a String list parameter whose elements are lists themselves.
   *
   * Returns a list of Lists parsed from a string value, using the
   * configured delimiters to break the list into its elements.
   * Trims any white space around each element before placing it
   * into the List. The list is required to have at least one value,
   * and every element must contain at least two nested values.
   * 
   * Uses the default list delimiter "," and nested list delimiter ":"
   * 
   * @param aKey - The key to lookup for the list of values.
   * @return The List of List objects from the configuration file.
   * @throws ConfigurationException if configuration parameter was not found.
   */
   public List getNestedListProperty(String aKey) throws ConfigurationException
   {
      return getNestedListProperty(aKey, DEFAULT_LIST_DELIM, DEFAULT_NESTEDLIST_DELIM);
   }

   /** 
   * Gets a String list parameter whose elements are lists themselves.
   *
   * Returns a list of Lists parsed from a string value, using the configured
   * delimiters to break the list into its elements. Trims any white space around 
   * each element before placing it into the List. Each element is split
   * into a List through the parameter nestedDelim.
   * The list is required to have at least one value,
   * and all elements to have at least two values.
   * 
   * @param aKey - The key to lookup for the list of values.
   * @param delim - Outermost, general delimiter (between top level values).
   * @param nestedDelim - List delimiter (split a list into its values)
   * @return The List of List objects from the configuration file.
   * @throws ConfigurationException if configuration parameter was not found or could not be parsed.
   */
   public List getNestedListProperty(String aKey, String delim, String nestedDelim) throws ConfigurationException
   {
      String aValue = properties.getProperty(aKey);

      if ( aValue == null || aValue.trim().equals("") )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a list value.", configFilename);

      StringTokenizer tokenizer = new StringTokenizer(aValue, delim);

      List valueList = new ArrayList();

      while ( tokenizer.hasMoreTokens() )
      {
         String aString = tokenizer.nextToken().trim();

         StringTokenizer nestedTokenizer = new StringTokenizer(aString, nestedDelim);

         // Each top-level element needs at least two nested values. For example,
         // "host:389,peer:636" gives [[host, 389], [peer, 636]], while "host:389,peer" throws.
         // Empty nested tokens are skipped, so "a::b" still counts as two. The error carries no
         // value.
         if ( nestedTokenizer.countTokens() < 2 )
            throw new ConfigurationException( aKey, null, "Parameter could not be parsed into a list of strings.", configFilename);

         List nestedList = new ArrayList();
         while ( nestedTokenizer.hasMoreTokens() )
         {
            String nestedString = nestedTokenizer.nextToken().trim();

            nestedList.add(nestedString);
         }

         valueList.add(nestedList);
      }

      return valueList;
   }

   /**
   * Gets an int parameter.
   * @param aKey - The key to lookup for an int value.
   * @return The int value from the configuration file.
   * @throws ConfigurationException if configuration parameter was not found or could not be parsed.
   */
   public int getIntProperty(String aKey) throws ConfigurationException
   {
      String aValue = properties.getProperty(aKey);

      if ( aValue == null )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be an integer value.", configFilename);

      try
      {
         // Trimmed before parsing, so " 42 " is accepted. A blank value reaches parseInt and is
         // reported as unparseable, not missing, as are values outside the int range.
         aValue = aValue.trim();
         return Integer.parseInt(aValue);
      }
      catch ( NumberFormatException nfe )
      {
         throw new ConfigurationException(aKey, aValue, "Parameter could not be parsed into an integer value.", configFilename);
      }
   }
   
   /**
   * Gets an int parameter with a given default value applied in case the 
   * parameter was not found or had an invalid value.
   * @param aKey The key to lookup for an int value.
   * @param defaultValue The value to use if the parameter's value is missing. 
   * @return The int value from the configuration file, or the defaultValue.
   */
   public int getIntProperty(String aKey, int defaultValue)
   {
      try
      {
         // Any ConfigurationException from getIntProperty yields the default. Whether a warning is
         // printed depends on the reason text matching the message thrown in getIntProperty word
         // for word, so editing either string alone silently stops the warning. A blank value is
         // not null, so it reaches parseInt and fails there. It is therefore warned about as
         // invalid rather than defaulted quietly as missing.
         return getIntProperty(aKey);
      }
      catch (ConfigurationException e)
      {
         // only warn on an invalid value, allow the default for missing values without warning
         if ( e.getReason().equals("Parameter could not be parsed into an integer value.") )
            warn(e, new Integer(defaultValue));

         return defaultValue;
      }
   }

   /**
   * Returns an int parameter whose value must correspond to one of a set of alternatives.
   *
   * @param aKey - The key to lookup for int value.
   * @param values - The int array of possible values for the parameter.
   * @return The int value from the configuration file.
   * @throws ConfigurationException if configuration parameter did not match an allowed value.
   */
   public int getIntProperty(String aKey, int[]values) throws ConfigurationException
   {
      int aValue = getIntProperty(aKey);

      for  ( int i = 0; i < values.length; i++ )
      {
         if ( aValue == values[i] )
            return aValue;
      }
      throw new ConfigurationException(aKey, aValue+"", "Integer parameter did not match allowed value list: " + Arrays.toString(values), configFilename);
   }
   
   /**
   * Gets a long parameter.
   *
   * @param aKey - The key to lookup for a long value.
   * @return The long value from the configuration file.
   * @throws ConfigurationException if configuration parameter was not found or could not be parsed.
   */
   public long getLongProperty(String aKey) throws ConfigurationException
   {

      String aValue = properties.getProperty(aKey);

      if ( aValue == null )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a long value.", configFilename);

      try
      {
         // As with ints: trimmed first, and blank or out-of-range values are reported as
         // unparseable.
         aValue = aValue.trim();
         return Long.parseLong(aValue);
      }
      catch ( NumberFormatException nfe )
      {
         throw new ConfigurationException(aKey, aValue, "Parameter could not be parsed into a long value.", configFilename);
      }
   }
   
   /**
   * Gets a long parameter with a given default value applied in case the 
   * parameter was not found or had an invalid value.
   * @param aKey The key to lookup for a long value.
   * @param defaultValue The value to use if the parameter's value is missing. 
   * @return The long value from the configuration file, or the defaultValue.
   */
   public long getLongProperty(String aKey, long defaultValue)
   {
      try
      {
         // Same rule as the int variant: the reason must match the message in getLongProperty
         // exactly. A blank value or an out-of-range one such as "9223372036854775808" counts as
         // invalid and warns.
         return getLongProperty(aKey);
      }
      catch (ConfigurationException e)
      {
         // only warn on an invalid value, allow the default for missing values without warning
         if ( e.getReason().equals("Parameter could not be parsed into a long value.") )
            warn(e, new Long(defaultValue));

         return defaultValue;
      }
   }

   /**
   * Gets a float parameter.
   *
   * @param aKey - The key to lookup for a float value.
   * @return The float value from the configuration file.
   * @throws ConfigurationException if configuration parameter was not found or could not be parsed.
   */
   public float getFloatProperty(String aKey) throws ConfigurationException
   {

      String aValue = properties.getProperty(aKey);

      if ( aValue == null )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a floating point value.", configFilename);

      try
      {
         aValue = aValue.trim();
         return new Float(aValue).floatValue();
      }
      catch ( NumberFormatException nfe )
      {
         throw new ConfigurationException(aKey, aValue, "Parameter could not be parsed into a floating point value.", configFilename);
      }
   }

   /**
   * Gets a boolean parameter.
   *
   * @param aKey - The key to lookup for a boolean value.
   * @return The boolean value from the configuration file.
   * @throws ConfigurationException if configuration parameter was not found or could not be parsed.
   */
   public boolean getBooleanProperty(String aKey) throws ConfigurationException
   {

      String aValue = properties.getProperty(aKey);

      if ( aValue == null )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a boolean value (yes, no, true, false).", configFilename);

      // make sure aValue is fully lower case and trimmed
      aValue = aValue.toLowerCase();
      aValue = aValue.trim();

      // Here the value is lower-cased and trimmed, so " YES " is true. A blank value is not
      // treated as missing but fails as unparseable.
      for  ( int i = 0; i < BOOLEAN_TRUE.length; i++ )
      {
         if ( BOOLEAN_TRUE[i].equals(aValue) )
            return true;
      }

      for  ( int i = 0; i < BOOLEAN_FALSE.length; i++ )
      {
         if ( BOOLEAN_FALSE[i].equals(aValue) )
            return false;
      }

      throw new ConfigurationException(aKey, aValue, "Parameter could not be parsed into a boolean value (yes, no, true, false).", configFilename);
   }
   
   /**
   * Gets a boolean parameter with a given default value applied in case the 
   * parameter was not found or had an invalid value.
   * 
   * @param aKey The key to lookup for a boolean value.
   * @param defaultValue The value to use if the parameter's value is missing. 
   * @return The boolean value from the configuration file, or the defaultValue.
   */
   public boolean getBooleanProperty(String aKey, boolean defaultValue)
   {
      try
      {
         // Same rule as the int variant: the reason string must stay identical to the one thrown
         // by getBooleanProperty. A blank value trims to "" and is reported as invalid, not
         // missing, so it warns.
         return getBooleanProperty(aKey);
      }
      catch (ConfigurationException e)
      {
         // only warn on an invalid value, allow the default for missing values without warning
         if ( e.getReason().equals("Parameter could not be parsed into a boolean value (yes, no, true, false).") )
            warn(e, new Boolean(defaultValue));

         return defaultValue;
      }
   }

   /**
   * Gets the value of a parameter defined as an interval of time, and returns
   * it as a TimeInterval object.
   * 
   * @param aKey The key to lookup for a time interval value.
   * @return The value from the configuration file stated as a time string.
   * @throws ConfigurationException if configuration parameter was not found,
   * or could not be parsed.
   */
   public TimeInterval getTimeProperty(String aKey) throws ConfigurationException
   {
      String aValue = properties.getProperty(aKey);
   
      // Blank counts as missing here, unlike the numeric getters. The untrimmed value is passed to
      // TimeInterval. Any IllegalArgumentException it throws, including NumberFormatException,
      // becomes the unparseable error.
      if ( aValue == null || aValue.trim().length() == 0 )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a string expression of a time value.", configFilename);
   
      try
      {
         return new TimeInterval(aValue);
      }
      catch (IllegalArgumentException e)
      {
         throw new ConfigurationException(aKey, aValue, "Parameter could not be parsed into a time value.", configFilename);
      }
   }
   
   /**
   * Gets a parameter defined as an interval of time, with a given default 
   * value applied in case the parameter was not found or had an invalid value.
   * 
   * @param aKey The key to lookup for a time interval value.
   * @param defaultValue The value to use if the parameter's value is missing. 
   * @return The value from the configuration file stated as a time string, or the defaultValue.
   * @throws ConfigurationException
   */
   public TimeInterval getTimeProperty(String aKey, TimeInterval defaultValue) throws ConfigurationException
   {
      try
      {
         // getTimeProperty reports a blank value as missing, so it falls back to the default
         // without a warning, unlike the numeric variants. The reason text must match the one
         // thrown there.
         return getTimeProperty(aKey);
      }
      catch (ConfigurationException e)
      {
         // only warn on an invalid value, allow the default for missing values without warning
         if ( e.getReason().equals("Parameter could not be parsed into a time value.") )
            warn(e, defaultValue);

         return defaultValue;
      }
   }
   
   /**
   * Gets a SSL Mode parameter, returned as the index of the matching mode
   * in ConnectionDescriptor.SSL_MODES (case-insensitive match).
   * 
   * @param aKey The key to lookup for a SSL Mode value.
   * @return The index of the configured SSL mode.
   * @throws ConfigurationException if configuration parameter was not found or could not be parsed.
   * @see ConnectionDescriptor#SSL_MODES
   */
   public int getSSLProperty(String aKey) throws ConfigurationException
   {
      String aValue = properties.getProperty(aKey);
   
      if ( aValue == null || aValue.trim().length() == 0 )
         throw new ConfigurationException(aKey, null, "Parameter was not found. Should be a string expression of a connection security level.", configFilename);
      
      // The result is the index into SSL_MODES, so callers depend on the order of that array. The
      // value is trimmed and compared ignoring case.
      for ( int i = 0; i < ConnectionDescriptor.SSL_MODES.length ; i++)
      {
         if ( aValue.trim().equalsIgnoreCase( ConnectionDescriptor.SSL_MODES[i] ) )
            return i;
      }
      // Joins the allowed modes with "/" for the message; three modes give "m0/m1/m2".
      StringBuffer goodValues = new StringBuffer(80);
      goodValues.append(ConnectionDescriptor.SSL_MODES[0]);
      for ( int i = 1; i < ConnectionDescriptor.SSL_MODES.length ; i++ )
      {
         goodValues.append('/');
         goodValues.append(ConnectionDescriptor.SSL_MODES[i]);
      }
      throw new ConfigurationException(aKey, aValue, "Parameter could not be parsed into a connection security level. Allowed levels: " + goodValues.toString(), configFilename);
   }
   
   /**
   * Gets a SSL Mode parameter with a given default value applied in case the
   * parameter was not found or had an invalid value.
   * 
   * @param aKey The key to lookup for a SSL Mode value.
   * @param defaultValue The value to use if the parameter's value is missing. 
   * @return The int value from the configuration file, or the defaultValue.
   * @see ConnectionDescriptor#SSL_MODES
   */
   public int getSSLProperty(String aKey, int defaultValue)
   {
      // defaultValue is an index into ConnectionDescriptor.SSL_MODES, not a mode name. When the
      // configured value is invalid it is used to look up the name printed in the warning, so it
      // must be a valid index there.
      try
      {
         return getSSLProperty(aKey);
      }
      catch (ConfigurationException e)
      {
         // The reason ends with the list of allowed modes, so it is matched on its fixed prefix
         // with indexOf rather than with equals.
         String reason = e.getReason();

         // only warn on an invalid value, allow the default for missing values without warning
         if ( reason.indexOf("Parameter could not be parsed into a connection security level. Allowed levels: ") != -1 )
            warn(e, ConnectionDescriptor.SSL_MODES[defaultValue]);

         return defaultValue;
      }
   }

   /**
   * Returns the Properties object.
   */
   public Properties getProperties()
   {
      // Returns the live object, not a copy, so changes made through it are seen by every getter.
      return properties;
   }

   /**
   * Prints a message indicating that an invalid value was set that will be overridden by a default.
   *
   * @param ce - A ConfigurationException
   * @param defaultValue - The Object to use as the actual default.
   */
   private void warn(ConfigurationException ce, Object defaultValue)
   {
      System.err.println("--------");
      // Written straight to standard error rather than through Debug, so warnings always appear.
      System.err.println( "WARNING: Invalid value \"" + ce.getValue() + "\" set for parameter " + ce.getKey() + ", using default value " + defaultValue + ".");
      System.err.println( "--------");
   }

}
