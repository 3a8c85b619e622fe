package zenvatia.util.msg;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zenvatia.util.debug.Debug;

/** Concrete sub-class of MessageFactory that reads messages from a resource bundle.
 *  A message is defined by the keys &lt;msgid&gt;.url, &lt;msgid&gt;.msg and &lt;msgid&gt;.type.
 */

public class PropertiesMessageFactory extends MessageFactory {
    private static final String propertiesFileName = "zenvatia/util/msg/SecurantMessages";
    private ResourceBundle internalResourceBundle;

    /** Initialize our local reference. */
    private ResourceBundle getResourceBundle() throws MissingResourceException {
	// The bundle is loaded once per instance. A failed load leaves the field null, so the next
	// call tries again.
	if(internalResourceBundle == null) {
	    internalResourceBundle = 
		ResourceBundle.getBundle(propertiesFileName);
	}

	return internalResourceBundle;
    } // end getResourceBundle

    /**
     * Create a SecurantMsg for a given message id from the resource bundle.
     * A missing message yields an ERROR message naming the missing id.
     */
    public SecurantMsg createMsg(String msgid) {
	ResourceBundle resourceBundle = null;

	if(Debug.isActive()) Debug.println
	    (new StringBuffer()
	     .append("PropertiesMessageFactory: fetch message ")
	     .append(msgid)
	     .toString());

	try {
	    resourceBundle = getResourceBundle();
	} catch(MissingResourceException mre) {
	    System.out.println
		(new StringBuffer()
		 .append("SVR-00000-E: Missing or corrupt message resource ")
		 .append("file: ")
		 .append(propertiesFileName)
		 .toString());

	    // The error is printed and then rethrown; MissingResourceException is unchecked, so
	    // callers see it unless they catch it.
	    throw mre;
	}

	String helpProperty    =
	    msgid + ".url";

	String messageProperty =
	    msgid + ".msg";

	String typeProperty    =
	    msgid + ".type";

	String helpUrl = null;
	String message = null;
	String typeString = null;

	// All three keys must exist. If any is missing, all three values are replaced by the fallback,
	// including those already read.
	try {
	    helpUrl  = resourceBundle.getString(helpProperty);
	    message  = resourceBundle.getString(messageProperty);
	    typeString= resourceBundle.getString(typeProperty);
	} catch(MissingResourceException mre) {
	    helpUrl = "http://www.help.example";
	    message = new StringBuffer()
		          .append("Missing text message ")
		          .append(msgid)
		          .append(": check ")
		          .append(propertiesFileName)
		          .toString();
	    typeString= "ERROR";
	} //end catch

	// Any type text other than exactly "WARNING" or "ERROR" (case-sensitive) becomes
	// INFORMATIONAL.
	int type = SecurantMsg.INFORMATIONAL;
	if(typeString.equals("WARNING"))
	    type = SecurantMsg.WARNING;
	if(typeString.equals("ERROR"))
	    type = SecurantMsg.ERROR;

	// Details start as null; MsgUtil.createMsg(Throwable) fills them in afterwards.
	SecurantMsg msg =
	    new SecurantMsg(msgid, type, helpUrl, message, null);

	return msg;
    } // end createMsg

    /**
     * Return the branding text stored under the given key, or
     * "MISSING BRANDING MESSAGE" if the key is not defined.
     */
    public String getBrandingMsg(String msgid) {
	ResourceBundle resourceBundle = null;

	if(Debug.isActive()) Debug.println
	    (new StringBuffer()
	     .append("PropertiesMessageFactory: fetch message ")
	     .append(msgid)
	     .toString());

	try {
	    resourceBundle = getResourceBundle();
	} catch(MissingResourceException mre) {
	    System.out.println
		(new StringBuffer()
		 .append("SVR-00000-E: Missing or corrupt message resource ")
		 .append("file: ")
		 .append(propertiesFileName)
		 .toString());

	    throw mre;
	}

	// Returned when the key is absent; the lookup exception is ignored.
	String brandingMessage = "MISSING BRANDING MESSAGE";

	try {
	    brandingMessage  = resourceBundle.getString(msgid);
	} catch(MissingResourceException mre) {} //end catch

	return brandingMessage;
    } // end getBrandingMsg
}
