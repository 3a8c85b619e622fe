package zenvatia.util.msg;

import zenvatia.util.command.Command;

/**
 * Utility class to create and log messages through a configurable MessageFactory,
 * ExceptionTable and per-type log commands.
 */

public class MsgUtil {
    protected static Command myInfoLogCmd;

    protected static Command myWarningLogCmd;

    protected static Command myErrorLogCmd;
    protected static MessageFactory myMsgFactory;

    // null by default
    protected static ExceptionTable myTable = null;
    static {
	// A default factory is set at class load, so createMsg works before setMsgFactory is called.
	myMsgFactory = new PropertiesMessageFactory();
    }

    public static void setMsgFactory(MessageFactory aMsgFactory) {
        myMsgFactory = aMsgFactory;
    }

    public static void setExceptionTable(ExceptionTable aTable) {
        myTable = aTable;
    }

    public static void setErrorLogCmd(Command aCmd) {
        myErrorLogCmd = aCmd;
    }

    public static void setInfoLogCmd(Command aCmd) {
        myInfoLogCmd = aCmd;
    }

    public static void setWarningLogCmd(Command aCmd) {
        myWarningLogCmd = aCmd;
    }

    public static SecurantMsg createMsg(String msgId) {
        return myMsgFactory.createMsg(msgId);
    }

    /**
     * Return the branding text stored under the given key.
     */
    public static String getBrandingMsg(String msgid) {
	return myMsgFactory.getBrandingMsg(msgid);
    } // end getBrandingMsg

    /**
     * Print a message.  The log command registered for the message type
     * gets the message first; if there is none, or it does not return
     * Boolean.TRUE, the message is printed to standard out.
     */

    public static void printMsg(String msgId) {
        printMsg(createMsg(msgId));
    }

    public static void printMsg(SecurantMsg aMsg) {
        Boolean handleMsg = null;
        // let the log command for this message type handle it; if
        // none exists or it declines, fall back to standard out
        Command aLogCmd = getLogCmd(aMsg);

        if (aLogCmd != null) {
            // The command must return a Boolean or null, or the cast throws ClassCastException.
            // Only TRUE counts as handled.
            handleMsg = (Boolean) aLogCmd.executeOn(aMsg);
        }

        // The null test must come first, because comparing with false unboxes handleMsg.
        if ((handleMsg == null) || (handleMsg == false)) {
            System.out.println(aMsg);
        }
    }

    public static SecurantMsg createMsg(Throwable t) {
        SecurantMsg msg = null;

        // Both a missing table and an unmapped exception class fall back to GUI-00001.
        String msgId = (myTable == null) ? null : myTable.getMsgId(t);
        if (msgId != null) {
            msg = createMsg(msgId);
        }

        if (msg == null) {
            msg = createMsg("GUI-00001");
        } // end if

        // The details are always replaced by the throwable text and stack trace, whichever id was
        // used.
        msg.setThrowableAsDetails(t);

        return msg;
    } // end createMsg

    /** Call this method to get the text of a message.
      * If no message is created for the msgId, the text of GUI-00001 is returned.
      */
    public static String getString(String msgId) {
        String retString = null;
        SecurantMsg msg = createMsg(msgId);

        // PropertiesMessageFactory never returns null, so this fallback matters only for other
        // factories.
        if (msg == null) {
            retString = createMsg("GUI-00001").getMsg();
        } else {
            retString = msg.getMsg();
        } // end else

        return retString;
    } // end getString

    /**
     * Return the log command registered for the type of the given message,
     * or null if none is registered.
     */
    public static Command getLogCmd(SecurantMsg aMsg) {
        Command retCmd = null;

        // An unknown type yields null, so printMsg writes the message to standard out.
        switch (aMsg.getMsgType()) {
	    case SecurantMsg.INFORMATIONAL: retCmd = myInfoLogCmd;

	    break;

        case SecurantMsg.WARNING: retCmd = myWarningLogCmd;

	    break;

        case SecurantMsg.ERROR: retCmd = myErrorLogCmd;

	    break;

        default:
	    break;

        }

        return retCmd;
    } // end getLogCmd

    /**
     * Return the full product identification string, including brand and version information.
     */

    public static String getFullProductIdentifier() {
	// Example: name "Suite", version "5.1" and build "123" give "Suite 5.1 (Build 123)".
	return new StringBuffer()
	    .append(MsgUtil.getBrandingMsg("CompleteProductName"))
	    .append(" ")
	    .append(getFullProductVersion())
	    .toString();
    } // end getFullProductIdentifier

    /**
     * Return the product version string, including the build number.
     */

    public static String getFullProductVersion() {
	return new StringBuffer()
	    .append(MsgUtil.getBrandingMsg("VersionNumber"))
	    .append(" (Build ")
	    .append(MsgUtil.getBrandingMsg("BuildNumber"))
	    .append(")")
	    .toString();
    } // getFullProductVersion

    public static String getCopyright() {
	return getBrandingMsg("Copyright");
    } // end getCopyright
}
